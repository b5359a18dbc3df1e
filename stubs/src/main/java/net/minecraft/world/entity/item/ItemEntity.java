// Stand-in for net.minecraft.world.entity.item.ItemEntity (Minecraft): a dropped item stack lying in the level.
package net.minecraft.world.entity.item;

import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack == null ? ItemStack.EMPTY : stack; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    @Override public void tick() {
        // No aging or despawning as in Minecraft; only the delay counts down.
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
    }

    @Override protected Set<String> savedKeys() { return Set.of("PickupDelay"); }
    /**
     * Minecraft also saves the stack, age and health, but here only the delay is saved.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putInt("PickupDelay", pickupDelay); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { pickupDelay = tag.getInt("PickupDelay"); }
}
