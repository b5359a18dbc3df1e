// Stand-in for net.minecraft.world.entity.LivingEntity (Minecraft): an entity with health, attributes (from its type's registered supplier), effects and hand items.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /** Host hook for LivingIncomingDamageEvent: returns the damage to apply; a negative value cancels the hit. */
    public static DamageHook onIncomingDamage = (entity, source, amount) -> amount;
    /** Host hook for LivingDeathEvent: returns false when the death is cancelled. */
    public static BiPredicate<LivingEntity, DamageSource> onDeath = (entity, source) -> true;
    /** Set by the host: false refuses an effect before it is added (for MobEffectEvent.Applicable). */
    public static BiPredicate<LivingEntity, MobEffectInstance> onEffectApplicable = (entity, effect) -> true;

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<InteractionHand, ItemStack> handItems = new EnumMap<>(InteractionHand.class);
    private float health;
    private float absorption;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private LivingEntity lastHurtMob;
    public int hurtTime;
    public int deathTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    // Attributes
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // Any attribute is made on first use from the type's base value or its default, whereas
        // Minecraft returns null when the type's supplier lacks it.
        return attributes.computeIfAbsent(attribute, each -> {
            AttributeInstance instance = new AttributeInstance(each);
            AttributeSupplier supplier = DefaultAttributes.getSupplier(getType());
            if (supplier != null) instance.setBaseValue(supplier.getBaseValue(each));
            return instance;
        });
    }
    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return getAttribute(attribute).getBaseValue(); }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }

    // Health
    public float getHealth() { return health; }
    public void setHealth(float value) { health = Math.max(0.0F, Math.min(value, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (health > 0) setHealth(health + amount); }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float amount) { absorption = Math.max(0.0F, amount); }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying() || level() == null || level().isClientSide()) return false;
        amount = onIncomingDamage.apply(this, source, amount);
        if (amount < 0) return false;
        // Damage goes to absorption, then health, with no armor, enchantment or effect reduction
        // and no invulnerability ticks between hits, unlike Minecraft.
        float absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        setHealth(health - (amount - absorbed));
        hurtTime = 10;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            attacker.lastHurtMob = this;
        }
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (dead || isRemoved()) return;
        if (!onDeath.test(this, source)) return;
        dead = true;
        if (level() instanceof ServerLevel serverLevel) dropAllDeathLoot(serverLevel, source);
        // The entity leaves at once, whereas in Minecraft it stays while deathTime counts up, and
        // nothing here advances deathTime.
        onDied();
    }
    /** What happens after a death goes through: most entities leave the level; players stay until respawned. */
    protected void onDied() { remove(RemovalReason.KILLED); }
    /** Brings a dead entity back at full health (the host's respawn). */
    public void revive() {
        dead = false;
        deathTime = 0;
        effects.clear();
        health = getMaxHealth();
    }
    /**
     * Drops nothing, whereas Minecraft drops the loot table, equipment and experience.
     */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {}
    @Override public void kill() { hurt(level().damageSources().genericKill(), Float.MAX_VALUE); }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public void setLastHurtMob(Entity mob) { lastHurtMob = mob instanceof LivingEntity living ? living : null; }

    // Effects
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!onEffectApplicable.test(this, effect)) return false;
        MobEffectInstance old = effects.get(effect.getEffect());
        // A weaker amplifier is refused and an equal or stronger one replaces the old instance
        // whole, whereas Minecraft merges the two through MobEffectInstance.update and keeps the
        // longer durations.
        if (old != null && old.getAmplifier() > effect.getAmplifier()) return false;
        effects.put(effect.getEffect(), effect);
        return true;
    }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return effects; }
    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }
    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    // Hands
    public ItemStack getItemInHand(InteractionHand hand) { return handItems.getOrDefault(hand, ItemStack.EMPTY); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { handItems.put(hand, stack == null ? ItemStack.EMPTY : stack); }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }
    public void swing(InteractionHand hand) { swing(hand, false); }
    /**
     * Does nothing, whereas Minecraft animates the swing for watching players.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {}

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        effects.values().removeIf(e -> !e.tick());
    }

    @Override protected Set<String> savedKeys() { return Set.of("Health", "AbsorptionAmount"); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        // Written as double tags, whereas Minecraft writes floats.
        tag.putDouble("Health", health);
        tag.putDouble("AbsorptionAmount", absorption);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) health = (float) tag.getDouble("Health");
        if (tag.contains("AbsorptionAmount")) absorption = (float) tag.getDouble("AbsorptionAmount");
    }

    @FunctionalInterface
    public interface DamageHook {
        float apply(LivingEntity entity, DamageSource source, float amount);
    }
}
