/*
 * Server side of the AI mode settings screen. AI mode is a per-world switch, saved in
 * <world>/spore_ai-gameplay/ai_mode.json next to the world's gameplay preset; without the file it
 * is off. On server start the file is read and AIModeRuntime is bound to the server; on stop the
 * binding is dropped. Only operators (level 2) and the singleplayer owner may use the screen.
 * Every snapshot hands the player a fresh confirmation token, and a change goes through only with
 * the player's latest token, within 1200 ticks and while the mode is still the one the player saw;
 * otherwise the answer is STALE with a new token. A change takes effect at once; if the file
 * cannot be written it is reported as unsaved.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.AICredentialReadiness;
import com.sx.sporeaimod.ai.MindAIIndependentProviderRules;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class AIModeSettingsService {
    private static final long TOKEN_TICKS = 1200L;

    /** AIModeProtocol.Status mirrors these names. */
    public enum Status { READY, APPLIED, NO_CHANGE, STALE, FORBIDDEN, UNAVAILABLE }

    /** global and token are null for FORBIDDEN and UNAVAILABLE. */
    public record View(Status status, boolean enabled, boolean unsaved, AICredentialReadiness.Status global,
                       int configuredProfiles, UUID token) {
    }

    /** The token is tied to the exact player object and to the mode it was shown. */
    private record Confirmation(ServerPlayer player, UUID token, Object mode, long issued) {
    }

    private static final Map<UUID, Confirmation> CONFIRMATIONS = new HashMap<>();
    private static boolean unsaved;

    private AIModeSettingsService() {
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        CONFIRMATIONS.clear();
        unsaved = false;
        AIModeRuntime.open(server, read(server));
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        CONFIRMATIONS.clear();
        AIModeRuntime.close(event.getServer());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CONFIRMATIONS.computeIfPresent(player.getUUID(), (id, c) -> c.player() == player ? null : c);
        }
    }

    public static View snapshot(ServerPlayer player) {
        Status gate = gate(player);
        return gate == Status.READY ? view(Status.READY, player) : refused(gate);
    }

    public static View change(ServerPlayer player, UUID token, boolean enable) {
        Status gate = gate(player);
        if (gate != Status.READY) return refused(gate);
        // The token is spent whether or not it matches.
        Confirmation confirmation = CONFIRMATIONS.remove(player.getUUID());
        long now = player.server.overworld().getGameTime();
        if (token == null || confirmation == null || confirmation.player() != player
                || !confirmation.token().equals(token)
                || confirmation.mode() != AIModeRuntime.settingsRevision()
                || now < confirmation.issued() || now - confirmation.issued() > TOKEN_TICKS) {
            return view(Status.STALE, player);
        }
        if (AIModeRuntime.enabled(player.server) == enable) return view(Status.NO_CHANGE, player);
        AIModeRuntime.set(player.server, enable);
        unsaved = !write(player.server, enable);
        // Tokens shown for the old mode no longer match settingsRevision; drop them now.
        CONFIRMATIONS.clear();
        return view(Status.APPLIED, player);
    }

    /** READY when the player is the live, permitted player of the bound server on its thread. */
    private static Status gate(ServerPlayer player) {
        if (player == null || !player.server.isSameThread()
                || player.server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return Status.FORBIDDEN;
        }
        if (!AIModeRuntime.bound(player.server)) return Status.UNAVAILABLE;
        return MindAIProfilePermissionService.canManagePermissions(player) ? Status.READY : Status.FORBIDDEN;
    }

    private static View refused(Status status) {
        return new View(status, false, false, null, 0, null);
    }

    private static View view(Status status, ServerPlayer player) {
        UUID token = UUID.randomUUID();
        CONFIRMATIONS.put(player.getUUID(), new Confirmation(player, token, AIModeRuntime.settingsRevision(),
                player.server.overworld().getGameTime()));
        return new View(status, AIModeRuntime.enabled(player.server), unsaved,
                AIClient.globalProviderReadiness(), configuredProfiles(), token);
    }

    private static int configuredProfiles() {
        int count = 0;
        for (var profile : MindAIRoutingProfileConfig.get().providerProfiles().values()) {
            if (MindAIIndependentProviderRules.isComplete(profile)) count++;
        }
        return count;
    }

    private static Path file(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("spore_ai-gameplay").resolve("ai_mode.json");
    }

    /** A missing or unreadable file means off. */
    private static boolean read(MinecraftServer server) {
        Path file = file(server);
        if (!Files.isRegularFile(file)) return false;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            return json.has("enabled") && json.get("enabled").getAsBoolean();
        } catch (IOException | RuntimeException malformed) {
            LogUtils.getLogger().warn("SporeAI: unreadable AI mode file {}; AI mode stays off", file, malformed);
            return false;
        }
    }

    private static boolean write(MinecraftServer server, boolean enabled) {
        Path file = file(server);
        JsonObject json = new JsonObject();
        json.addProperty("enabled", enabled);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.toString());
            return true;
        } catch (IOException failure) {
            LogUtils.getLogger().warn("SporeAI: could not save AI mode to {}", file, failure);
            return false;
        }
    }
}
