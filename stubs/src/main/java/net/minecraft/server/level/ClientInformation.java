// Stand-in for net.minecraft.server.level.ClientInformation (Minecraft): the client's settings the server knows (language, view distance).
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2); }
}
