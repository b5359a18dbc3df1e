// Stand-in for net.minecraft.world.level.Level (Minecraft): a dimension holding a block map (flat stone below y=64, air above) and an entity list.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Set blocks are kept in a map over the flat default terrain, and entities in a UUID-keyed map in
 * join order. Entities join through addFreshEntity and leave through removeEntityFromList, and
 * each of these fires a host hook.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    /** Ground level of the flat stand-in world: blocks below it are stone unless set. */
    public static final int GROUND_Y = 64;

    /** Host hook: called by addFreshEntity before the entity is listed (discard it inside to refuse it). */
    public static BiConsumer<Entity, Level> onJoin = (entity, level) -> {};
    /** Host hook: called when a listed entity is removed from its level. */
    public static BiConsumer<Entity, Level> onLeave = (entity, level) -> {};

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private int highestSetY = Integer.MIN_VALUE;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    private BlockPos sharedSpawn = new BlockPos(0, GROUND_Y, 0);
    protected long gameTime;
    protected long dayTime;
    private boolean raining;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", path));
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return clientSide; }
    /**
     * This always returns null here, even on a server-side level, unlike Minecraft's server
     * levels.
     */
    public MinecraftServer getServer() { return null; }
    public RegistryAccess registryAccess() { return RegistryAccess.standIn(); }
    public DamageSources damageSources() { return damageSources; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public BlockPos getSharedSpawnPos() { return sharedSpawn; }
    public void setDefaultSpawnPos(BlockPos pos, float angle) { sharedSpawn = pos; }
    public long getGameTime() { return gameTime; }
    public void setGameTime(long time) { gameTime = time; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }
    public boolean isRaining() { return raining; }
    public void setRaining(boolean raining) { this.raining = raining; }
    /**
     * This is always false here, whatever the rain state.
     */
    public boolean isThundering() { return false; }
    /**
     * Unlike Minecraft, which reads the sky darkening, day here is the first half of each
     * 24000-tick cycle. A dayTime of 30000 gives 6000, which is day, and any negative dayTime also
     * counts as day.
     */
    public boolean isDay() { return dayTime % 24000 < 12000; }

    // Blocks
    public int getMinBuildHeight() { return -64; }
    /**
     * The build range is a fixed -64 to 320 in every dimension, unlike Minecraft's Nether and End.
     */
    public int getMaxBuildHeight() { return 320; }
    public int getSeaLevel() { return GROUND_Y - 1; }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }
    public boolean hasChunkAt(BlockPos pos) { return true; }
    public boolean isLoaded(BlockPos pos) { return true; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState set = blocks.get(pos);
        if (set != null) return set;
        int y = pos.getY();
        return y < GROUND_Y && y >= getMinBuildHeight() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }
    /**
     * The flags are ignored, and no neighbour or client updates happen here.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        blocks.put(new BlockPos(pos.getX(), pos.getY(), pos.getZ()), state);
        highestSetY = Math.max(highestSetY, pos.getY());
        return true;
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    public boolean removeBlock(BlockPos pos, boolean moved) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    /** The y above the highest non-air block of the column (the min build height if the column is all air). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored, unlike Minecraft, and any non-air block counts. Fire set
        // at y 70 gives 71, where MOTION_BLOCKING in Minecraft gives 64, and an untouched column
        // gives 64.
        int top = Math.max(GROUND_Y - 1, Math.min(highestSetY, getMaxBuildHeight() - 1));
        for (int y = top; y >= getMinBuildHeight(); y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y + 1;
        }
        return getMinBuildHeight();
    }
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }

    public boolean containsAnyLiquid(AABB box) {
        for (BlockPos pos : blocksIn(box)) if (!getBlockState(pos).getFluidState().isEmpty()) return true;
        return false;
    }
    public boolean noCollision(Entity entity) { return noCollision(entity.getBoundingBox()); }
    /**
     * Only block shapes are checked here, not entities or the world border as in Minecraft.
     */
    public boolean noCollision(AABB box) {
        for (BlockPos pos : blocksIn(box)) {
            var shape = getBlockState(pos).getCollisionShape(this, pos);
            if (!shape.isEmpty() && shape.bounds().move(pos.getX(), pos.getY(), pos.getZ()).intersects(box)) return false;
        }
        return true;
    }
    private static List<BlockPos> blocksIn(AABB box) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) out.add(new BlockPos(x, y, z));
        return out;
    }

    // Sound and particles: not rebuilt
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    // Entities
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        onJoin.accept(entity, this);
        if (entity.isRemoved()) return false;
        entities.put(entity.getUUID(), entity);
        entity.setAddedToLevel(true);
        return true;
    }
    /** Takes a listed entity out of this level and calls the leave hook (used by Entity.remove and level changes). */
    public void removeEntityFromList(Entity entity) {
        if (entities.remove(entity.getUUID(), entity)) {
            entity.setAddedToLevel(false);
            onLeave.accept(entity, this);
        }
    }
    protected Collection<Entity> entityList() { return entities.values(); }
    public Entity getEntity(int id) {
        for (Entity e : entities.values()) if (e.getId() == id) return e;
        return null;
    }
    public Entity getEntityByUuid(UUID id) { return entities.get(id); }
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }
    public Player getPlayerByUUID(UUID id) { return entities.get(id) instanceof Player p ? p : null; }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities.values())) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
}
