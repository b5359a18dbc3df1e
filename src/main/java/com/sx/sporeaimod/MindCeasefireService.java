/*
 * Collects stand-downs between minds in conflict: a player speaking for their active mind offers to
 * stop fighting one opponent. The offer waits until a player speaking for the opponent offers the
 * same back; then the authority applies a mutual ceasefire and the pair is in truce. Offers are
 * kept per side (mind, opponent) until used, made stale by a changed relation, or cleared.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class MindCeasefireService {
    public enum Result {
        ACCEPTED_ONE_SIDE,
        TRUCE_STARTED,
        NO_CONFLICT,
        AMBIGUOUS,
        ARCHIVED,
        DISABLED
    }

    /** What the service reads and changes in the world, looked up at call time. */
    public interface Authority {
        boolean enabled();

        UUID activeMindForPlayer(UUID playerId);

        boolean archived(UUID mindId);

        MindRelationState relationState(UUID firstMindId, UUID secondMindId);

        boolean applyMutualCeasefire(UUID firstMindId, UUID secondMindId, UUID sourcePlayerId, long worldTime);
    }

    private record Side(UUID mindId, UUID opponentId) {
    }

    private final Authority authority;
    /** The player who offered, per side. */
    private final Map<Side, UUID> standDowns = new HashMap<>();

    public MindCeasefireService(Authority authority) {
        this.authority = authority;
    }

    /**
     * Checks run in order: the feature is on; the request names a player and two different minds,
     * one of them the player's active mind (else AMBIGUOUS); neither mind is archived; the pair is
     * in CONFLICT (else NO_CONFLICT, dropping any offers between them). The offer is then stored;
     * when the other side has offered too, the mutual ceasefire is applied.
     */
    public Result registerStandDown(UUID playerId, UUID mindId, UUID opponentId, long gameTime) {
        if (!authority.enabled()) return Result.DISABLED;
        if (playerId == null || mindId == null || opponentId == null || mindId.equals(opponentId)) {
            return Result.AMBIGUOUS;
        }
        if (authority.archived(mindId) || authority.archived(opponentId)) {
            clearPair(mindId, opponentId);
            return Result.ARCHIVED;
        }
        if (!mindId.equals(authority.activeMindForPlayer(playerId))) return Result.AMBIGUOUS;
        if (authority.relationState(mindId, opponentId) != MindRelationState.CONFLICT) {
            clearPair(mindId, opponentId);
            return Result.NO_CONFLICT;
        }
        standDowns.put(new Side(mindId, opponentId), playerId);
        if (!standDowns.containsKey(new Side(opponentId, mindId))) return Result.ACCEPTED_ONE_SIDE;
        if (authority.applyMutualCeasefire(mindId, opponentId, playerId, gameTime)) {
            clearPair(mindId, opponentId);
            return Result.TRUCE_STARTED;
        }
        // Still in conflict (the ceasefire was refused): both offers stay for a later try.
        if (authority.relationState(mindId, opponentId) == MindRelationState.CONFLICT) {
            return Result.ACCEPTED_ONE_SIDE;
        }
        clearPair(mindId, opponentId);
        return Result.NO_CONFLICT;
    }

    public void clearMind(UUID mindId) {
        if (mindId == null) return;
        standDowns.keySet().removeIf(side -> mindId.equals(side.mindId()) || mindId.equals(side.opponentId()));
    }

    public void clearPlayer(UUID playerId) {
        if (playerId == null) return;
        standDowns.values().removeIf(playerId::equals);
    }

    public void clearAll() {
        standDowns.clear();
    }

    private void clearPair(UUID mindId, UUID opponentId) {
        standDowns.remove(new Side(mindId, opponentId));
        standDowns.remove(new Side(opponentId, mindId));
    }
}
