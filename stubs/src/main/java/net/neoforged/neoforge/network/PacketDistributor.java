// Stand-in for net.neoforged.neoforge.network.PacketDistributor (NeoForge): sends payloads through the stand-in host's connection.
package net.neoforged.neoforge.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    /** Set by the stand-in host: where a client's payload to the server goes. */
    public static Consumer<CustomPacketPayload> toServer = payload -> {
    };

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        player.connection.send(payload);
        for (CustomPacketPayload next : more) {
            player.connection.send(next);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        toServer.accept(payload);
        for (CustomPacketPayload next : more) {
            toServer.accept(next);
        }
    }
}
