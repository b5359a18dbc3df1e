// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft): a server dimension with its data storage; particles are not rebuilt.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        Path dir = server.getWorldPath(LevelResource.ROOT);
        if (!dimension.equals(OVERWORLD)) {
            dir = dir.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        }
        this.dataStorage = new DimensionDataStorage(dir.resolve("data"), server.registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public long getSeed() { return 0L; }

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
    public Entity getEntity(UUID id) { return getEntityByUuid(id); }
    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entityList()); }
    public boolean areEntitiesLoaded(long chunkPos) { return true; }
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return 0;
    }
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return false;
    }

    /** One tick: game and day time advance, then every listed entity ticks. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : new ArrayList<>(entityList())) if (!e.isRemoved()) e.tick();
    }
}
