/*
 * Which kind of reply a mind may give a player. Only the player's active mind may act in the world
 * (summon, wishes, movement, metamorphosis); any other mind the player talks to answers in
 * dialogue only.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class MindDialogueRules {
    private MindDialogueRules() {
    }

    public enum Capability {
        ACTIVE_MIND(true),
        DIALOGUE_ONLY(false);

        private final boolean executeActions;

        Capability(boolean executeActions) {
            this.executeActions = executeActions;
        }

        public boolean executeActions() {
            return executeActions;
        }
    }

    /** ACTIVE_MIND only when the mind is the player's active one; no active mind means dialogue only. */
    public static Capability capabilityFor(UUID activeMind, UUID mindId) {
        return activeMind != null && activeMind.equals(mindId) ? Capability.ACTIVE_MIND : Capability.DIALOGUE_ONLY;
    }
}
