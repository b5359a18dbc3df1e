// Stand-in for net.minecraft.client.model.geom.ModelLayerLocation (Minecraft): names a baked model layer.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation model, String layer) {
}
