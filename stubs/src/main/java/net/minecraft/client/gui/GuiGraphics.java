// Stand-in for net.minecraft.client.gui.GuiGraphics (Minecraft): draws nothing, records every string drawn with its position.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** A string drawn at screen position (x, y) after the pose transform. */
    public record Text(String text, int x, int y, int color) {
        @Override
        public String toString() {
            return x + "," + y + " " + text;
        }
    }

    /** Every string drawn, as "x,y text", in drawing order. */
    public final List<String> drawn = new ArrayList<>();
    public final List<Text> texts = new ArrayList<>();
    /** Where each widget's middle was drawn, in window coordinates (after the pose transform). */
    public final Map<Object, double[]> placed = new IdentityHashMap<>();
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final int width;
    private final int height;

    public GuiGraphics() {
        this(854, 480);
    }

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    /** Records where a widget's middle is drawn (AbstractWidget.render calls it). */
    public void place(Object widget, float x, float y) {
        placed.put(widget, new double[] {pose.mapX(x), pose.mapY(y)});
    }

    public PoseStack pose() {
        return pose;
    }

    private int record(Font font, String text, int x, int y, int color) {
        int sx = Math.round(pose.mapX(x));
        int sy = Math.round(pose.mapY(y));
        int[] s = scissors.peek();
        // A string wholly outside the scissor box is left out and one crossing its edge is kept
        // whole; Minecraft clips the drawn pixels.
        boolean hidden = s != null && (sy + font.lineHeight <= s[1] || sy >= s[3] || sx >= s[2] || sx + font.width(text) <= s[0]);
        if (!hidden && !text.isEmpty()) {
            Text t = new Text(text, sx, sy, color);
            texts.add(t);
            drawn.add(t.toString());
        }
        // Returns the end x with no shadow offset; Minecraft adds one when a shadow is drawn.
        return x + font.width(text);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        // A null string returns x here; Minecraft returns 0.
        return text == null ? x : record(font, text, x, y, color);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return record(font, Font.plain(text), x, y, color);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return record(font, Font.plain(text), x, y, color);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        record(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, Font.plain(text), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, Font.plain(text), x, y, color);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        int[] outer = scissors.isEmpty() ? null : scissors.pop();
        for (int i = 0; i < lines.size(); i++) {
            drawString(font, lines.get(i), x + 12, y - 12 + i * font.lineHeight, 0xFFFFFFFF, true);
        }
        if (outer != null) {
            scissors.push(outer);
        }
    }

    /**
     * Records nothing, as with fillGradient and renderOutline, while Minecraft draws these shapes.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] r = {Math.round(pose.mapX(x1)), Math.round(pose.mapY(y1)), Math.round(pose.mapX(x2)), Math.round(pose.mapY(y2))};
        int[] outer = scissors.peek();
        if (outer != null) {
            r = new int[] {Math.max(r[0], outer[0]), Math.max(r[1], outer[1]), Math.min(r[2], outer[2]), Math.min(r[3], outer[3])};
        }
        scissors.push(r);
    }

    public void disableScissor() {
        // Popping an empty stack is ignored; Minecraft throws IllegalStateException on scissor
        // underflow.
        if (!scissors.isEmpty()) {
            scissors.pop();
        }
    }
}
