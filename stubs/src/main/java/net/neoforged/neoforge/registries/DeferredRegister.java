// Stand-in for net.neoforged.neoforge.registries.DeferredRegister (NeoForge): collects a mod's entries and registers them on RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final Registry<T> registry;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(Registry<T> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(namespace, name));
        entries.put(holder, factory);
        return holder;
    }

    public void register(IEventBus modBus) {
        // This stub fills every entry on each RegisterEvent and never checks which registry the
        // event is for, unlike NeoForge, whose RegisterEvent fires once per registry.
        modBus.addListener(RegisterEvent.class, event -> entries.forEach(this::fill));
    }

    @SuppressWarnings("unchecked")
    private <I extends T> void fill(DeferredHolder<T, I> holder, Supplier<? extends T> factory) {
        holder.value = (I) registry.register(holder.getId(), factory.get());
    }
}
