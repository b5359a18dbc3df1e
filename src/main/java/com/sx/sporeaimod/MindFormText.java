/*
 * Text drawing for forms: wrapped text clipped to a box, and stacked panels of such text.
 */
package com.sx.sporeaimod;

import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class MindFormText {
    private MindFormText() {
    }

    /** One paragraph of a panel. */
    public record Block(Component text, int color) {
    }

    /**
     * Wraps text into the box and draws the lines that fit. When lines were cut off and the mouse
     * (not -1, -1) is over the box, the whole text is shown as a tooltip.
     */
    public static void wrapped(GuiGraphics graphics, Font font, Component text, int x, int y, int width, int height,
            int color, boolean centered, int mouseX, int mouseY) {
        List<FormattedCharSequence> lines = font.split(text, width);
        int fitting = Math.max(0, Math.min(lines.size(), height / font.lineHeight));
        for (int i = 0; i < fitting; i++) {
            FormattedCharSequence line = lines.get(i);
            int lineX = centered ? x + (width - font.width(line)) / 2 : x;
            graphics.drawString(font, line, lineX, y + i * font.lineHeight, color, false);
        }
        boolean hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        if (fitting < lines.size() && hovered) {
            graphics.renderTooltip(font, font.split(text, 240), mouseX, mouseY);
        }
    }

    /**
     * Stacks the blocks one under another with a gap, shifted up by scroll and clipped to the box.
     * Returns the full content height, for the caller's scroll limit.
     */
    public static int panel(GuiGraphics graphics, Font font, List<Block> blocks, int x, int y, int width, int height,
            int scroll) {
        graphics.enableScissor(x, y, x + width, y + height);
        int offset = 0;
        for (Block block : blocks) {
            for (FormattedCharSequence line : font.split(block.text(), width)) {
                graphics.drawString(font, line, x, y + offset - scroll, block.color(), false);
                offset += font.lineHeight;
            }
            offset += font.lineHeight / 2;
        }
        graphics.disableScissor();
        return Math.max(0, offset - font.lineHeight / 2);
    }

    /** An empty box shows the hint in gray italics. */
    public static void hint(EditBox box, Font font, Component hint) {
        box.setHint(hint.copy().withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
