package com.sx.sporeaimod;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

/** The client side of the mod: the state the screens and the HUD read. */
@Mod(value = Sporeai.MODID, dist = Dist.CLIENT)
public class SporeaiClient {
    public SporeaiClient(IEventBus modBus, ModContainer container) {
    }

    /** What the server last told this client about its bound mind. */
    public static final class ClientData {
        public static String mindUuid;
        public static Sporeai.SyncStatsPayload stats;
        public static int animations;

        private ClientData() {
        }

        static void accept(Sporeai.SyncStatsPayload payload) {
            stats = payload;
            mindUuid = payload.mindId().isEmpty() ? null : payload.mindId();
        }

        static void triggerAnimation() {
            animations++;
        }
    }
}
