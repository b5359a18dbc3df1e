/*
 * Permanently deletes an archived mind's data from caches, saved world data and loaded entities.
 * The purge refuses unless the mind is archived and its challenge expenses allow an identity
 * change. It then clears in-memory state, per-mind saved data and relations, orphans affiliated
 * units, discards matching mind entities in every level, and removes the archive entry last. It
 * returns true only after every step has run.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class MindDataPurgeService {
    private MindDataPurgeService() {}

    public static boolean purgeArchivedMind(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) return false;
        MinecraftServer server = level.getServer();
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(server.overworld());
        // Only archived minds can be purged; a null level or id also returns false.
        if (!multi.isArchived(mindId)) return false;
        // Challenge expenses still tied to this mind block the purge.
        if (!hive.challengeExpensesAllowIdentityChange(mindId)) {
            return false;
        }

        // Drop in-memory state for the mind before its stored data.
        WarCommandServerChatBridge.invalidatePendingForMind(mindId);
        HivemindAIController.forgetCachedMind(mindId);
        MindAttentionTracker.global().clearMind(mindId);
        MindRelationChatListener.clearMind(server, mindId);
        MindRelationContextCache.clearMind(mindId);
        hive.purgeMindPrivateData(mindId);
        MindAIAccessWorldData.get(level.getServer().overworld()).purgeMind(mindId);
        MindPersonalitySavedData.get(server.overworld()).purgeMind(mindId);
        MindAchievementWorldData.get(server.overworld()).clearInfectionGenerationProgress(mindId);
        multi.clearRelationsFor(mindId);
        multi.clearWarCampaignsFor(mindId);
        multi.removeWarTheaterStateFor(mindId);
        multi.removeLineageForMind(mindId);
        // The mind's world rebirth origin is anonymized rather than removed.
        multi.anonymizeWorldRebirthOrigin(mindId);

        // Orphan the units affiliated with this mind.
        MindLineageManager.orphanAffiliatedUnits(server.overworld(), mindId);

        // Remove every loaded mind entity that still belongs to this mind before
        // the archive entry is deleted.
        for (ServerLevel serverLevel : server.getAllLevels()) {
            // Only entities currently loaded in each dimension are visited; unloaded ones are not
            // touched here.
            List<Entity> toDiscard = new ArrayList<>();
            for (Entity entity : serverLevel.getAllEntities()) {
                if (MindIdentityManager.isMindEntity(entity)
                        && mindId.equals(MindIdentityManager.peekMindId(entity))) {
                    toDiscard.add(entity);
                }
            }
            for (Entity entity : toDiscard) {
                entity.discard();
            }
        }
        // The archive entry is removed last, so the mind stays marked archived while the steps
        // above run.
        multi.removeArchive(mindId);
        return true;
    }
}
