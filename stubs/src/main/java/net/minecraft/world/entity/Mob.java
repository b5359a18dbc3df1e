// Stand-in for net.minecraft.world.entity.Mob (Minecraft): a concrete plain mob with a target; no AI, navigation and look control are no-ops.
package net.minecraft.world.entity;

import java.util.Set;
import java.util.function.BiPredicate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    /** Host hook for LivingChangeTargetEvent: returns false when the new target is refused. */
    public static BiPredicate<Mob, LivingEntity> onChangeTarget = (mob, target) -> true;

    private LivingEntity target;
    private boolean persistenceRequired;
    protected final LookControl lookControl = new LookControl(this);
    protected final PathNavigation navigation = new PathNavigation(this);

    public Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createMobAttributes() {
        // Only two attributes are added, whereas Minecraft starts from the living-entity set,
        // which includes armor, movement speed and knockback resistance.
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.FOLLOW_RANGE, 16.0);
    }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity newTarget) {
        if (newTarget != target && !onChangeTarget.test(this, newTarget)) return;
        target = newTarget;
    }
    public LookControl getLookControl() { return lookControl; }
    public PathNavigation getNavigation() { return navigation; }
    /**
     * Always false, whereas Minecraft reports a leash holder.
     */
    public boolean isLeashed() { return false; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }

    public boolean doHurtTarget(Entity victim) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Plain attribute damage, whereas Minecraft adds enchantment bonuses, knockback and fire.
        boolean hit = victim.hurt(level().damageSources().mobAttack(this), damage);
        if (hit) setLastHurtMob(victim);
        return hit;
    }

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    protected void pickUpItem(ItemEntity item) {}

    @Override protected Set<String> savedKeys() { return Set.of("Health", "AbsorptionAmount", "PersistenceRequired"); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
    }
}
