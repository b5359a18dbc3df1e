// Stand-in for net.minecraft.world.entity.RelativeMovement (Minecraft): which teleport coordinates are relative.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

public enum RelativeMovement {
    X, Y, Z, Y_ROT, X_ROT;

    public static final Set<RelativeMovement> ALL = EnumSet.allOf(RelativeMovement.class);
}
