// Stand-in for net.minecraft.world.entity.ai.navigation.PathNavigation (Minecraft): remembers a move goal; no pathfinding, the mob does not move.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    private Vec3 goal;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(double x, double y, double z, double speed) {
        goal = new Vec3(x, y, z);
        // Always true, whereas Minecraft returns false when no path is found.
        return true;
    }
    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }
    public void stop() { goal = null; }
    public boolean isDone() { return goal == null; }
    public boolean isInProgress() { return goal != null; }
    public Vec3 getGoal() { return goal; }
}
