// Stand-in for net.minecraft.world.Container (Minecraft): a fixed-size list of item stacks.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack stack);

    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }
    default ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = s.split(count);
        if (s.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }
    /**
     * An empty default here, and removeItem and isEmpty also have bodies here; Minecraft's
     * Container declares setChanged, removeItem and isEmpty with no body.
     */
    default void setChanged() {}
    default void clearContent() { for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY); }
}
