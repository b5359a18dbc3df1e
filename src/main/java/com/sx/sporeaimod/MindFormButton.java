/*
 * A form button that runs an action; an accent button is drawn in the highlight colour.
 */
package com.sx.sporeaimod;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Runs the action it was given on each press and draws itself as a flat filled box with its label
 * centred; the fill shows whether it is disabled, an accent, or hovered.
 */
public class MindFormButton extends AbstractButton {
    private final Runnable action;
    private final boolean accent;

    public MindFormButton(int x, int y, int width, int height, Component message, Runnable action, boolean accent) {
        super(x, y, width, height, message);
        this.action = action;
        this.accent = accent;
    }

    @Override
    public void onPress() {
        action.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Checks run in order: disabled wins over accent, and accent wins over hover, so an accent
        // button keeps its colour under the mouse.
        int fill = !active ? 0xFF3A3A36 : accent ? 0xFF9E5544 : isHovered() ? 0xFF55603F : 0xFF343B2C;
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), fill);
        var font = net.minecraft.client.Minecraft.getInstance().font;
        // Integer centring: on a 26-high button with a 9-pixel line, the text starts (26 - 9) / 2
        // = 8 pixels down.
        graphics.drawCenteredString(font, getMessage(), getX() + getWidth() / 2,
                getY() + (getHeight() - font.lineHeight) / 2, active ? 0xFFE8DCC2 : 0xFF8A8A80);
    }
}
