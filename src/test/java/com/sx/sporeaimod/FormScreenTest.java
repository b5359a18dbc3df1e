/*
 * Tests drive a small form subclass through init, clicks, scrolling and rendering and check the
 * results in window coordinates. They also check the text viewport's scroll and thumb arithmetic.
 * The form is 400 by 600 units and has one button at (100, 500) whose press increments presses.
 * Its scroll hook records the mouse y it receives. Rendering records drawn text in
 * GuiGraphics.texts, which the assertions search.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

/** The form base: scaling into the window, mouse mapping into form space, clipped text and scrolling. */
class FormScreenTest {
    static final class Form extends MindResponsiveFormScreen {
        int presses;
        int sizeAtInit;
        double scrolledAt = -1;

        Form() {
            super(Component.literal("Form"));
        }

        @Override protected int formWidth() { return 400; }
        @Override protected int formHeight() { return 600; }

        @Override
        protected void initForm() {
            // Packs both sizes into one int so one assertion checks them: 400 and 600 give
            // 4_000_600, which shows width and height hold the form size rather than the window's.
            sizeAtInit = width * 10_000 + height;
            addRenderableWidget(new MindFormButton(100, 500, 200, 20, Component.literal("Go"), () -> presses++, false));
        }

        @Override
        protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            MindFormText.wrapped(g, font, Component.literal("one two three four five six"), 10, 10, 60, 9,
                    0xFFFFFFFF, false, mouseX, mouseY);
            renderFormWidgets(g, mouseX, mouseY, partialTick);
        }

        @Override
        protected boolean onFormScroll(double mouseX, double mouseY, double horizontal, double vertical) {
            scrolledAt = mouseY;
            return true;
        }
    }

    @Test
    void formIsScaledIntoTheWindowAndMouseMapsIntoFormSpace() {
        Form form = new Form();
        form.init(Minecraft.getInstance(), 854, 300);
        assertEquals(400 * 10_000 + 600, form.sizeAtInit, "initForm sees the form size");
        // 300 / 600 = scale 0.5, form centred at x = (854 - 200) / 2 = 327, y = 0.
        assertFalse(form.mouseClicked(100, 255, 0), "outside the button in window space");
        // At scale 0.5 the button, form x 100 to 300 and y 500 to 520, covers window x 377 to 477
        // and y 250 to 260, so x 387 at y 255 lands on it while x 100 lies to its left.
        assertTrue(form.mouseClicked(327 + 60, 255, 0));
        assertEquals(1, form.presses);
        assertTrue(form.mouseScrolled(327, 150, 0, 1));
        // Window y 150 divided by the scale of 0.5 gives form y 300.
        assertEquals(300.0, form.scrolledAt);
        GuiGraphics g = new GuiGraphics();
        form.render(g, -1, -1, 0);
        // The button label is drawn through renderForm at a y past 240 and an x under 447, around
        // the scaled button.
        assertTrue(g.texts.stream().anyMatch(t -> t.text().equals("Go") && t.x() < 854 / 2 + 20 && t.y() > 240));
    }

    @Test
    void clippedTextShowsWholeOnlyWhenHovered() {
        Form form = new Form();
        // A 400 by 600 window matches the form size, so form and window coordinates coincide here.
        form.init(Minecraft.getInstance(), 400, 600);
        GuiGraphics plain = new GuiGraphics();
        form.render(plain, -1, -1, 0);
        GuiGraphics hovered = new GuiGraphics();
        // Point (20, 12) lies over the wrapped text that starts at (10, 10).
        form.render(hovered, 20, 12, 0);
        List<String> plainText = plain.texts.stream().map(GuiGraphics.Text::text).toList();
        assertFalse(String.join(" ", plainText).contains("six"));
        assertTrue(hovered.texts.stream().anyMatch(t -> t.text().contains("six")));
    }

    @Test
    void viewportClampsScrollAndSizesTheThumb() {
        assertEquals(0, MindTextViewport.scroll(-5, 300, 100));
        assertEquals(200, MindTextViewport.scroll(999, 300, 100));
        // Content shorter than the viewport leaves nothing to scroll, so any offset clamps to 0.
        assertEquals(0, MindTextViewport.scroll(50, 80, 100));
        assertEquals(new MindTextViewport.Thumb(0, 100), MindTextViewport.thumb(80, 100, 0));
        MindTextViewport.Thumb end = MindTextViewport.thumb(400, 100, 300);
        // Worked numbers: thumb height is 100 * 100 / 400 = 25, and at the largest offset of 300
        // the top is 300 * (100 - 25) / (400 - 100) = 75, the end of the track.
        assertEquals(25, end.height());
        assertEquals(75, end.top());
    }
}
