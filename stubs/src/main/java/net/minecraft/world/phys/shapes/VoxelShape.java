// Stand-in for net.minecraft.world.phys.shapes.VoxelShape (Minecraft): a block's shape, here empty or a box.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public abstract class VoxelShape {
    public abstract boolean isEmpty();
    public abstract AABB bounds();
}
