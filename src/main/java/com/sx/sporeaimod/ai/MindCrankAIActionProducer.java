/*
 * Turns an accepted crank request into a crank job for the mind's humanoid body. The player must
 * be in the job's dimension, the mind's body must be a living humanoid body there, the target must
 * still be a crank no other mind is working, and the body must be within 48 blocks of it. The job
 * replaces any earlier one of the same mind, the body switches to CRANK and starts walking over;
 * the task service does the rest each second.
 */
package com.sx.sporeaimod.ai;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class MindCrankAIActionProducer {
    static final double MAX_ASSIGN_DISTANCE_SQR = 48.0D * 48.0D;

    private MindCrankAIActionProducer() {
    }

    public static boolean assign(ServerPlayer player, UUID mindId, ResourceKey<Level> dimension,
                                 BlockPos target, boolean backwards) {
        if (player == null || mindId == null || dimension == null || target == null) return false;
        if (!player.serverLevel().dimension().equals(dimension)) return false;
        Entity entity = MindIdentityManager.findMindEntity(player.serverLevel().getServer(), mindId);
        if (!(entity instanceof HumanoidMindEntity body) || !body.isAlive()
                || !body.level().dimension().equals(dimension)) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        if (!MindCrankTargetResolver.isCrank(level, target)
                || MindCrankTaskService.claimedByOther(dimension, target, mindId)) {
            return false;
        }
        double x = target.getX() + 0.5D;
        double y = target.getY();
        double z = target.getZ() + 0.5D;
        if (body.distanceToSqr(x, y, z) > MAX_ASSIGN_DISTANCE_SQR) return false;
        MindCrankTaskService.assign(new MindCrankTaskService.CrankTask(mindId, body.getUUID(),
                player.getUUID(), dimension, target, backwards, level.getGameTime()));
        MindPrimaryBehaviorService.startCrank(body);
        body.getNavigation().moveTo(x, y, z, 1.0D);
        return true;
    }
}
