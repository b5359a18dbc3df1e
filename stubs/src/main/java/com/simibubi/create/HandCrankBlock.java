// Stand-in for Create's hand crank block (create:hand_crank): each use turns it, backwards when the player sneaks; each turn is kept and printed.
package com.simibubi.create;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class HandCrankBlock extends Block {
    /** Each turn as "X Y Z forward" or "X Y Z backward", oldest first. */
    public final List<String> turns = new CopyOnWriteArrayList<>();

    public HandCrankBlock() {
        super(Shape.PARTIAL);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        String at = pos.getX() + " " + pos.getY() + " " + pos.getZ();
        String direction = player.isShiftKeyDown() ? "backward" : "forward";
        turns.add(at + " " + direction);
        System.out.println("[create] hand_crank at " + at + " turned " + direction);
        return InteractionResult.SUCCESS;
    }
}
