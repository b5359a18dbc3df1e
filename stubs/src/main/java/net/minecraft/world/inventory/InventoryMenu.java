// Stand-in for net.minecraft.world.inventory.InventoryMenu (Minecraft): the player's own menu, with the vanilla slot order.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public final boolean active;
    private final Player owner;
    private final SimpleContainer crafting = new SimpleContainer(5);

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0);
        this.active = active;
        this.owner = owner;
        for (int i = 0; i < 5; i++) addSlot(new Slot(crafting, i, 0, 0)); // 0 result, 1-4 crafting grid
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18)); // 5-8 armor, head first
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i, 0, 0)); // 9-35 main
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, 142)); // 36-44 hotbar
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62)); // 45 offhand
    }

    public Player getOwner() { return owner; }
}
