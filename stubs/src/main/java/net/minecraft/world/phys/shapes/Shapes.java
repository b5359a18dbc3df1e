// Stand-in for net.minecraft.world.phys.shapes.Shapes (Minecraft): the empty and full-block shapes.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = box(null);
    private static final VoxelShape BLOCK = box(new AABB(0, 0, 0, 1, 1, 1));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    /**
     * A box with a near-zero side stays non-empty here; Minecraft gives the empty shape for it.
     */
    public static VoxelShape create(AABB box) { return box(box); }

    private static VoxelShape box(AABB b) {
        return new VoxelShape() {
            @Override public boolean isEmpty() { return b == null; }
            @Override public AABB bounds() {
                if (b == null) throw new UnsupportedOperationException("No bounds for empty shape");
                return b;
            }
        };
    }
}
