// Stand-in for net.minecraft.world.item.enchantment.Enchantment (Minecraft): an enchantment's max level, the items it fits and what it excludes.
package net.minecraft.world.item.enchantment;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;

public class Enchantment {
    private final int maxLevel;
    private final Predicate<ItemStack> supported;
    private final Set<Enchantment> exclusive;

    public Enchantment(int maxLevel, Predicate<ItemStack> supported, Set<Enchantment> exclusive) {
        this.maxLevel = maxLevel;
        this.supported = supported;
        this.exclusive = exclusive;
    }
    public Enchantment(int maxLevel) { this(maxLevel, stack -> !stack.isEmpty(), Set.of()); }

    /** Two enchantments fit on one item when they differ and neither excludes the other. */
    public static boolean areCompatible(Holder<Enchantment> a, Holder<Enchantment> b) {
        Enchantment x = a.value(), y = b.value();
        return x != y && !x.exclusive.contains(y) && !y.exclusive.contains(x);
    }

    public int getMaxLevel() { return maxLevel; }
    public int getMinLevel() { return 1; }
    public boolean isSupportedItem(ItemStack stack) { return supported.test(stack); }
}
