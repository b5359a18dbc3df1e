// Stand-in for net.minecraft.world.level.storage.DimensionDataStorage (Minecraft): loads and saves SavedData as <dir>/<name>.dat (compressed NBT).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private Path file(String name) { return dataFolder.resolve(name + ".dat"); }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && Files.isRegularFile(file(name))) {
            try {
                CompoundTag root = NbtIo.readCompressed(file(name), NbtAccounter.unlimitedHeap());
                // No data fixer runs on the tag read here, unlike Minecraft, which upgrades older
                // data before deserializing it.
                data = factory.deserializer().apply(root.getCompound("data"), registries);
                cache.put(name, data);
            } catch (IOException e) {
                // Minecraft logs a load failure and yields no data; this stub throws instead.
                throw new UncheckedIOException("Could not load saved data " + name, e);
            }
        }
        return (T) data;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
        data.setDirty();
    }

    /** Writes every dirty entry to disk. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            SavedData data = e.getValue();
            if (!data.isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            // A fixed DataVersion, where Minecraft writes the running game's version.
            root.putInt("DataVersion", 3955);
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(root, file(e.getKey()));
            } catch (IOException ex) {
                throw new UncheckedIOException("Could not save saved data " + e.getKey(), ex);
            }
            data.setDirty(false);
        }
    }
}
