// Stand-in for net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket (Minecraft): the title shown to a player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<Object> {
    public Component getText() { return text; }
}
