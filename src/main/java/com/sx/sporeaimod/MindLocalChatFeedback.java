/*
 * Tells a player in gray text why their local chat with a mind goes unanswered, and limits how
 * often they are told. The shared rule table is cleared when the server starts and stops, and a
 * player's entries are dropped on logout. intercept reduces the AI state to a reason: "offline"
 * when no AI mode is captured, the readiness name when the provider is not configured, and empty
 * otherwise.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.AICredentialReadiness;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Tells a player, at a bounded rate, why local chat with a mind is not answered. */
@EventBusSubscriber(modid = "spore_ai")
public final class MindLocalChatFeedback {
    /**
     * A single table shared by all players. intercept touches it only from the server thread.
     */
    private static final MindLocalChatFeedbackRules RULES = new MindLocalChatFeedbackRules();

    private MindLocalChatFeedback() {}

    @SubscribeEvent public static void start(ServerStartedEvent e) { RULES.clear(); }
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { RULES.clear(); }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) RULES.remove(p.getUUID());
    }

    /** @return true when the AI is offline or its provider is not configured. */
    public static boolean intercept(ServerPlayer player, UUID mind, long now) {
        // A call from another thread is never intercepted.
        if (player == null || mind == null || !player.server.isSameThread()) return false;
        boolean offline = AIModeRuntime.capture(player.server) == null;
        var readiness = offline ? null : AIClient.providerReadiness(mind);
        String reason = offline ? "offline"
                : readiness == AICredentialReadiness.Status.CONFIGURED ? "" : readiness.name();
        if (RULES.admit(player.getUUID(), mind, reason, now)) {
            MutableComponent detail = offline
                    ? Component.translatable("spore_ai.local_chat.offline")
                    : Component.translatable("spore_ai.local_chat.configuration",
                    Component.translatable("spore_ai.ai_mode.credential." + reason));
            player.sendSystemMessage(Component.translatable("spore_ai.local_chat.message",
                    HiveWorldData.get(player.server.overworld()).getMindName(mind),
                    MindIdentityManager.shortId(mind),
                    detail).withStyle(ChatFormatting.GRAY));
        }
        // Returns true whenever a reason exists, even when the notice itself was suppressed by the
        // rate limit.
        return !reason.isEmpty();
    }
}
