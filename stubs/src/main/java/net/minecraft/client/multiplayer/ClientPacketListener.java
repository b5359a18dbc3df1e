// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (Minecraft): the client's connection; payloads and chat lines go to sinks the host sets.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    public Consumer<CustomPacketPayload> sink = payload -> { };
    public Consumer<String> chatSink = message -> { };

    public void send(CustomPacketPayload payload) {
        sink.accept(payload);
    }

    public void sendChat(String message) {
        chatSink.accept(message);
    }
}
