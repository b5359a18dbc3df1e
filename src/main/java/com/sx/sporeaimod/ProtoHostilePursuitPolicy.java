/*
 * Decides whether a proto mind hunts its favored player and how hard. Below the affection
 * threshold the mind turns hostile; the further below, the later the stage and the more hunters it
 * may lease, from one up to the preset's unit cap. A provocation skips the scaling: the mind
 * answers with the whole cap at once.
 */
package com.sx.sporeaimod;

public final class ProtoHostilePursuitPolicy {
    private ProtoHostilePursuitPolicy() {
    }

    /** NONE is not hostile; WARNING, PURSUIT and FRENZY deepen with the affection gap. */
    public enum Stage {
        NONE,
        WARNING,
        PURSUIT,
        FRENZY,
        PROVOKED
    }

    public record Plan(boolean hostile, int maxHunters, int intervalSeconds, Stage stage) {
        static Plan none(int intervalSeconds) {
            return new Plan(false, 0, Math.max(1, intervalSeconds), Stage.NONE);
        }
    }

    public static Plan plan(double affection, int threshold, boolean enabled, int maxUnits, int intervalSeconds) {
        if (!hostile(affection, threshold, enabled, maxUnits)) return Plan.none(intervalSeconds);
        double depth = Math.min(1.0, (threshold - affection) / threshold);
        Stage stage = depth < 1.0 / 3.0 ? Stage.WARNING : depth < 2.0 / 3.0 ? Stage.PURSUIT : Stage.FRENZY;
        int hunters = (int) Math.ceil(maxUnits * depth);
        return new Plan(true, Math.max(1, Math.min(maxUnits, hunters)), Math.max(1, intervalSeconds), stage);
    }

    public static Plan planProvocation(double affection, int threshold, boolean enabled, int maxUnits,
                                       int intervalSeconds) {
        if (!hostile(affection, threshold, enabled, maxUnits)) return Plan.none(intervalSeconds);
        return new Plan(true, maxUnits, Math.max(1, intervalSeconds), Stage.PROVOKED);
    }

    private static boolean hostile(double affection, int threshold, boolean enabled, int maxUnits) {
        return enabled && threshold > 0 && maxUnits > 0 && Double.isFinite(affection) && affection < threshold;
    }
}
