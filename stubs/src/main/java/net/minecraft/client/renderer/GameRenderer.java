// Stand-in for net.minecraft.client.renderer.GameRenderer (Minecraft): draws nothing; an item activation (the totem animation) goes to a sink the host sets.
package net.minecraft.client.renderer;

import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;

public class GameRenderer {
    /** Set by the host: receives each item whose activation animation is played. */
    public Consumer<ItemStack> itemActivationSink = stack -> { };

    public void displayItemActivation(ItemStack stack) {
        itemActivationSink.accept(stack);
    }
}
