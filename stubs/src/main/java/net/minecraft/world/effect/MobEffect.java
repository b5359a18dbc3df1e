// Stand-in for net.minecraft.world.effect.MobEffect (Minecraft): a status effect kind (no behaviour here).
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        // An unregistered effect gives effect.unknown here, where Minecraft gives
        // effect.unregistered_sadface and also turns slashes in the path into dots.
        return id == null ? "effect.unknown" : "effect." + id.getNamespace() + "." + id.getPath();
    }
    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }
    @Override public String toString() { return getDescriptionId(); }
}
