/*
 * Pure decision rules for a mind's body with no world access. removal maps a body-destruction
 * event to a recovery action. suspect decides when a body absent from a loaded, ticking site has
 * been gone long enough. state classifies a mind from its stored flags, and canDeclare and
 * canKeepCampaign gate features on that classification. MindBodyLifecycleRuntime builds the inputs
 * from world data and acts on the results.
 */
package com.sx.sporeaimod;

public final class MindBodyLifecycleRules {
    private MindBodyLifecycleRules() {}

    public enum Kind { PROTO, HUMAN, COCOON, OTHER }
    public enum Action { IGNORE, RECONSTRUCT_PROTO, DORMANT_HUMAN, INTERRUPTED_COCOON }
    public enum State {
        REGISTERED, NATIVE_RECOVERY, RECONSTRUCTING, DORMANT,
        TRANSFORMING, UNVERIFIED_MISSING, UNAVAILABLE
    }

    public record Removal(boolean running, boolean destructive, boolean known,
            boolean exact, boolean archived, boolean permanent,
            boolean recovery, boolean pending, int meta,
            boolean dormant, Kind kind) {}

    /**
     * Every precondition must hold; any archived, permanent, recovery or pending flag yields
     * IGNORE. Only then does the meta value decide per kind: a PROTO with meta 0 to 2 is
     * reconstructed, a HUMAN with meta 4 that is not already dormant goes dormant, and a COCOON
     * with meta 3 is interrupted.
     */
    public static Action removal(Removal event) {
        if (!event.running() || !event.destructive() || !event.known() || !event.exact()
                || event.archived() || event.permanent() || event.recovery()
                || event.pending()) return Action.IGNORE;
        return switch (event.kind()) {
            case PROTO -> event.meta() >= 0 && event.meta() < 3
                    ? Action.RECONSTRUCT_PROTO : Action.IGNORE;
            case HUMAN -> event.meta() == 4 && !event.dormant()
                    ? Action.DORMANT_HUMAN : Action.IGNORE;
            case COCOON -> event.meta() == 3
                    ? Action.INTERRUPTED_COCOON : Action.IGNORE;
            case OTHER -> Action.IGNORE;
        };
    }

    /**
     * Example: with missingSince 1000, now 1099 gives false and now 1100 gives true. A negative
     * start, a clock that is behind the start, or the same UUID being loaded always gives false.
     */
    public static boolean suspect(boolean chunkLoaded, boolean entitiesLoaded,
            boolean ticking, boolean sameUuidLoaded, long now, long missingSince) {
        return chunkLoaded && entitiesLoaded && ticking && !sameUuidLoaded
                && missingSince >= 0L && now >= missingSince
                && now - missingSince >= 100L;
    }

    /**
     * Order decides ties. Archived or permanent wins over everything, and meta 3 wins over
     * dormancy and recovery. A pending respawn (respawn >= 0) outranks a missing body. Meta 4
     * skips the recorded-body requirement and falls through to REGISTERED or UNVERIFIED_MISSING.
     */
    public static State state(boolean archived, boolean permanent, int meta,
            boolean tempDormant, boolean hasRecordedBody, boolean nativeRecovery,
            long respawn, boolean missing) {
        if (archived || permanent) return State.UNAVAILABLE;
        if (meta == 3) return State.TRANSFORMING;
        if (meta == 4 && tempDormant) return State.DORMANT;
        if (nativeRecovery) return State.NATIVE_RECOVERY;
        if (respawn >= 0L) return State.RECONSTRUCTING;
        if (meta != 4 && !hasRecordedBody) return State.UNAVAILABLE;
        return missing ? State.UNVERIFIED_MISSING : State.REGISTERED;
    }

    public static boolean canDeclare(State state) {
        return state == State.REGISTERED;
    }

    public static boolean canKeepCampaign(State state) {
        return state == State.REGISTERED || state == State.NATIVE_RECOVERY
                || state == State.UNVERIFIED_MISSING
                || state == State.TRANSFORMING;
    }
}
