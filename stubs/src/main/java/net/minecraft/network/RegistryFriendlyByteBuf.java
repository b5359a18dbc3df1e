// Stand-in for net.minecraft.network.RegistryFriendlyByteBuf (Minecraft): a FriendlyByteBuf that also carries the registry access.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    /** Empty, for writing, with the shared stand-in registry access. */
    public RegistryFriendlyByteBuf() { this(RegistryAccess.standIn()); }

    /** The given bytes, for reading, with the shared stand-in registry access. */
    public RegistryFriendlyByteBuf(byte[] bytes) { this(bytes, RegistryAccess.standIn()); }

    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }

    public RegistryFriendlyByteBuf(byte[] bytes, RegistryAccess registryAccess) {
        super(bytes);
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() { return registryAccess; }
}
