/*
 * One crank job per mind: which body turns which crank, in which dimension and direction. Jobs are
 * checked once a second on the server tick. A job ends when its body is gone or dead, has left the
 * job's dimension, or the crank block is no longer there; the body then returns to standby. A body
 * away from its crank walks to it, and a body within reach swings its arm and turns the crank once a
 * check, through the crank's own use as a player's empty hand uses it: a fake player at the body,
 * sneaking for a backwards job. Jobs are not saved and are dropped when the server stops.
 */
package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.ai.MindCrankTargetResolver;
import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindCrankTaskService {
    static final int CHECK_INTERVAL_TICKS = 20;
    /** Squared distance from the crank's centre within which the body can work it. */
    static final double REACH_SQR = 2.5D * 2.5D;
    private static final Map<UUID, CrankTask> TASKS = new ConcurrentHashMap<>();

    public record CrankTask(UUID mindId, UUID bodyId, UUID playerId, ResourceKey<Level> dimension,
                            BlockPos target, boolean backwards, long assignedAt) {
        public CrankTask {
            Objects.requireNonNull(mindId, "mindId");
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(dimension, "dimension");
            target = Objects.requireNonNull(target, "target").immutable();
        }
    }

    private MindCrankTaskService() {
    }

    /** Null for a null mind or a mind with no job. */
    public static CrankTask task(UUID mindId) {
        return mindId == null ? null : TASKS.get(mindId);
    }

    /** Replaces the mind's job, returning the one it had before (or null). */
    public static CrankTask assign(CrankTask task) {
        return TASKS.put(task.mindId(), task);
    }

    public static void clear(UUID mindId) {
        if (mindId != null) TASKS.remove(mindId);
    }

    public static void clearForBody(UUID bodyId) {
        if (bodyId != null) TASKS.values().removeIf(task -> task.bodyId().equals(bodyId));
    }

    /** True when a mind other than the given one has a job on that crank. */
    public static boolean claimedByOther(ResourceKey<Level> dimension, BlockPos target, UUID mindId) {
        if (dimension == null || target == null) return false;
        for (CrankTask task : TASKS.values()) {
            if (!task.mindId().equals(mindId) && task.dimension().equals(dimension)
                    && task.target().equals(target)) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server == null || TASKS.isEmpty() || server.getTickCount() % CHECK_INTERVAL_TICKS != 0) return;
        for (CrankTask task : TASKS.values()) {
            ServerLevel level = server.getLevel(task.dimension());
            Entity found = level == null ? null : level.getEntity(task.bodyId());
            if (!(found instanceof HumanoidMindEntity body) || !body.isAlive()
                    || !body.level().dimension().equals(task.dimension())) {
                TASKS.remove(task.mindId(), task);
                MindPrimaryBehaviorService.forget(task.bodyId());
                continue;
            }
            if (!MindCrankTargetResolver.isCrank(level, task.target())) {
                TASKS.remove(task.mindId(), task);
                MindPrimaryBehaviorService.standbyAfterCrankStop(body);
                continue;
            }
            double x = task.target().getX() + 0.5D;
            double y = task.target().getY();
            double z = task.target().getZ() + 0.5D;
            if (body.distanceToSqr(x, y + 0.5D, z) > REACH_SQR) {
                body.getNavigation().moveTo(x, y, z, 1.0D);
            } else {
                body.getNavigation().stop();
                body.swing(InteractionHand.MAIN_HAND);
                FakePlayer hand = FakePlayerFactory.getMinecraft(level);
                hand.moveTo(body.getX(), body.getY(), body.getZ(), body.getYRot(), body.getXRot());
                hand.setShiftKeyDown(task.backwards());
                level.getBlockState(task.target()).useWithoutItem(level, hand, new BlockHitResult(
                        Vec3.atCenterOf(task.target()), Direction.UP, task.target(), false));
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        TASKS.clear();
    }
}
