// Stand-in for net.minecraft.core.registries.BuiltInRegistries (Minecraft): the static registries; host-mod ids are made on demand.
package net.minecraft.core.registries;

import java.util.List;
import java.util.function.Function;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Holds six static registries, where Minecraft has many more. Each registry gets a hook that loads
 * and initializes its constants class so those entries register, and an absent class is ignored.
 */
public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK = make(Registries.BLOCK, "air", Block::onDemand,
            "net.minecraft.world.level.block.Blocks");
    public static final DefaultedRegistry<Item> ITEM = make(Registries.ITEM, "air", Item::onDemand,
            "net.minecraft.world.item.Items");
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE, "pig",
            EntityType::onDemand, "net.minecraft.world.entity.EntityType");
    public static final Registry<MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT, null, null,
            "net.minecraft.world.effect.MobEffects");
    public static final Registry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT, null, null,
            "net.minecraft.sounds.SoundEvents");
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE, null, null,
            "net.minecraft.core.particles.ParticleTypes");

    private BuiltInRegistries() {}

    public static List<Registry<?>> all() { return List.of(BLOCK, ITEM, ENTITY_TYPE, MOB_EFFECT, SOUND_EVENT, PARTICLE_TYPE); }

    private static <T> MappedRegistry<T> make(ResourceKey<? extends Registry<T>> key, String defaultId,
            Function<ResourceLocation, T> onDemand, String constantsClass) {
        ResourceLocation defaultKey = defaultId == null ? null : ResourceLocation.withDefaultNamespace(defaultId);
        return new MappedRegistry<>(key, defaultKey, onDemand).withBootstrap(() -> {
            try {
                Class.forName(constantsClass, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException absent) {
                // no vanilla constants for this registry
            }
        });
    }
}
