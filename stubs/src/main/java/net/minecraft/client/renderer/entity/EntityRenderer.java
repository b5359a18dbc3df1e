// Stand-in for net.minecraft.client.renderer.entity.EntityRenderer (Minecraft): an entity type's renderer; nothing is drawn, the texture is named.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract ResourceLocation getTextureLocation(T entity);
}
