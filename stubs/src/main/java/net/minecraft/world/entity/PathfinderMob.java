// Stand-in for net.minecraft.world.entity.PathfinderMob (Minecraft): a Mob that would path-find (no AI here).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class PathfinderMob extends Mob {
    public PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
}
