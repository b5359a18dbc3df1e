// Stand-in for net.minecraft.core.Position (Minecraft): anything with double x, y, z (Vec3).
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
