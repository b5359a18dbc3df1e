// Stand-in for net.minecraft.world.level.block.state.BlockState (Minecraft): a block's (single) state and its shape questions.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * There is one state per block, with no properties, and each answer comes from the block's shape
 * kind.
 */
public class BlockState {
    private static final VoxelShape PARTIAL = Shapes.create(new AABB(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375));
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean isAir() { return block.shape() == Block.Shape.AIR; }
    public FluidState getFluidState() { return block.fluid().defaultFluidState(); }
    public boolean isSolid() { return block.shape() == Block.Shape.FULL || block.shape() == Block.Shape.PARTIAL; }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return switch (block.shape()) {
            case FULL -> Shapes.block();
            case PARTIAL -> PARTIAL;
            default -> Shapes.empty();
        };
    }
    /**
     * The outline equals the collision shape here, so a sign has an empty outline, unlike in
     * Minecraft.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos); }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return block.shape() == Block.Shape.FULL; }
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return block.shape() == Block.Shape.FULL; }
    @Override public String toString() { return block.toString(); }
}
