// Stand-in for net.minecraft.client.gui.narration.NarratableEntry (Minecraft): marks an element the narrator could read; no narration here.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
