// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (Minecraft): a player's connection; packets, payloads and shown text go to a sink the host sets.
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    /** Set by the host: receives each Packet, CustomPacketPayload and Shown sent to this player. */
    public Consumer<Object> sink = o -> {};

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet<?> packet) { sink.accept(packet); }
    public void send(CustomPacketPayload payload) { sink.accept(payload); }
    /** Chat or action-bar text shown to the player. */
    public void shown(Component text, boolean actionBar) { sink.accept(new Shown(text, actionBar)); }

    public record Shown(Component text, boolean actionBar) {
    }
}
