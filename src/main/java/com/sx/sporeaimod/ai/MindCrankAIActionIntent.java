/*
 * Listens to every server chat message and turns requests to the player's active mind to crank a
 * machine, or to stop cranking, into crank tasks. A message passes an authority check, then a
 * stop-phrase check, then routing through PromptRouter. Only messages routed as ACTION with the
 * MECHANICAL capability reach target selection, which ray-casts from the player's eyes and lets
 * MindCrankTargetResolver pick the final position. Every outcome acted on is reported through
 * MindActionFeedbackService, with a reason key chosen from the step that failed.
 */
package com.sx.sporeaimod.ai;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindActionAuthority;
import com.sx.sporeaimod.MindActionFeedbackRules;
import com.sx.sporeaimod.MindActionFeedbackService;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindCrankAIActionIntent {
    /**
     * Reach of the look ray, in blocks, used to suggest a target block.
     */
    private static final double TARGET_RAYCAST_DISTANCE = 6.0D;

    private MindCrankAIActionIntent() {
    }

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String message = event.getMessage().getString();
        if (message == null || message.isBlank()) {
            return;
        }
        // Without an active mind or world-action authority, the chat is still routed so that
        // mechanical requests, or stop phrases while a crank task exists, get an authority
        // failure; other messages return silently.
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            PromptRouteDecision intent = PromptRouter.route(new PromptRouter.RouteInput(
                    false, true, false, message, List.of()));
            if (intent.capabilities().contains(AIActionCapability.MECHANICAL)
                    || (isStopRequest(message)
                    && MindCrankTaskService.task(mindId) != null)) {
                MindActionFeedbackService.failed(player, mindId,
                        MindActionFeedbackRules.Kind.MECHANICAL, "authority",
                        mindId == null ? Component.translatable("spore_ai.action_feedback.no_mind")
                                : MindActionFeedbackService.authorityDetail(player, mindId));
            }
            return;
        }
        // A loaded humanoid body that has a task or is in CRANK behavior is put on standby;
        // otherwise an existing task with no such body is just cleared. A stop phrase matching
        // neither case falls through to normal routing.
        if (isStopRequest(message)) {
            Entity entity = MindIdentityManager.findMindEntity(player.serverLevel().getServer(), mindId);
            boolean hasTask = MindCrankTaskService.task(mindId) != null;
            if (entity instanceof HumanoidMindEntity mind
                    && (hasTask || mind.getPrimaryBehavior() == MindPrimaryBehavior.CRANK)) {
                MindPrimaryBehaviorService.standbyAfterCrankStop(mind);
                stopped(player, mindId);
                return;
            }
            if (hasTask) {
                MindCrankTaskService.clear(mindId);
                stopped(player, mindId);
                return;
            }
        }
        PromptRouteDecision decision = PromptRouter.route(new PromptRouter.RouteInput(
                false, true, false, message, List.of()));
        if (decision.route() != AIRequestRoute.ACTION
                || !decision.capabilities().contains(AIActionCapability.MECHANICAL)) {
            return;
        }
        // Ray-cast against block outlines, ignoring fluids; a block hit within range becomes the
        // preferred position, and a miss passes null so the resolver chooses alone.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(TARGET_RAYCAST_DISTANCE));
        BlockHitResult hit = player.serverLevel().clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        BlockPos preferredPos = hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos() : null;
        BlockPos targetPos = MindCrankTargetResolver.resolve(player, mindId, preferredPos);
        // A missing target is reported as missing Create when the create mod is not loaded,
        // otherwise as no machine found.
        if (targetPos == null) {
            String reason = ModList.get().isLoaded("create")
                    ? "mechanical_no_target" : "mechanical_missing_create";
            MindActionFeedbackService.failed(player, mindId,
                    MindActionFeedbackRules.Kind.MECHANICAL, "no_machine",
                    Component.translatable("spore_ai.action_feedback." + reason));
            return;
        }
        ResourceKey<Level> dimension = player.serverLevel().dimension();
        // The direction flag comes from reverse-direction phrases in the same message.
        boolean assigned = MindCrankAIActionProducer.assign(
                player, mindId, dimension, targetPos, requestsBackwards(message));
        if (assigned) {
            MindActionFeedbackService.send(player, mindId,
                    MindActionFeedbackRules.accepted(MindActionFeedbackRules.Kind.MECHANICAL),
                    Component.translatable("spore_ai.action_feedback.mechanical_accepted"));
        } else {
            // A rejection reason is picked in order: no humanoid body found, body in a different
            // dimension from the player, otherwise a generic rejection.
            Entity worker = MindIdentityManager.findMindEntity(player.serverLevel().getServer(), mindId);
            String reason = !(worker instanceof HumanoidMindEntity) ? "mechanical_body_missing"
                    : !worker.level().dimension().equals(dimension)
                    ? "mechanical_dimension" : "mechanical_rejected";
            MindActionFeedbackService.failed(player, mindId,
                    MindActionFeedbackRules.Kind.MECHANICAL, "assignment_failed",
                    Component.translatable("spore_ai.action_feedback." + reason));
        }
    }


    /**
     * Reports the mechanical action as cancelled by the player.
     */
    private static void stopped(ServerPlayer player, UUID mindId) {
        MindActionFeedbackService.send(player, mindId,
                new MindActionFeedbackRules.Outcome(MindActionFeedbackRules.Kind.MECHANICAL,
                        MindActionFeedbackRules.Stage.CANCELLED, 1, 0, "player_cancelled"),
                Component.translatable("spore_ai.action_feedback.mechanical_stopped"));
    }

    /**
     * Lowercased substring match against fixed Chinese and English phrases, so any message that
     * merely contains stop or enough counts.
     */
    private static boolean isStopRequest(String message) {
        String text = message == null ? "" : message.toLowerCase(Locale.ROOT);
        return text.contains("可以了") || text.contains("够了") || text.contains("停下")
                || text.contains("停手") || text.contains("停止") || text.contains("先停")
                || text.contains("别摇了") || text.contains("别再摇")
                || text.contains("不用摇") || text.contains("不用了")
                || text.contains("休息吧") || text.contains("stop") || text.contains("enough");
    }

    /**
     * The same substring matching, applied to reverse-direction phrases including backward and
     * reverse.
     */
    private static boolean requestsBackwards(String message) {
        String text = message == null ? "" : message.toLowerCase(Locale.ROOT);
        return text.contains("反方向") || text.contains("反向") || text.contains("反着")
                || text.contains("倒着") || text.contains("backward") || text.contains("reverse");
    }
}
