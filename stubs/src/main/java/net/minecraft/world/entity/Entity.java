// Stand-in for net.minecraft.world.entity.Entity (Minecraft): a plain object with id, type, position, rotation, tags and data in a level.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Set<String> SAVED_KEYS = Set.of("UUID", "PosX", "PosY", "PosZ", "Yaw", "Pitch", "Tags", "NeoForgeData", "CustomName");

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean shiftKeyDown, sprinting;
    public boolean hasImpulse;
    public int tickCount;
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData = new CompoundTag();
    private CompoundTag extraData = new CompoundTag();
    private RemovalReason removalReason;
    private boolean addedToLevel;
    private String customName;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() { return id; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }

    // Position and rotation
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); this.yRot = yRot; this.xRot = xRot; }
    public void moveTo(double x, double y, double z) { setPos(x, y, z); }
    public void moveTo(Vec3 v) { setPos(v); }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    /**
     * Moves this same object even when the level changes and leaves pitch unclamped. Minecraft
     * clamps pitch to -90..90 and, across levels, replaces the entity with a new copy.
     */
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        double nx = relative.contains(RelativeMovement.X) ? this.x + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? this.y + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? this.z + z : z;
        float ny2 = relative.contains(RelativeMovement.Y_ROT) ? this.yRot + yRot : yRot;
        float nx2 = relative.contains(RelativeMovement.X_ROT) ? this.xRot + xRot : xRot;
        changeLevel(target);
        moveTo(nx, ny, nz, ny2, nx2);
        return true;
    }
    /** Moves this entity into another level's entity list (leave then join hooks), keeping its position. */
    protected void changeLevel(Level target) {
        if (target == null || target == level) return;
        if (level != null && addedToLevel) level.removeEntityFromList(this);
        level = target;
        if (!isRemoved()) target.addFreshEntity(this);
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    // Size
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    public float distanceTo(Entity o) { return (float) Math.sqrt(distanceToSqr(o)); }
    public double distanceToSqr(Entity o) { return distanceToSqr(o.x, o.y, o.z); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    // State
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean v) { sprinting = v; }
    /**
     * Checks the fluid type at the block position against Fluids.WATER. Minecraft instead reads a
     * flag it refreshes each tick from water touching the bounding box.
     */
    public boolean isInWater() { return level != null && level.getFluidState(blockPosition()).getType() == Fluids.WATER; }
    /**
     * Riding is not modelled here: these always report no passenger and no vehicle, whereas
     * Minecraft tracks both.
     */
    public boolean isPassenger() { return false; }
    public boolean isVehicle() { return false; }
    public boolean hasPassenger(Entity e) { return false; }
    public Entity getVehicle() { return null; }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isSpectator() { return false; }
    public boolean hurt(DamageSource source, float amount) { return false; }
    public void kill() { remove(RemovalReason.KILLED); }
    /**
     * Only bumps tickCount here. In Minecraft the level increments tickCount before calling tick,
     * and Entity.tick runs the base per-tick work.
     */
    public void tick() { tickCount++; }

    // Names
    public Component getName() { return customName != null ? Component.literal(customName) : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    /**
     * Returns the bare name; Minecraft's getDisplayName adds team formatting and a hover event
     * showing the entity.
     */
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName == null ? null : Component.literal(customName); }
    /**
     * Keeps only the plain text, so any styling is lost; Minecraft stores the whole Component.
     */
    public void setCustomName(Component name) { customName = name == null ? null : name.getString(); }
    public boolean hasCustomName() { return customName != null; }
    public void sendSystemMessage(Component message) {}

    // Tags and data
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public CompoundTag getPersistentData() { return persistentData; }
    public boolean isAddedToLevel() { return addedToLevel; }
    public void setAddedToLevel(boolean added) { addedToLevel = added; }

    // Removal
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void setRemoved(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public void remove(RemovalReason reason) {
        setRemoved(reason);
        if (level != null && addedToLevel) level.removeEntityFromList(this);
    }
    public void discard() { remove(RemovalReason.DISCARDED); }

    // Saving
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.merge(extraData);
        tag.putUUID("UUID", uuid);
        // Writes position and rotation as separate PosX/PosY/PosZ/Yaw/Pitch doubles. Minecraft
        // writes Pos and Rotation lists, plus Motion, OnGround and other fields that are not saved
        // here.
        tag.putDouble("PosX", x);
        tag.putDouble("PosY", y);
        tag.putDouble("PosZ", z);
        tag.putDouble("Yaw", yRot);
        tag.putDouble("Pitch", xRot);
        ListTag list = new ListTag();
        for (String t : tags) list.add(StringTag.valueOf(t));
        tag.put("Tags", list);
        tag.put("NeoForgeData", persistentData.copy());
        // Stores the plain name text, where Minecraft stores the name as component JSON.
        if (customName != null) tag.putString("CustomName", customName);
        addAdditionalSaveData(tag);
        return tag;
    }
    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("PosX")) setPos(tag.getDouble("PosX"), tag.getDouble("PosY"), tag.getDouble("PosZ"));
        if (tag.contains("Yaw")) { yRot = (float) tag.getDouble("Yaw"); xRot = (float) tag.getDouble("Pitch"); }
        if (tag.contains("Tags", Tag.TAG_LIST)) {
            tags.clear();
            ListTag list = tag.getList("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) persistentData = tag.getCompound("NeoForgeData").copy();
        customName = tag.contains("CustomName") ? tag.getString("CustomName") : null;
        readAdditionalSaveData(tag);
        // Keeps every key not read here and merges it back in on the next save; Minecraft's Entity
        // drops keys it does not read.
        CompoundTag extra = new CompoundTag();
        for (String key : tag.getAllKeys()) {
            if (!SAVED_KEYS.contains(key) && !savedKeys().contains(key)) extra.put(key, tag.get(key).copy());
        }
        extraData = extra;
    }
    /** Keys this class writes itself in addAdditionalSaveData (others are kept as they were loaded). */
    protected Set<String> savedKeys() { return Set.of(); }
    protected void addAdditionalSaveData(CompoundTag tag) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}

    /**
     * Prints unrounded coordinates and no level; Minecraft formats them to two decimals and
     * includes the level.
     */
    @Override public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
