// Stand-in for net.minecraft.world.item.Items (Minecraft): the vanilla items the code names, registered under minecraft:<name>.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Items here carry only a stack size; in Minecraft the diamond sword also has durability and
 * attack values.
 */
public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item STONE = register("stone", 64);
    public static final Item DIRT = register("dirt", 64);
    public static final Item BEEF = register("beef", 64);
    public static final Item BONE = register("bone", 64);
    public static final Item CHICKEN = register("chicken", 64);
    public static final Item DRAGON_EGG = register("dragon_egg", 64);
    public static final Item MUTTON = register("mutton", 64);
    public static final Item NETHER_STAR = register("nether_star", 64);
    public static final Item PORKCHOP = register("porkchop", 64);
    public static final Item RABBIT = register("rabbit", 64);
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", 1);
    public static final Item DIAMOND_SWORD = register("diamond_sword", 1);

    private Items() {}

    private static Item register(String name, int stackSize) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("minecraft", name),
                new Item(new Item.Properties().stacksTo(stackSize)));
    }
}
