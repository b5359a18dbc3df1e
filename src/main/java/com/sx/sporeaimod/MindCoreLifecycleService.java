/*
 * Puts a mind into native recovery when its tracked proto mob is destroyed or removed
 * unexpectedly, and runs the fallback when the mind's tumor is destroyed. Starting recovery
 * records the cause and dimension in the overworld HiveWorldData. It also deactivates the mind's
 * war core and cancels its pending chat commands and AI lifecycle transactions.
 * fallbackNativeRecovery decides eligibility by comparing lives and recovery state before and
 * after the hive's own fallback. It archives a permanently dead mind even when the fallback is not
 * eligible. All hive state comes from the overworld's data, whichever level is passed in.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

/**
 * Coordinates core death and remnant destruction.
 */
public final class MindCoreLifecycleService {

    private MindCoreLifecycleService() {
    }

    public static MindCoreLifecycleEvent onTrackedProtoDestroyed(ServerLevel level,
                                                                 Mob proto,
                                                                 long now) {
        if (level == null || proto == null) return null;
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        // Unlike the other entry points, which use peekMindId, this one uses ensureMindId. A null
        // id, or a proto that is not the one tracked for the mind, returns null and changes
        // nothing.
        UUID mindId = MindIdentityManager.ensureMindId(proto);
        if (mindId == null || !hive.isTrackedProto(mindId, proto)) return null;

        // The proto's own UUID is recorded as the cause, both for the recovery and for the
        // returned event.
        UUID causeEntityId = proto.getUUID();
        // Recovery begins before the dimension, achievement and core updates, and before the
        // event's counts are read below, so those counts are read after it.
        hive.beginNativeRecovery(mindId, causeEntityId, now, proto.blockPosition());
        hive.setNativeRecoveryDimension(
                mindId, level.dimension().location().toString());
        MindRecoveryAchievementManager.onNativeRecoveryStarted(
                level, mindId, proto.blockPosition());
        WarTerritoryService.deactivateCore(level, mindId, now);
        WarCommandServerChatBridge.invalidatePendingForMind(mindId);
        HivemindAIController.invalidateLifecycleTransactions(mindId);

        MindCoreLifecycleEvent.State state =
                MindCoreLifecycleEvent.State.REMNANT_RECOVERY;
        return new MindCoreLifecycleEvent(
                MindCoreLifecycleEvent.Type.CORE_DESTROYED,
                mindId,
                causeEntityId,
                now,
                hive.getDeathCount(mindId),
                hive.getRemainingLives(mindId),
                state,
                hive.getRespawnAt(mindId));
    }

    public static boolean onTrackedTumorDestroyed(ServerLevel level,
                                                  Mob tumor,
                                                  long now) {
        // Only a hive tumor whose mind is in native tumor recovery leads to the fallback.
        if (level == null || tumor == null || !MindIdentityManager.isHiveTumor(tumor)) {
            return false;
        }
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        UUID mindId = MindIdentityManager.peekMindId(tumor);
        if (mindId == null || !hive.isNativeTumorRecovery(mindId)) return false;
        return fallbackNativeRecovery(level, mindId, now);
    }

    public static boolean fallbackNativeRecovery(ServerLevel level,
                                                 UUID mindId,
                                                 long now) {
        if (level == null || mindId == null) return false;
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        boolean wasNativeRecovery = hive.isNativeRecoveryActive(mindId);
        // Returns false, with no state touched, when no native recovery is active.
        if (!wasNativeRecovery) return false;
        // Lives and origin are captured before the hive fallback runs, since the comparison needs
        // the earlier value and archiving needs the origin.
        int livesBefore = hive.getRemainingLives(mindId);
        BlockPos recoveryOrigin = hive.getNativeRecoveryOrigin(mindId);
        hive.fallbackNativeRecovery(mindId, now);
        boolean recoveryStillActiveAfter = hive.isNativeRecoveryActive(mindId);
        int livesAfter = hive.getRemainingLives(mindId);
        boolean permanentlyDeadAfter = hive.isPermanentlyDead(mindId);
        boolean eligible = MindRecoveryAchievementRules.fallbackEligible(
                wasNativeRecovery,
                recoveryStillActiveAfter,
                livesBefore,
                livesAfter,
                permanentlyDeadAfter);
        // Archiving comes before the eligibility check, so a permanently dead mind is archived
        // even when this method returns false.
        if (permanentlyDeadAfter) {
            MindWorldRebirthManager.archivePermanentlyDeadMind(
                    level, mindId, recoveryOrigin);
        }
        // Lineage deactivation and the achievement hook run only for an eligible fallback.
        if (!eligible) return false;
        MindLineageManager.deactivateLineage(level, mindId);
        MindRecoveryAchievementManager.onNativeRecoveryFallback(level, mindId);
        return true;
    }

    /** Returns whether this tracked proto was taken by a native fallback path. */
    public static boolean onUnexpectedProtoRemoval(ServerLevel level, Mob proto, long now) {
        if (level == null || proto == null) return false;
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        UUID mindId = MindIdentityManager.peekMindId(proto);
        // Proceeds only when the proto is the tracked one and the mind is not already recovering,
        // has a negative respawn time, is neither permanently dead nor archived, and has a meta
        // state below 3.
        if (mindId == null || !hive.hasTrackedProto(mindId)
                || !hive.isTrackedProto(mindId, proto)
                || hive.isNativeRecoveryActive(mindId)
                || hive.getRespawnAt(mindId) >= 0L
                || hive.isPermanentlyDead(mindId)
                || MultiMindWorldData.get(level.getServer().overworld()).isArchived(mindId)
                || hive.getMetaState(mindId) >= 3) {
            return false;
        }
        // The removed proto's location is stored before recovery begins at its position.
        hive.rememberMindLocation(mindId, proto);
        hive.beginNativeRecovery(mindId, proto.getUUID(), now, proto.blockPosition());
        hive.setNativeRecoveryDimension(
                mindId, level.dimension().location().toString());
        WarTerritoryService.deactivateCore(level, mindId, now);
        WarCommandServerChatBridge.invalidatePendingForMind(mindId);
        HivemindAIController.invalidateLifecycleTransactions(mindId);
        // Unlike proto destruction, removal runs the fallback at once. Its result is ignored, so
        // the method returns true even if the fallback was not eligible.
        fallbackNativeRecovery(level, mindId, now);
        MindEmergencyRecoveryFence.retire(
                level.getServer(), mindId, proto.getUUID());
        return true;
    }
}
