/*
 * Picks the Create crank a mind should turn. A crank is a block of the create namespace whose path
 * is hand_crank or ends in valve_handle. The block the player looks at wins when it is a crank;
 * otherwise the nearest crank within 6 blocks across and 3 up or down of that block (or of the
 * player, when nothing was hit) is chosen. Cranks another mind is already working are skipped.
 * Without the Create mod loaded there is never a target.
 */
package com.sx.sporeaimod.ai;

import com.sx.sporeaimod.kinetics.MindCrankTaskService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

public final class MindCrankTargetResolver {
    static final int SEARCH_RADIUS = 6;
    static final int SEARCH_HEIGHT = 3;

    private MindCrankTargetResolver() {
    }

    /** Null when Create is absent or no free crank is in range. */
    public static BlockPos resolve(ServerPlayer player, UUID mindId, BlockPos preferredOrNull) {
        if (player == null || !ModList.get().isLoaded("create")) return null;
        ServerLevel level = player.serverLevel();
        if (preferredOrNull != null && usable(level, preferredOrNull, mindId)) {
            return preferredOrNull.immutable();
        }
        BlockPos center = preferredOrNull != null ? preferredOrNull : player.blockPosition();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-SEARCH_RADIUS, -SEARCH_HEIGHT, -SEARCH_RADIUS),
                center.offset(SEARCH_RADIUS, SEARCH_HEIGHT, SEARCH_RADIUS))) {
            if (!usable(level, pos, mindId)) continue;
            double distance = pos.distSqr(center);
            if (distance < bestDistance) {
                best = pos.immutable();
                bestDistance = distance;
            }
        }
        return best;
    }

    public static boolean isCrank(Level level, BlockPos pos) {
        if (level == null || pos == null) return false;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
        return id != null && "create".equals(id.getNamespace())
                && (id.getPath().equals("hand_crank") || id.getPath().endsWith("valve_handle"));
    }

    private static boolean usable(ServerLevel level, BlockPos pos, UUID mindId) {
        return isCrank(level, pos) && !MindCrankTaskService.claimedByOther(level.dimension(), pos, mindId);
    }
}
