// Stand-in for net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket (Minecraft): one container slot's new item.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class ClientboundContainerSetSlotPacket implements Packet<Object> {
    private final int containerId;
    private final int stateId;
    private final int slot;
    private final ItemStack itemStack;

    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slot = slot;
        // The stack passed in is kept as is, unlike Minecraft, whose constructor stores a copy, so
        // later changes to that stack show through getItem here.
        this.itemStack = itemStack;
    }

    public int getContainerId() { return containerId; }
    public int getStateId() { return stateId; }
    public int getSlot() { return slot; }
    public ItemStack getItem() { return itemStack; }

    @Override
    public String toString() {
        return "ClientboundContainerSetSlotPacket[containerId=" + containerId + ", stateId=" + stateId + ", slot=" + slot
                + ", item=" + itemStack + "]";
    }
}
