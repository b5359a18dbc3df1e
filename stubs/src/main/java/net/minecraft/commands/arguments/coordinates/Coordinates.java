// Stand-in for net.minecraft.commands.arguments.coordinates.Coordinates (Minecraft): parsed x y z, possibly relative to the source.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public interface Coordinates {
    Vec3 getPosition(CommandSourceStack source);

    boolean isXRelative();

    boolean isYRelative();

    boolean isZRelative();

    default BlockPos getBlockPos(CommandSourceStack source) { return BlockPos.containing(getPosition(source)); }
}
