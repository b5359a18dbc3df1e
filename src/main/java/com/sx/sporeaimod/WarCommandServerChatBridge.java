/*
 * The running server's bridge from chat war commands to their async answers. A pending command
 * remembers the epoch of the mind it commands and is dropped when that epoch has moved on. A
 * dispatch line without its details leaves the player's command pending for PENDING_TICKS: the
 * player's next line that holds the details completes it, as long as the player still commands the
 * same mind at the same epoch.
 */
package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class WarCommandServerChatBridge {
    static final long PENDING_TICKS = 1_200L;

    private static final Map<UUID, Long> MIND_EPOCHS = new ConcurrentHashMap<>();
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private record Pending(UUID mindId, long epoch, long expiresAt) {
    }

    private WarCommandServerChatBridge() {
    }

    /** Every command still pending for the mind is dropped. */
    public static void invalidatePendingForMind(UUID mindId) {
        if (mindId != null) MIND_EPOCHS.merge(mindId, 1L, Long::sum);
    }

    /**
     * Hands a chat line that is a dispatch command, or the details for the player's pending one,
     * to ManualDispatchCommands.handleChat; returns whether the line was such a command.
     */
    public static boolean handleChat(ServerPlayer player, String message) {
        if (player == null || message == null || message.isBlank()) return false;
        ManualDispatchChatRules.Result intent = ManualDispatchChatRules.parse(message);
        Pending pending = PENDING.get(player.getUUID());
        if (intent.kind() == ManualDispatchChatRules.Kind.NONE && pending == null) return false;
        long now = player.server.overworld().getGameTime();
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (intent.kind() == ManualDispatchChatRules.Kind.NONE) {
            if (!current(pending, mindId, now)) {
                PENDING.remove(player.getUUID());
                return false;
            }
            intent = ManualDispatchChatRules.details(message);
            if (intent.kind() == ManualDispatchChatRules.Kind.NONE) return false;
        }
        if (intent.kind() == ManualDispatchChatRules.Kind.INCOMPLETE && mindId != null) {
            PENDING.put(player.getUUID(), new Pending(mindId, epoch(mindId), now + PENDING_TICKS));
        } else {
            PENDING.remove(player.getUUID());
        }
        ManualDispatchCommands.handleChat(player, intent);
        return true;
    }

    private static boolean current(Pending pending, UUID mindId, long now) {
        return mindId != null && pending.mindId().equals(mindId) && pending.epoch() == epoch(mindId)
                && now >= pending.expiresAt() - PENDING_TICKS && now < pending.expiresAt();
    }

    private static long epoch(UUID mindId) {
        return MIND_EPOCHS.getOrDefault(mindId, 0L);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onStop(ServerStoppedEvent event) {
        PENDING.clear();
        MIND_EPOCHS.clear();
    }
}
