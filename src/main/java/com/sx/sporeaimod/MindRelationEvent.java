/*
 * One change to the relation of a pair of minds, applied through
 * MultiMindWorldData.applyRelationEvent and kept in the pair's major events. sourcePlayerId is the
 * player who brought it about, or null; time is the game tick it happened at.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public record MindRelationEvent(Type type, UUID firstMindId, UUID secondMindId, UUID sourcePlayerId, long time) {
    public enum Type {
        /** Both sides stood down: a CONFLICT becomes a TRUCE for the tuned length. */
        MUTUAL_CEASEFIRE
    }
}
