/*
 * Pure rules that turn the facts sent by the server into a stage label plus an optional countdown
 * in seconds. view reads nothing but its argument, and a remainingSeconds of -1 means no countdown
 * applies.
 */
package com.sx.sporeaimod;

public final class MetamorphosisProgressRules {
    private MetamorphosisProgressRules() {}

    /**
     * Only consulted when state is 3; it records what the server could learn about the cocoon
     * entity.
     */
    public enum Cocoon { UNLOADED, MISSING, LIVING, FOREIGN }

    public record Facts(int state, boolean enabled, boolean available, boolean totem, boolean star, boolean egg,
                         boolean rescued, double affection, double requiredAffection, long now, long deadline,
                         Cocoon cocoon) {}

    public record View(String stage, long remainingSeconds) {}

    /**
     * A cocoon is only reported as missing when its chunk, its entities and entity ticking are all
     * loaded at its last known position; otherwise it just has not been probed.
     */
    public static boolean canConfirmMissingCocoon(boolean terrainLoaded, boolean entitiesLoaded, boolean entityTicking) {
        return terrainLoaded && entitiesLoaded && entityTicking;
    }

    /**
     * The checks run in a fixed order. Unavailable or out-of-range states come first, then states
     * 4 and 3. Those are settled before the enabled flag, so a cocoon in progress or a completed
     * one is still reported when the feature is turned off. States 1 and 2 come next, and only
     * state 0 falls through to the eligibility test.
     */
    public static View view(Facts f) {
        if (!f.available() || f.state() < 0 || f.state() > 4) return new View("unavailable", -1);
        if (f.state() == 4) return new View("complete", -1);
        if (f.state() == 3) {
            if (f.cocoon() == Cocoon.UNLOADED) return new View("unloaded", -1);
            // A living cocoon with a valid deadline is hatching once the deadline is reached,
            // otherwise guarding with the remaining ticks rounded up to seconds.
            if (f.cocoon() == Cocoon.LIVING && f.deadline() >= 0 && f.now() >= 0) {
                if (f.now() >= f.deadline()) return new View("hatching", 0);
                long ticks = f.deadline() - f.now();
                // This rounds ticks up to whole seconds at 20 ticks each: 41 ticks left gives 2
                // plus 1, so 3 seconds, while 40 ticks gives exactly 2.
                return new View("guarding", ticks / 20 + (ticks % 20 == 0 ? 0 : 1));
            }
            // A missing or foreign cocoon, or an invalid countdown, interrupts the guard.
            return new View("interrupted", -1);
        }
        if (!f.enabled()) return new View("disabled", -1);
        if (f.state() == 1) return new View("awaiting", -1);
        if (f.state() == 2) return new View("ready", -1);
        // All four flags must be set. A NaN or infinite affection or requirement never counts as
        // eligible, because only finite values reach the comparison.
        boolean ready = f.totem() && f.star() && f.egg() && f.rescued()
                && Double.isFinite(f.affection()) && Double.isFinite(f.requiredAffection())
                && f.affection() >= f.requiredAffection();
        return new View(ready ? "eligible" : "preparing", -1);
    }
}
