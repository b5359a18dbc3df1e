// Stand-in for net.minecraft.world.level.block.Block (Minecraft): a block kind with a single state; host-mod ids are made on demand.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

public class Block implements ItemLike {
    /** Shape kinds: AIR (no block), FULL (solid cube), PARTIAL (collides, not a full cube), PASSABLE (no collision). */
    public enum Shape { AIR, FULL, PARTIAL, PASSABLE }

    private final Shape shape;
    private final Fluid fluid;
    private final BlockState defaultState;

    public Block(Shape shape, Fluid fluid) {
        this.shape = shape;
        this.fluid = fluid;
        this.defaultState = new BlockState(this);
    }
    public Block(Shape shape) { this(shape, Fluids.EMPTY); }
    public Block() { this(Shape.FULL); }

    /** Factory for BuiltInRegistries.BLOCK: a host-mod block named by id becomes a plain full block. */
    public static Block onDemand(ResourceLocation id) { return new Block(); }

    public BlockState defaultBlockState() { return defaultState; }
    public Shape shape() { return shape; }
    public Fluid fluid() { return fluid; }
    /** A player's use of the block with an empty hand; a plain block does nothing. */
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    @Override public Item asItem() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id != null && BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : Items.AIR;
    }
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unknown" : "block." + id.getNamespace() + "." + id.getPath();
    }
    public Component getName() { return Component.translatable(getDescriptionId()); }
    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? "?" : id) + "}";
    }
}
