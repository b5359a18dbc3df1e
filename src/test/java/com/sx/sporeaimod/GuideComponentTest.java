package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.MetamorphosisGuideLayout.Control;
import com.sx.sporeaimod.guide.MetamorphosisProgressComponent;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.HostScript;
import vazkii.patchouli.api.IComponentRenderContext;

/** The guide book's progress page: it shows the server's answer, and each control it draws is where its hit box is. */
class GuideComponentTest {
    static HostScript game;

    @BeforeAll
    static void start() {
        game = new HostScript("");
    }

    @AfterAll
    static void stop() {
        game.host.stop();
    }

    @Test
    void pageShowsTheBoundMindAndEachDrawnControlLiesInItsHitBox() {
        IComponentRenderContext book = new IComponentRenderContext() {
            @Override public Screen getGui() { return Minecraft.getInstance().screen; }
            @Override public Style getFont() { return Style.EMPTY; }
            @Override public int getTextColor() { return 0; }
            @Override public void setHoverTooltipComponents(List<Component> tooltip) { }
        };
        MetamorphosisProgressComponent page = new MetamorphosisProgressComponent();
        page.build(13, 27, 0);
        page.onDisplayed(book);
        game.host.tick(1);
        GuiGraphics g = new GuiGraphics();
        page.render(g, book, 0, -1, -1);
        String mind = HiveWorldData.get(game.host.server().overworld()).getActiveMind(game.host.player().getUUID()).toString();
        assertTrue(g.drawn.stream().anyMatch(s -> s.endsWith(" #" + mind.substring(0, 8))), String.join("\n", g.drawn));
        String refresh = Minecraft.getInstance().font.plainSubstrByWidth("spore_ai.guide.progress.refresh", 116);
        int checked = 0;
        double[] next = null;
        for (GuiGraphics.Text text : g.texts) {
            Control expected = text.text().equals("<") ? Control.PREVIOUS : text.text().equals(">") ? Control.NEXT
                    : text.text().matches("\\d+/\\d+") ? Control.NONE
                    : text.text().equals(refresh) && text.y() == 27 + 168 ? Control.REFRESH : null;
            if (expected == null) continue;
            double x = text.x() + Minecraft.getInstance().font.width(text.text()) / 2.0;
            assertEquals(expected, MetamorphosisGuideLayout.control(x, text.y() + 4, 13, 27), text.toString());
            if (expected == Control.NEXT) next = new double[] {x, text.y() + 4};
            checked++;
        }
        assertEquals(4, checked, String.join("\n", g.drawn));
        // Untranslated keys make the page long enough for more than one section.
        assertTrue(g.texts.stream().anyMatch(t -> t.text().matches("1/[2-9]")), String.join("\n", g.drawn));
        assertTrue(page.mouseClicked(book, next[0], next[1], 0));
        GuiGraphics after = new GuiGraphics();
        page.render(after, book, 0, -1, -1);
        assertTrue(after.texts.stream().anyMatch(t -> t.text().matches("2/[2-9]")), String.join("\n", after.drawn));
    }
}
