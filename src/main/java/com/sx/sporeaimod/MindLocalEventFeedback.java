/*
 * Sends gray chat notices to a player about events affecting the mind that player currently has
 * active. All throttling state lives in one shared rules object, which is cleared on server start
 * and stop and pruned on logout. pollHealth turns a low-health reading into a PLAYER_LOW_HEALTH
 * event and feeds it through onEvent. onEvent first checks the server thread, the chat config,
 * that the player is still the listed online instance, that no AI-mode capture is running, and
 * that the mind is active and not archived. Only then does it ask the rules whether, and under
 * which key, to speak.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindLocalEventFeedback {
    /**
     * Shared by every player and mind pair. It is reached only from onEvent after a server-thread
     * check, and from the lifecycle and logout handlers below.
     */
    private static final MindLocalEventFeedbackRules RULES = new MindLocalEventFeedbackRules();

    private MindLocalEventFeedback() {
    }

    @SubscribeEvent public static void start(ServerStartedEvent e) { RULES.clear(); }
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { RULES.clear(); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) RULES.remove(p.getUUID());
    }

    public static void pollHealth(ServerPlayer player, UUID mind) {
        // The threshold is the lower of 6 and 30% of max health, and health must be at or below
        // it. With max 20 that is min(6, 6) = 6. With max 40 it is min(6, 12) = 6. With max 10 it
        // is min(6, 3) = 3.
        if (player == null || !player.server.isSameThread() || !player.isAlive()
                || player.getHealth() > Math.min(6.0F, player.getMaxHealth() * 0.30F)) return;
        // Stamped with overworld game time so the rules' tick windows compare against the same
        // clock as other events.
        onEvent(player, mind, new HiveEvent(HiveEvent.Type.PLAYER_LOW_HEALTH,
                player.server.overworld().getGameTime(), "", 0, false));
    }

    public static void onEvent(ServerPlayer player, UUID mind, HiveEvent event) {
        if (player == null || mind == null || event == null || !player.server.isSameThread()
                || !HiveConfig.ENABLE_CHAT.get()
                || player.server.getPlayerList().getPlayer(player.getUUID()) != player
                || AIModeRuntime.capture(player.server) != null) return;
        HiveWorldData hive = HiveWorldData.get(player.server.overworld());
        if (!mind.equals(hive.getActiveMind(player.getUUID()))
                || MultiMindWorldData.get(player.server.overworld()).isArchived(mind)) return;
        // offline is always passed as true here, so the rules' offline guard never blocks these
        // calls.
        String kind = RULES.admit(player.getUUID(), mind, event.type(), true,
                player.server.overworld().getGameTime());
        // Null means the event type has no notice kind, or the rules throttled it.
        if (kind == null) return;
        player.sendSystemMessage(Component.translatable("spore_ai.local_event.message",
                        hive.getMindName(mind), MindIdentityManager.shortId(mind),
                        Component.translatable("spore_ai.local_event." + kind))
                .withStyle(ChatFormatting.GRAY));
    }
}
