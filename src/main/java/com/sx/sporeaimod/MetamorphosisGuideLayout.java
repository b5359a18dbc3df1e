/*
 * Hit boxes of the controls MetamorphosisProgressComponent draws under its text body. The body is
 * 116 pixels wide and 144 high; the "<" label sits 8 pixels below it at the left edge, the page
 * counter at +45, ">" at +104, and the refresh label 24 pixels below the body. Each control is one
 * text line (9 pixels) tall. The counter is not a control.
 */
package com.sx.sporeaimod;

public final class MetamorphosisGuideLayout {
    private static final int WIDTH = 116;
    private static final int BODY_HEIGHT = 144;
    private static final int LINE_HEIGHT = 9;
    /** "<" spans x..x+16 and ">" spans x+100..x+116, leaving the counter at x+45 outside both. */
    private static final int ARROW_WIDTH = 16;

    public enum Control { PREVIOUS, NEXT, REFRESH, NONE }

    private MetamorphosisGuideLayout() {
    }

    /** Which control lies under the mouse for a component whose page origin is (x, y). */
    public static Control control(double mouseX, double mouseY, int x, int y) {
        double dx = mouseX - x;
        double dy = mouseY - y;
        if (inRow(dy, BODY_HEIGHT + 8)) {
            if (dx >= 0 && dx < ARROW_WIDTH) return Control.PREVIOUS;
            if (dx >= WIDTH - ARROW_WIDTH && dx < WIDTH) return Control.NEXT;
            return Control.NONE;
        }
        if (inRow(dy, BODY_HEIGHT + 24) && dx >= 0 && dx < WIDTH) return Control.REFRESH;
        return Control.NONE;
    }

    private static boolean inRow(double dy, int top) {
        return dy >= top && dy < top + LINE_HEIGHT;
    }
}
