/*
 * Ends a mind for good: it is marked permanently dead and archived in MultiMindWorldData, with the
 * place it died kept as the origin its world may be reborn from. An archived mind no longer chats,
 * acts or binds players (its bound players are cut off when they next resolve a mind).
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class MindWorldRebirthManager {
    private MindWorldRebirthManager() {
    }

    /**
     * origin may be null; the mind's last known position is used then, and with none recorded no
     * origin is kept. Archiving twice only refreshes the origin. All state lives in the overworld.
     */
    public static void archivePermanentlyDeadMind(ServerLevel level, UUID mindId, BlockPos origin) {
        if (level == null || mindId == null) return;
        MinecraftServer server = level.getServer();
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        if (!hive.isPermanentlyDead(mindId)) hive.markMindPermanentlyDead(mindId);
        String dimension = level.dimension().location().toString();
        BlockPos where = origin;
        if (where == null) {
            HiveWorldData.MindLocation last = hive.getLastKnownMindLocation(mindId);
            if (last != null) {
                dimension = last.dimension();
                where = new BlockPos(last.x(), last.y(), last.z());
            }
        }
        boolean archived = MultiMindWorldData.get(server.overworld())
                .archiveMind(mindId, dimension, where, level.getGameTime());
        if (!archived) return;
        // Work still in flight for the mind ends with it.
        HivemindAIController.invalidateLifecycleTransactions(mindId);
        WarCommandServerChatBridge.invalidatePendingForMind(mindId);
        Sporeai.LOGGER.info("Mind {} archived after permanent death (origin {} in {})",
                MindIdentityManager.shortId(mindId), where, dimension);
    }
}
