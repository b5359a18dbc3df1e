package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/** The client side of the mod: the state the screens and the HUD read, the hub's key and the config screen. */
@Mod(value = Sporeai.MODID, dist = Dist.CLIENT)
public class SporeaiClient {
    /** Opens the minds hub. */
    public static final KeyMapping OPEN_MONITOR =
            new KeyMapping("key.spore_ai.mind_monitor", GLFW.GLFW_KEY_H, "key.categories.spore_ai");

    public SporeaiClient(IEventBus modBus, ModContainer container) {
        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(OPEN_MONITOR));
        NeoForge.EVENT_BUS.addListener(SporeaiClient::clientTick);
        // The mods list's config button opens the gameplay menu; its full settings open the
        // generated screen of the mod's config.
        container.registerExtensionPoint(IConfigScreenFactory.class, () -> (mod, parent) ->
                new GameplaySettingsScreen(parent, screen -> new ConfigurationScreen(mod, screen)));
    }

    /** Every press is consumed; the hub opens only in game with no other screen open. */
    private static void clientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        while (OPEN_MONITOR.consumeClick()) {
            if (minecraft.player != null && minecraft.screen == null) {
                minecraft.setScreen(new MindMonitorScreen());
            }
        }
    }

    /** What the server last told this client: its bound mind, and each mind's AI profile. */
    public static final class ClientData {
        public static String mindUuid;
        public static Sporeai.SyncStatsPayload stats;
        public static int animations;
        private static final Map<String, MindAIProfilePayloads.SyncMindAIProfilePayload> PROFILES = new HashMap<>();
        private static final Map<String, MindAIProfilePayloads.MindAIProfileResultPayload> RESULTS = new HashMap<>();

        private ClientData() {
        }

        static void accept(Sporeai.SyncStatsPayload payload) {
            stats = payload;
            mindUuid = payload.mindId().isEmpty() ? null : payload.mindId();
        }

        static void triggerAnimation() {
            animations++;
        }

        static void accept(MindAIProfilePayloads.SyncMindAIProfilePayload payload) {
            PROFILES.put(payload.mindUuid(), payload);
        }

        static void accept(MindAIProfilePayloads.MindAIProfileResultPayload payload) {
            RESULTS.put(payload.mindUuid(), payload);
        }

        public static MindAIProfilePayloads.SyncMindAIProfilePayload mindAIProfile(String mindUuid) {
            return PROFILES.get(mindUuid);
        }

        public static MindAIProfilePayloads.MindAIProfileResultPayload mindAIProfileResult(String mindUuid) {
            return RESULTS.get(mindUuid);
        }

        public static void clearMindAIProfileResult(String mindUuid) {
            RESULTS.remove(mindUuid);
        }
    }
}
