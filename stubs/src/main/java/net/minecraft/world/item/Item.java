// Stand-in for net.minecraft.world.item.Item (Minecraft): an item kind with its stack size; host-mod ids are made on demand.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;

    public Item(Properties properties) { this.maxStackSize = properties.maxStackSize; }

    /** Factory for BuiltInRegistries.ITEM: a host-mod item named by id becomes a plain item. */
    public static Item onDemand(ResourceLocation id) { return new Item(new Properties()); }

    @Override public Item asItem() { return this; }
    public int getDefaultMaxStackSize() { return maxStackSize; }
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unknown" : "item." + id.getNamespace() + "." + id.getPath();
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return getDescription(); }
    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    public static class Properties {
        int maxStackSize = 64;

        public Properties stacksTo(int size) { maxStackSize = size; return this; }
        /**
         * The damage value is ignored, whereas Minecraft also sets it as the maximum damage.
         */
        public Properties durability(int damage) { maxStackSize = 1; return this; }
        /**
         * Has no effect here, whereas in Minecraft the item then survives fire and lava.
         */
        public Properties fireResistant() { return this; }
    }
}
