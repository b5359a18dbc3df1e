// Stand-in for net.minecraft.world.entity.player.Player (Minecraft): a living entity with a profile, inventory and its inventory menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        this.inventoryMenu = new InventoryMenu(inventory, level == null || !level.isClientSide(), this);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    public String getScoreboardName() { return gameProfile.getName(); }

    /** Shows a message to this player (chat, or the action bar); the server player hands it to its connection. */
    public void displayClientMessage(Component message, boolean actionBar) {}
    public boolean isCreative() { return false; }
    @Override public boolean isSpectator() { return false; }
    public boolean hasPermissions(int level) { return false; }

    @Override public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }
    @Override public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.selected : Inventory.SLOT_OFFHAND, stack);
    }

    /** Throws the stack out as an ItemEntity at the player's eyes and adds it to the level. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (level() != null && !level().isClientSide()) level().addFreshEntity(item);
        return item;
    }

    /** A player stays in the level after dying (until respawned). */
    @Override protected void onDied() {}
}
