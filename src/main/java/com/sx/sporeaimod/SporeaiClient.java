/*
 * The client side of the mod: the state the screens and the HUD read, the HUD's stats layer, the
 * mind girl's renderer, the hub's key and the config screen.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
 * Loaded only on the physical client, so the rendering, key and screen code here stays off a
 * dedicated server.
 */
@Mod(value = Sporeai.MODID, dist = Dist.CLIENT)
public class SporeaiClient {
    /** Opens the minds hub. */
    public static final KeyMapping OPEN_MONITOR =
            new KeyMapping("key.spore_ai.mind_monitor", GLFW.GLFW_KEY_H, "key.categories.spore_ai");
    /**
     * The layer id is spore_ai:mind_stats; registerAboveAll draws it over every other HUD layer.
     */
    private static final ResourceLocation STATS_LAYER = ResourceLocation.fromNamespaceAndPath(Sporeai.MODID, "mind_stats");
    private static final ResourceLocation MIND_GIRL_TEXTURE =
            ResourceLocation.fromNamespaceAndPath(Sporeai.MODID, "textures/entity/mind_girl.png");

    public SporeaiClient(IEventBus modBus, ModContainer container) {
        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(OPEN_MONITOR));
        modBus.addListener((RegisterGuiLayersEvent event) -> event.registerAboveAll(STATS_LAYER, SporeaiClient::renderStats));
        // Every mind girl uses the player model layer, a 0.5 shadow radius and the same texture,
        // whatever the entity's state.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> event.registerEntityRenderer(Sporeai.MIND_GIRL.get(),
                context -> new HumanoidMobRenderer<HumanoidMindEntity, HumanoidModel<HumanoidMindEntity>>(context,
                        new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5F) {
                    @Override
                    public ResourceLocation getTextureLocation(HumanoidMindEntity entity) {
                        return MIND_GIRL_TEXTURE;
                    }
                }));
        // The key check runs after each client tick on the game bus.
        NeoForge.EVENT_BUS.addListener(SporeaiClient::clientTick);
        // The mods list's config button opens the gameplay menu; its full settings open the
        // generated screen of the mod's config.
        container.registerExtensionPoint(IConfigScreenFactory.class, () -> (mod, parent) ->
                new GameplaySettingsScreen(parent, screen -> new ConfigurationScreen(mod, screen)));
    }

    /** The synced stats in their plainest form; the body's position only when identities are revealed. */
    private static void renderStats(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        Sporeai.SyncStatsPayload stats = ClientData.stats;
        // Nothing is drawn before the first stats sync arrives or when there is no player, as on
        // the title screen.
        if (stats == null || minecraft.player == null) return;
        List<Component> lines = new ArrayList<>(List.of(
                Component.translatable("spore_ai.hud.mind", stats.name(), stats.shortId()),
                Component.translatable("spore_ai.hud.affection", String.format(Locale.ROOT, "%.1f", stats.affection())),
                Component.translatable("spore_ai.hud.points", stats.hivePts(), stats.playerPts()),
                Component.translatable("spore_ai.hud.bound", stats.boundMinds())));
        if (stats.reveal()) {
            // The humanoid flag picks the body key or the core key for the revealed position.
            lines.add(Component.translatable(stats.humanoid() ? "spore_ai.hud.body" : "spore_ai.hud.core", stats.targetPos()));
        }
        for (int i = 0; i < lines.size(); i++) {
            // Lines start at x 4, y 4 and sit 10 pixels apart, so the fifth line is drawn at y 44.
            graphics.drawString(minecraft.font, lines.get(i), 4, 4 + i * 10, 0xFFFFFF);
        }
    }

    /** Every press is consumed; the hub opens only in game with no other screen open. */
    private static void clientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The loop drains every queued click: with two presses in one tick, the first opens the
        // hub and the second finds a screen already open and is dropped.
        while (OPEN_MONITOR.consumeClick()) {
            if (minecraft.player != null && minecraft.screen == null) {
                minecraft.setScreen(new MindMonitorScreen());
            }
        }
    }

    /** What the server last told this client: its bound mind, and each mind's AI profile. */
    public static final class ClientData {
        /**
         * Written only from enqueued network work on the client main thread; null until a sync
         * names a bound mind.
         */
        public static String mindUuid;
        public static Sporeai.SyncStatsPayload stats;
        private static final Map<String, MindAIProfilePayloads.SyncMindAIProfilePayload> PROFILES = new HashMap<>();
        private static final Map<String, MindAIProfilePayloads.MindAIProfileResultPayload> RESULTS = new HashMap<>();

        private ClientData() {
        }

        static void accept(Sporeai.SyncStatsPayload payload) {
            stats = payload;
            // An empty id from the server means no bound mind and is stored as null.
            mindUuid = payload.mindId().isEmpty() ? null : payload.mindId();
        }

        /** The mind pulled the player back from death: the totem's activation, with the hive totem. */
        static void triggerAnimation() {
            // Plays the same overlay the client shows for a totem activation, with this item's
            // stack.
            Minecraft.getInstance().gameRenderer.displayItemActivation(new ItemStack(Sporeai.HIVE_TOTEM.get()));
        }

        static void accept(MindAIProfilePayloads.SyncMindAIProfilePayload payload) {
            // The latest sync for a mind replaces the earlier one; entries are kept under the id
            // string the server sent.
            PROFILES.put(payload.mindUuid(), payload);
        }

        static void accept(MindAIProfilePayloads.MindAIProfileResultPayload payload) {
            // Only the newest result per mind is kept, and it stays until clearMindAIProfileResult
            // removes it.
            RESULTS.put(payload.mindUuid(), payload);
        }

        public static MindAIProfilePayloads.SyncMindAIProfilePayload mindAIProfile(String mindUuid) {
            // Returns null when no profile has been synced for that mind.
            return PROFILES.get(mindUuid);
        }

        public static MindAIProfilePayloads.MindAIProfileResultPayload mindAIProfileResult(String mindUuid) {
            return RESULTS.get(mindUuid);
        }

        public static void clearMindAIProfileResult(String mindUuid) {
            // Removing the result keeps a screen from showing an outcome that has already been
            // handled.
            RESULTS.remove(mindUuid);
        }
    }
}
