// Stand-in for net.minecraft.core.HolderLookup (Minecraft): a holder getter; Provider is the registry set handed to save/load code.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
    interface Provider {
    }
}
