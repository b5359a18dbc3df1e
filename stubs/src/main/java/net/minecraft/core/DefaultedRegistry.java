// Stand-in for net.minecraft.core.DefaultedRegistry (Minecraft): a registry whose misses answer with its default entry.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}
