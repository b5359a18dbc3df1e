/*
 * Pays for reviving the mind a dormant totem holds, which need not be the player's active mind. The
 * charge follows HiveBrain.tryDeductCombinedPoints, but for the named mind: its pool first, then
 * the player's private points; what both cannot cover is refused unless overdraft is allowed, and
 * then the mind's pool may go into debt down to minus its affection for the player. A refused
 * charge changes nothing.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class DormantMindTotemRevivalService {
    private DormantMindTotemRevivalService() {
    }

    public static boolean tryDeductPoints(ServerPlayer player, UUID mindId, int cost, boolean allowOverdraft) {
        if (player == null || mindId == null) return false;
        if (cost <= 0) return true;
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        int mindPoints = data.getMindInfectionPoints(mindId);
        int privatePoints = data.getPlayerPoints(player.getUUID());
        long fromMind = Math.min(cost, Math.max(0, mindPoints));
        long fromPrivate = Math.min(cost - fromMind, Math.max(0, privatePoints));
        long debt = cost - fromMind - fromPrivate;
        long mindAfter = (long) mindPoints - fromMind - debt;
        if (debt > 0 && (!allowOverdraft
                || mindAfter < -HiveBrain.overdraftLimit(HivemindAIController.getAffection(player, mindId)))) {
            return false;
        }
        if (debt > 0) data.setMindInfectionPoints(mindId, (int) mindAfter);
        else if (fromMind > 0) data.tryDeductMindInfectionPoints(mindId, (int) fromMind);
        if (fromPrivate > 0) data.setPlayerPoints(player.getUUID(), (int) (privatePoints - fromPrivate));
        return true;
    }
}
