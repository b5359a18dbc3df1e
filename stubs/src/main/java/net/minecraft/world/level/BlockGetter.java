// Stand-in for net.minecraft.world.level.BlockGetter (Minecraft): reads blocks and fluids, and ray traces through them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Walks the segment in small steps; the first block whose shape (or fluid, if asked) stops the ray is the hit. */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo(), delta = to.subtract(from);
        // Unlike Minecraft's exact traversal, the hit point is the first 0.05-step sample inside
        // the cell rather than the face crossing, and modes other than COLLIDER treat any non-air,
        // non-fluid block as a full cell.
        int steps = Math.max(1, (int) Math.ceil(delta.length() / 0.05));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(p.x, p.y, p.z);
            if (pos.equals(last)) continue;
            BlockState state = getBlockState(pos);
            boolean blocks = ctx.blockMode() == ClipContext.Block.COLLIDER
                    ? !state.getCollisionShape(this, pos).isEmpty() : !state.isAir() && state.getFluidState().isEmpty();
            boolean fluid = ctx.fluidMode() != ClipContext.Fluid.NONE && !state.getFluidState().isEmpty();
            if (blocks || fluid) return new BlockHitResult(p, face(last, pos), pos, i == 0);
            last = pos;
        }
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z));
    }

    private static Direction face(BlockPos from, BlockPos to) {
        if (from == null) return Direction.UP;
        if (to.getY() != from.getY()) return to.getY() > from.getY() ? Direction.DOWN : Direction.UP;
        if (to.getX() != from.getX()) return to.getX() > from.getX() ? Direction.WEST : Direction.EAST;
        return to.getZ() > from.getZ() ? Direction.NORTH : Direction.SOUTH;
    }
}
