/*
 * Scroll arithmetic for a text box of fixed height over taller content.
 */
package com.sx.sporeaimod;

public final class MindTextViewport {
    private MindTextViewport() {
    }

    /** The scroll bar's thumb, relative to the top of the view. */
    public record Thumb(int top, int height) {
    }

    /** Clamps an offset to 0..max(0, content - view). */
    public static int scroll(int offset, int contentHeight, int viewportHeight) {
        return Math.max(0, Math.min(offset, Math.max(0, contentHeight - viewportHeight)));
    }

    /** The thumb is as tall as the visible share of the content, at least 8 pixels, and fills the view when all fits. */
    public static Thumb thumb(int contentHeight, int viewportHeight, int scroll) {
        if (contentHeight <= viewportHeight || viewportHeight <= 0) return new Thumb(0, Math.max(0, viewportHeight));
        int height = Math.max(8, (int) ((long) viewportHeight * viewportHeight / contentHeight));
        int travel = viewportHeight - height;
        int max = contentHeight - viewportHeight;
        return new Thumb((int) ((long) travel * scroll(scroll, contentHeight, viewportHeight) / max), height);
    }
}
