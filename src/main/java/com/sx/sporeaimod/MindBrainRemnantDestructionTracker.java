/*
 * Watches the brain remnant a destroyed core leaves at its recovery origin. A player's break at the
 * origin of a mind in remnant recovery is only a candidate, since the break may still be cancelled;
 * after the tick, a candidate whose block is really gone, while the same recovery still runs, ends
 * that recovery through MindCoreLifecycleService.fallbackNativeRecovery.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class MindBrainRemnantDestructionTracker {
    private record Candidate(MinecraftServer server, ResourceKey<Level> dimension, BlockPos pos, UUID mindId,
            UUID generation, BlockState before) {
    }

    private static final List<Candidate> CANDIDATES = new ArrayList<>();

    private MindBrainRemnantDestructionTracker() {
    }

    /** Air cannot be broken, and a tumor-phase recovery no longer has its remnant to lose. */
    public static void captureBreakCandidate(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return;
        BlockState before = level.getBlockState(pos);
        if (before.isAir()) return;
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        String dimension = level.dimension().location().toString();
        for (UUID mindId : hive.getKnownMindIds()) {
            if (!inRemnantRecovery(hive, mindId) || !pos.equals(hive.getNativeRecoveryOrigin(mindId))) continue;
            String recoveryDimension = hive.getNativeRecoveryDimension(mindId);
            if (recoveryDimension != null && !recoveryDimension.equals(dimension)) continue;
            CANDIDATES.add(new Candidate(level.getServer(), level.dimension(), pos.immutable(), mindId,
                    hive.getNativeRecoveryGeneration(mindId), before));
        }
    }

    /** Every candidate of this server is settled once, confirmed or not. */
    public static void commitConfirmedRemovals(MinecraftServer server) {
        if (server == null || CANDIDATES.isEmpty()) return;
        List<Candidate> due = new ArrayList<>();
        Iterator<Candidate> iterator = CANDIDATES.iterator();
        while (iterator.hasNext()) {
            Candidate candidate = iterator.next();
            if (candidate.server() != server) continue;
            iterator.remove();
            due.add(candidate);
        }
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        for (Candidate candidate : due) {
            ServerLevel level = server.getLevel(candidate.dimension());
            if (level == null || level.getBlockState(candidate.pos()).is(candidate.before().getBlock())) continue;
            UUID mindId = candidate.mindId();
            if (!inRemnantRecovery(hive, mindId)
                    || !candidate.pos().equals(hive.getNativeRecoveryOrigin(mindId))
                    || !Objects.equals(candidate.generation(), hive.getNativeRecoveryGeneration(mindId))) {
                continue;
            }
            MindCoreLifecycleService.fallbackNativeRecovery(level, mindId, level.getGameTime());
        }
    }

    private static boolean inRemnantRecovery(HiveWorldData hive, UUID mindId) {
        return hive.isNativeRecoveryActive(mindId) && !hive.isNativeTumorRecovery(mindId);
    }
}
