// Stand-in for net.minecraft.client.gui.LayeredDraw (Minecraft): the HUD's layers, each drawn over the game every frame.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker deltaTracker);
    }
}
