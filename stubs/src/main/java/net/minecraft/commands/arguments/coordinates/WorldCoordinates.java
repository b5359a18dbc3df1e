// Stand-in for net.minecraft.commands.arguments.coordinates.WorldCoordinates (Minecraft): absolute or ~relative world coordinates.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(double x, boolean xRelative, double y, boolean yRelative, double z, boolean zRelative)
        implements Coordinates {

    /** Reads "x y z" where each is an int or ~ / ~offset (block positions). */
    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double[] value = new double[3];
        boolean[] relative = new boolean[3];
        for (int axis = 0; axis < 3; axis++) {
            if (axis > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw reader.error("Incomplete (expected 3 coordinates)");
                }
                reader.skip();
            }
            if (!reader.canRead()) {
                reader.setCursor(start);
                throw reader.error("Incomplete (expected 3 coordinates)");
            }
            if (reader.peek() == '^') throw reader.error("Cannot mix world & local coordinates (everything must either use ^ or not)");
            if (reader.peek() == '~') {
                reader.skip();
                relative[axis] = true;
                value[axis] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            } else {
                value[axis] = reader.readInt();
            }
        }
        return new WorldCoordinates(value[0], relative[0], value[1], relative[1], value[2], relative[2]);
    }

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        return new Vec3(xRelative ? origin.x + x : x, yRelative ? origin.y + y : y, zRelative ? origin.z + z : z);
    }

    @Override
    public boolean isXRelative() { return xRelative; }

    @Override
    public boolean isYRelative() { return yRelative; }

    @Override
    public boolean isZRelative() { return zRelative; }
}
