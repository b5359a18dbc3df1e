// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft): a server dimension with its data storage, game time and entities saved in its folder; particles are not rebuilt.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Path levelFile;
    /** True while saved entities are being added back (their join is loadedFromDisk). */
    public boolean loadingFromDisk;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        Path dir = server.getWorldPath(LevelResource.ROOT);
        if (!dimension.equals(OVERWORLD)) {
            dir = dir.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        }
        this.dataStorage = new DimensionDataStorage(dir.resolve("data"), server.registryAccess());
        this.levelFile = dir.resolve("level.dat");
        CompoundTag saved = read();
        gameTime = saved.getLong("Time");
        dayTime = saved.getLong("DayTime");
    }

    private CompoundTag read() {
        try {
            return Files.isRegularFile(levelFile) ? NbtIo.readCompressed(levelFile, NbtAccounter.unlimitedHeap()) : new CompoundTag();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load " + levelFile, e);
        }
    }

    /** Adds the saved entities back, as the game does when their chunks load. */
    public void loadEntities() {
        ListTag list = read().getList("Entities", Tag.TAG_COMPOUND);
        loadingFromDisk = true;
        try {
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.getCompound(i);
                EntityType<?> type = EntityType.byString(tag.getString("id")).orElse(null);
                Entity entity = type == null ? null : type.create(this);
                if (entity != null) {
                    entity.load(tag);
                    addFreshEntity(entity);
                }
            }
        } finally {
            loadingFromDisk = false;
        }
    }

    /** Saves the data storage, the game time and the entities (players aside). */
    public void save() {
        dataStorage.save();
        CompoundTag root = new CompoundTag();
        root.putLong("Time", gameTime);
        root.putLong("DayTime", dayTime);
        ListTag list = new ListTag();
        for (Entity e : entityList()) {
            ResourceLocation id = EntityType.getKey(e.getType());
            if (e instanceof Player || id == null) continue;
            CompoundTag tag = e.saveWithoutId(new CompoundTag());
            tag.putString("id", id.toString());
            list.add(tag);
        }
        root.put("Entities", list);
        try {
            Files.createDirectories(levelFile.getParent());
            NbtIo.writeCompressed(root, levelFile);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + levelFile, e);
        }
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    /**
     * Always 0, unlike Minecraft, which returns the world's seed.
     */
    public long getSeed() { return 0L; }

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
    public Entity getEntity(UUID id) { return getEntityByUuid(id); }
    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entityList()); }
    /**
     * Always true, unlike Minecraft, which checks whether that chunk's entities are loaded.
     */
    public boolean areEntitiesLoaded(long chunkPos) { return true; }
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // Nothing is sent and 0 is returned, unlike Minecraft, which sends the particles to each
        // player in range and returns how many received them.
        return 0;
    }
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Always false, unlike Minecraft, which sends to this player when it is close enough and
        // then returns true.
        return false;
    }

    /** One tick: game and day time advance, then every listed entity ticks. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : new ArrayList<>(entityList())) if (!e.isRemoved()) e.tick();
    }
}
