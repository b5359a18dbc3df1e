/*
 * Whether an idle unit near the player may be leased again for a pursuit without paying: it must
 * have been paid for by this mind against this player, still fight for this mind or for none, be
 * alive and free, and stand within REUSE_RADIUS of the player.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class ProtoPursuitReuseRules {
    public static final double REUSE_RADIUS = 32.0;

    private ProtoPursuitReuseRules() {
    }

    public static boolean eligible(UUID mindId, UUID playerId, UUID paidMindId, UUID paidPlayerId,
                                   UUID affiliatedMindId, boolean alive, boolean available, double distanceSqr) {
        return mindId != null && playerId != null && alive && available
                && mindId.equals(paidMindId) && playerId.equals(paidPlayerId)
                && (affiliatedMindId == null || mindId.equals(affiliatedMindId))
                && distanceSqr <= REUSE_RADIUS * REUSE_RADIUS;
    }
}
