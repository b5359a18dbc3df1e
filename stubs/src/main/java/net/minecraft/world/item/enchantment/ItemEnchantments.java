// Stand-in for net.minecraft.world.item.enchantment.ItemEnchantments (Minecraft): the enchantments on a stack with their levels.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

/**
 * This class is mutable here, unlike Minecraft, where ItemEnchantments is immutable and edits go
 * through ItemEnchantments.Mutable.
 */
public class ItemEnchantments {
    private final Map<Holder<Enchantment>, Integer> levels = new LinkedHashMap<>();

    public Set<Holder<Enchantment>> keySet() { return levels.keySet(); }
    public int getLevel(Holder<Enchantment> enchantment) { return levels.getOrDefault(enchantment, 0); }
    public int size() { return levels.size(); }
    public boolean isEmpty() { return levels.isEmpty(); }
    public void set(Holder<Enchantment> enchantment, int level) {
        if (level <= 0) levels.remove(enchantment); else levels.put(enchantment, level);
    }
    /** Keeps the higher of the present and the given level. */
    public void upgrade(Holder<Enchantment> enchantment, int level) {
        if (level > getLevel(enchantment)) set(enchantment, level);
    }
    public void copyFrom(ItemEnchantments other) {
        levels.clear();
        levels.putAll(other.levels);
    }
    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }
    @Override public int hashCode() { return levels.hashCode(); }
}
