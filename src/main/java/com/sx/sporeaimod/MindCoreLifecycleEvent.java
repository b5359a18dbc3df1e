/*
 * What became of a mind when its core was destroyed: the counts are read after the lifecycle
 * change, respawnAt is -1 when no respawn is scheduled, and state is where the mind now stands.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public record MindCoreLifecycleEvent(Type type, UUID mindId, UUID causeEntityId, long time, int deathCount,
        int remainingLives, State state, long respawnAt) {
    public enum Type {
        CORE_DESTROYED
    }

    public enum State {
        /** The core's remnant may still grow back; the mind keeps its lives until that fails. */
        REMNANT_RECOVERY,
        /** Nothing is left to grow back. */
        PERMANENTLY_DEAD
    }

    public boolean permanentlyDead() {
        return state == State.PERMANENTLY_DEAD;
    }
}
