// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu (Minecraft): a menu's id, slots and state id (no syncing).
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final NonNullList<Slot> slots = NonNullList.create();
    private int stateId;

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }
    public Slot getSlot(int index) { return slots.get(index); }
    public int getStateId() { return stateId; }
    public int incrementStateId() {
        stateId = (stateId + 1) & 32767;
        return stateId;
    }
    /**
     * Does nothing, whereas Minecraft sends changed slots to the menu's listeners.
     */
    public void broadcastChanges() {}
}
