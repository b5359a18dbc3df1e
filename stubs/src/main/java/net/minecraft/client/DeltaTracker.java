// Stand-in for net.minecraft.client.DeltaTracker (Minecraft): the partial tick a frame is drawn at.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = ignored -> 0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
