/*
 * Opens the mod's gameplay settings menu through the script's config command before each test.
 * Each test then follows one button from that menu. One goes to the generated configuration screen
 * and returns, one previews a named preset, and one turns on the world's AI mode. The checks cover
 * screen identity, the rendered text, the runtime flag and the mode's JSON file in the world
 * folder. All three tests share one hosted game with an empty config.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.HostScript;

/** The mod's config screen (the gameplay menu) and the two screens it opens. */
class SettingsScreensTest {
    static HostScript game;

    @BeforeAll
    static void start() {
        game = new HostScript("");
    }

    @AfterAll
    static void stop() {
        game.host.stop();
    }

    @BeforeEach
    void fromTheModsList() {
        // Clears the screen first so that the config command opens the menu from gameplay.
        Minecraft.getInstance().setScreen(null);
        game.run("config");
        assertInstanceOf(GameplaySettingsScreen.class, Minecraft.getInstance().screen);
    }

    static String shown() {
        GuiGraphics g = new GuiGraphics();
        Minecraft.getInstance().screen.render(g, -1, -1, 0);
        return String.join("\n", g.drawn);
    }

    @Test
    void fullSettingsOpenTheGeneratedConfigScreenWhichReturnsToTheMenu() {
        Screen menu = Minecraft.getInstance().screen;
        game.run("click spore_ai.preset.ui.full_settings");
        assertInstanceOf(ConfigurationScreen.class, Minecraft.getInstance().screen);
        // Closing the generated screen must bring back the same menu instance, not a new one.
        Minecraft.getInstance().screen.onClose();
        assertSame(menu, Minecraft.getInstance().screen);
        // Back from the menu closes to no screen.
        game.run("click gui.back");
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void presetScreenPreviewsTheNextNamedPreset() {
        // Twelve ticks let the preset screen receive its state, which should read READY.
        game.run("click spore_ai.preset.ui.title", "tick 12");
        assertInstanceOf(GameplayPresetScreen.class, Minecraft.getInstance().screen);
        assertTrue(shown().contains("spore_ai.preset.status.READY"), shown());
        // Picks a named preset and asks for a preview, and the review is expected to show an arrow
        // between values.
        game.run("click spore_ai.preset.name.", "click spore_ai.preset.ui.preview", "tick 1");
        String review = shown();
        assertTrue(review.contains("spore_ai.preset.ui.review"), review);
        assertTrue(review.contains(" → "), review);
    }

    @Test
    void aiModeScreenSwitchesTheWorldsModeOn() throws Exception {
        game.run("click spore_ai.ai_mode.title", "tick 12");
        assertInstanceOf(AIModeScreen.class, Minecraft.getInstance().screen);
        assertTrue(shown().contains("spore_ai.ai_mode.disabled"), shown());
        game.run("click spore_ai.ai_mode.enable", "tick 1");
        assertTrue(shown().contains("spore_ai.ai_mode.status.APPLIED"), shown());
        assertTrue(shown().contains("spore_ai.ai_mode.enabled"), shown());
        // The mode is checked on the running server as well as on screen.
        assertTrue(AIModeRuntime.enabled(game.host.server()));
        // The setting is also written to ai_mode.json in the world folder.
        assertTrue(Files.readString(game.runDir.resolve("world/spore_ai-gameplay/ai_mode.json")).contains("true"));
    }
}
