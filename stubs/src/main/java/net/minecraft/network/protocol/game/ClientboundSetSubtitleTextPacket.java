// Stand-in for net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket (Minecraft): the subtitle shown to a player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<Object> {
    public Component getText() { return text; }
}
