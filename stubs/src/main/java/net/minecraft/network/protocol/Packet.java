// Stand-in for net.minecraft.network.protocol.Packet (Minecraft): a vanilla packet object handed to a connection (not serialised here).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
