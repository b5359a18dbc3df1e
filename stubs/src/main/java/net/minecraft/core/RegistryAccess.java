// Stand-in for net.minecraft.core.RegistryAccess (Minecraft): the registries of a level, by registry key.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key);

    /** Stand-in: the shared access every level hands out (built-in registries plus empty data registries). */
    static RegistryAccess standIn() { return MapBacked.SHARED; }

    /** Map of registry key -> registry; a key not put yet gets an empty registry (e.g. enchantments, dimensions). */
    final class MapBacked implements RegistryAccess {
        static final MapBacked SHARED = new MapBacked();
        private final Map<ResourceKey<?>, Registry<?>> registries = new ConcurrentHashMap<>();

        public MapBacked() {
            for (Registry<?> registry : BuiltInRegistries.all()) registries.put(registry.key(), registry);
        }

        public <E> void put(ResourceKey<? extends Registry<E>> key, Registry<E> registry) { registries.put(key, registry); }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
            return (Registry<E>) registries.computeIfAbsent(key, k -> new MappedRegistry((ResourceKey) k));
        }
    }
}
