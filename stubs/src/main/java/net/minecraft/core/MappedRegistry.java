// Stand-in for net.minecraft.core.MappedRegistry (Minecraft): a map-backed registry; may make host-mod entries on demand and default misses.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Function<ResourceLocation, T> onDemand;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final AtomicReference<Runnable> bootstrap = new AtomicReference<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null, null); }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Function<ResourceLocation, T> onDemand) {
        this(key, null, onDemand);
    }

    /** defaultKey: the entry get(id)/getKey(value) answer with on a miss (null: none). onDemand: makes host-mod ids. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey, Function<ResourceLocation, T> onDemand) {
        this.key = key;
        this.defaultKey = defaultKey;
        this.onDemand = onDemand;
    }

    /** Runs once before the first lookup (loads the classes whose constants register here). */
    public MappedRegistry<T> withBootstrap(Runnable task) {
        bootstrap.set(task);
        return this;
    }

    private void bootstrap() {
        Runnable task = bootstrap.getAndSet(null);
        if (task != null) task.run();
    }

    private boolean makesOnDemand(ResourceLocation id) {
        return onDemand != null && !id.getNamespace().equals("minecraft") && !id.getNamespace().equals("spore_ai");
    }

    private synchronized Holder.Reference<T> find(ResourceLocation id) {
        Holder.Reference<T> ref = byId.get(id);
        if (ref != null || id == null || !makesOnDemand(id)) return ref;
        // Builds and registers an unknown id outside the minecraft and spore_ai namespaces on
        // first lookup; Minecraft's registries never add entries during a lookup.
        T made = onDemand.apply(id);
        ref = byId.get(id);
        if (ref == null && made != null) {
            register(id, made);
            ref = byId.get(id);
        }
        return ref;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public ResourceLocation getDefaultKey() { return defaultKey; }

    @Override
    public T get(ResourceLocation id) {
        bootstrap();
        Holder.Reference<T> ref = find(id);
        if (ref != null) return ref.value();
        synchronized (this) {
            Holder.Reference<T> fallback = defaultKey == null ? null : byId.get(defaultKey);
            return fallback == null ? null : fallback.value();
        }
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        bootstrap();
        ResourceLocation id = value == null ? null : byValue.get(value);
        return id != null ? id : defaultKey;
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        bootstrap();
        return find(id) != null;
    }

    @Override
    public synchronized Set<ResourceLocation> keySet() {
        bootstrap();
        return new LinkedHashSet<>(byId.keySet());
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        bootstrap();
        return Optional.ofNullable(find(id));
    }

    @Override
    public synchronized T register(ResourceLocation id, T value) {
        // Silently replaces an existing id and never freezes; Minecraft's MappedRegistry refuses a
        // duplicate id and any registration after freezing.
        Holder.Reference<T> old = byId.put(id, new Holder.Reference<>(ResourceKey.create(key, id), value));
        if (old != null && old.value() != value) byValue.remove(old.value());
        byValue.put(value, id);
        return value;
    }

    public synchronized int size() { return byId.size(); }

    @Override
    public Iterator<T> iterator() {
        bootstrap();
        synchronized (this) {
            java.util.List<T> values = new ArrayList<>();
            for (Holder.Reference<T> ref : byId.values()) values.add(ref.value());
            return values.iterator();
        }
    }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
