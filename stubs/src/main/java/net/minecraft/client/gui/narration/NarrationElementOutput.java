// Stand-in for net.minecraft.client.gui.narration.NarrationElementOutput (Minecraft): where a widget's narration goes; no narration here.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
