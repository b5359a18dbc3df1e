/*
 * Decides whether a challenge area is usable in a level right now: same dimension, on the server
 * thread, inside build height and world border, with every chunk loaded.
 */
package com.sx.sporeaimod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.border.WorldBorder;

public final class ChallengeAreaRuntime {
  private ChallengeAreaRuntime(){}
  /**
   * allChunksLoaded supplies chunk coordinates, which are scaled by 16 to a block position at
   * area.y before the level is asked.
   */
  public static boolean isLoaded(ServerLevel level,ChallengeArea area){if(level==null||area==null||!level.getServer().isSameThread()||!level.dimension().location().toString().equals(area.dimension())||area.y()-area.radius()<level.getMinBuildHeight()||area.y()+area.radius()>=level.getMaxBuildHeight())return false;WorldBorder border=level.getWorldBorder();if(!border.isWithinBounds(new BlockPos(area.x()-area.radius(),area.y(),area.z()-area.radius()))||!border.isWithinBounds(new BlockPos(area.x()+area.radius(),area.y(),area.z()+area.radius())))return false;return area.allChunksLoaded((dimension,x,z)->level.hasChunkAt(new BlockPos(x*16,area.y(),z*16)));}
}
