// Stand-in for net.minecraft.world.level.LevelAccessor (Minecraft): a level as seen by block events.
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
    boolean isClientSide();
}
