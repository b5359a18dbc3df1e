/*
 * The achievement for ending a mind's native recovery. When a core falls into recovery the players
 * around its remnant are noted; when that same recovery later ends through an eligible fallback
 * (its remnant or tumor destroyed), those players and the ones then near the remnant earn
 * remnant_purged. The notes live in memory for the server's run.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class MindRecoveryAchievementManager {
    static final String FALLBACK_ADVANCEMENT = "remnant_purged";
    /** Blocks around the remnant within which players take part. */
    static final double RADIUS = 32.0;

    private record Recovery(MinecraftServer server, ResourceKey<Level> dimension, BlockPos pos, UUID generation,
            Set<UUID> witnesses) {
    }

    private static final Map<UUID, Recovery> RECOVERIES = new HashMap<>();

    private MindRecoveryAchievementManager() {
    }

    /** Called right after the recovery began, so its generation is the one HiveWorldData holds now. */
    public static void onNativeRecoveryStarted(ServerLevel level, UUID mindId, BlockPos remnantPos) {
        if (level == null || mindId == null || remnantPos == null) return;
        UUID generation = HiveWorldData.get(level.getServer().overworld()).getNativeRecoveryGeneration(mindId);
        Set<UUID> witnesses = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            if (near(player, remnantPos)) witnesses.add(player.getUUID());
        }
        RECOVERIES.put(mindId, new Recovery(level.getServer(), level.dimension(), remnantPos.immutable(),
                generation, witnesses));
    }

    /**
     * Grants only for the recovery noted at its start: a fallback of another recovery (one that
     * began without a start note, such as an unexpected removal) finds a different generation.
     */
    public static void onNativeRecoveryFallback(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) return;
        Recovery recovery = RECOVERIES.remove(mindId);
        MinecraftServer server = level.getServer();
        if (recovery == null || recovery.server() != server || !Objects.equals(recovery.generation(),
                HiveWorldData.get(server.overworld()).getNativeRecoveryGeneration(mindId))) {
            return;
        }
        Set<ServerPlayer> players = new HashSet<>();
        for (UUID witness : recovery.witnesses()) {
            ServerPlayer player = server.getPlayerList().getPlayer(witness);
            if (player != null) players.add(player);
        }
        ServerLevel remnantLevel = server.getLevel(recovery.dimension());
        if (remnantLevel != null) {
            for (ServerPlayer player : remnantLevel.players()) {
                if (near(player, recovery.pos())) players.add(player);
            }
        }
        for (ServerPlayer player : players) {
            MindAchievementService.grantToPlayer(player, FALLBACK_ADVANCEMENT);
        }
    }

    private static boolean near(ServerPlayer player, BlockPos pos) {
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= RADIUS * RADIUS;
    }
}
