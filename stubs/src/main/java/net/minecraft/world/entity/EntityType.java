// Stand-in for net.minecraft.world.entity.EntityType (Minecraft): an entity kind with its factory and size; host-mod ids are made on demand as plain Mobs.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Pigs and zombies are plain Mob instances here, where Minecraft builds them with the Pig and
     * Zombie classes.
     */
    public static final EntityType<Mob> PIG = register("pig", Builder.of(Mob::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<Mob> ZOMBIE = register("zombie", Builder.of(Mob::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", Builder.of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        EntityType<T> type = builder.build(name);
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), type);
        return type;
    }

    /** Factory for BuiltInRegistries.ENTITY_TYPE: a host-mod entity type named by id becomes a plain Mob type. */
    public static EntityType<?> onDemand(ResourceLocation id) {
        return new EntityType<>(Mob::new, MobCategory.MONSTER, 0.6F, 1.95F);
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }
    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl) ? Optional.of(BuiltInRegistries.ENTITY_TYPE.get(rl)) : Optional.empty();
    }

    /**
     * No feature-flag check here; Minecraft returns null when the type is not enabled in the
     * level.
     */
    public T create(Level level) { return factory.create(this, level); }
    public MobCategory getCategory() { return category; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public String getDescriptionId() {
        ResourceLocation id = getKey(this);
        return id == null ? "entity.unknown" : "entity." + id.getNamespace() + "." + id.getPath();
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    @Override public String toString() { return getDescriptionId(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((type, level) -> null, category); }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }
        /**
         * Tracking range, update interval and fire immunity are ignored here; Minecraft's Builder
         * records them on the built type.
         */
        public Builder<T> clientTrackingRange(int range) { return this; }
        public Builder<T> updateInterval(int interval) { return this; }
        public Builder<T> fireImmune() { return this; }

        public EntityType<T> build(String id) { return new EntityType<>(factory, category, width, height); }
    }
}
