// Stand-in for net.minecraft.world.entity.ai.control.LookControl (Minecraft): remembers where a mob wants to look; no turning.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob mob;
    private Vec3 wanted;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity entity, float yMax, float xMax) { wanted = entity.getEyePosition(); }
    public void setLookAt(Entity entity) { setLookAt(entity, 10.0F, 10.0F); }
    public void setLookAt(double x, double y, double z) { wanted = new Vec3(x, y, z); }
    /**
     * Stays true once set, whereas in Minecraft the request times out.
     */
    public boolean isLookingAtTarget() { return wanted != null; }
    public Vec3 getWanted() { return wanted; }
}
