/*
 * Drives a hosted game by script through a mind's AI profile screen and the screens it opens. A
 * local chat-completions server on a free port acts as the AI provider. Class setup writes config
 * pointing at that server and switches AI mode on with a snapshot-then-change exchange. Each test
 * starts with no screen, opens the profile through the hub, and then checks the rendered text
 * together with world data, the routing profile file, or the server's request count. The server
 * and the game are shared across the tests, and two tests write or read the same routing profile
 * file.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.ChatCompletionsServer;
import standin.HostScript;

/** A mind's AI profile screen, opened from the hub, and the screens it opens, with the AI stand-in as provider. */
class ProfileScreensTest {
    static ChatCompletionsServer ai;
    static HostScript game;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, and ai.port() reports the chosen one for the
        // URLs below.
        ai = ChatCompletionsServer.start(0);
        game = new HostScript("AI_PROVIDER_PRESET = \"CUSTOM\"\nAPI_URL = \"http://127.0.0.1:" + ai.port()
                + "/chat/completions\"\nAPI_KEY = \"local\"\nMODEL = \"stand-in\"\n");
        // The CHANGE request carries the token read from the SNAPSHOT answer, so the snapshot must
        // be requested first.
        game.send(AIModePayloads.begin(AIModeProtocol.Operation.SNAPSHOT, false, null));
        UUID token = AIModePayloads.clientSnapshot().snapshot().token();
        game.send(AIModePayloads.begin(AIModeProtocol.Operation.CHANGE, true, token));
        assertTrue(AIModePayloads.clientSnapshot().snapshot().enabled());
    }

    @AfterAll
    static void stop() {
        game.host.stop();
        ai.stop();
    }

    @BeforeEach
    void inGame() {
        // Clears any screen left by an earlier test so that each test starts in plain gameplay.
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * Renders the current screen with the pointer at -1,-1 so no widget is hovered, then joins the
     * recorded draw texts. Translated texts appear as keys with their arguments in brackets.
     */
    static String shown() {
        GuiGraphics g = new GuiGraphics();
        Minecraft.getInstance().screen.render(g, -1, -1, 0);
        return String.join("\n", g.drawn);
    }

    /**
     * The player's active mind, read from the overworld's hive data on the server side.
     */
    static UUID mind() {
        return HiveWorldData.get(game.host.server().overworld()).getActiveMind(game.host.player().getUUID());
    }

    static void openProfile() {
        // Twelve ticks let the hub receive its answer before the profile button is clicked.
        game.run("key mind_monitor", "tick 12", "click spore_ai.monitor.profile", "tick 1");
        assertInstanceOf(MindAIProfileScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void profileScreenSavesTheMindsProviderChoice() throws Exception {
        // The "fast" profile is written before the screen opens, so the screen lists it as a
        // choice.
        Files.writeString(MindAIRoutingProfileConfig.file(), "{\"providerProfiles\":{\"fast\":{\"displayName\":\"Fast\","
                + "\"provider\":\"CUSTOM\",\"apiUrl\":\"http://127.0.0.1:" + ai.port() + "/chat/completions\",\"apiKey\":\"k\","
                + "\"model\":\"m\"}}}");
        openProfile();
        // The provider button cycles from "none" to Fast; save sends the choice with the revision.
        game.run("click spore_ai.text.226ca9448f9b", "click spore_ai.text.7d3a3c2b00ff", "tick 1");
        assertTrue(shown().contains("spore_ai.text.e05ddf992cc5"), shown());
        assertTrue(shown().contains("spore_ai.text.226ca9448f9b[Fast · m]"), shown());
        // The choice must reach the server's world data, not only the screen's label.
        assertEquals("fast", HiveWorldData.get(game.host.server().overworld())
                .getMindAIRoutingSelection(mind()).providerProfileId());
    }

    @Test
    void providerEditorSavesANewProfileWithoutShowingItsKey() throws Exception {
        openProfile();
        game.run("click spore_ai.tokens.manage_profiles", "tick 10");
        assertInstanceOf(MindAIProviderProfileEditorScreen.class, Minecraft.getInstance().screen);
        // ">" past the listed profiles is the new-profile slot.
        game.run("click >");
        // The edit boxes are taken in child order, and the values below fill them in the same
        // order: id, display name, URL, model, key.
        List<EditBox> boxes = Minecraft.getInstance().screen.children().stream()
                .filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
        String[] values = {"slow", "Slow", "http://127.0.0.1:" + ai.port() + "/chat/completions", "stand-in", "secret-key"};
        for (int i = 0; i < values.length; i++) boxes.get(i).setValue(values[i]);
        game.run("click spore_ai.provider_profiles.save", "tick 1");
        String screen = shown();
        assertTrue(screen.contains("spore_ai.provider_profiles.status.SAVED"), screen);
        // The saved profile is listed as display name · id, and its key appears only as a "set"
        // marker, never as text.
        assertTrue(screen.contains("Slow · slow"), screen);
        assertTrue(screen.contains("spore_ai.provider_profiles.key_set"), screen);
        assertFalse(screen.contains("secret-key"), screen);
        assertTrue(Files.readString(MindAIRoutingProfileConfig.file()).contains("\"slow\""));
    }

    @Test
    void connectionTestReachesTheProviderAndShowsItsResult() throws Exception {
        openProfile();
        game.run("click spore_ai.connection.entry", "tick 12");
        assertInstanceOf(AIConnectionScreen.class, Minecraft.getInstance().screen);
        assertTrue(shown().contains("spore_ai.connection.status.READY"), shown());
        // Counted before confirming, so a larger count afterwards proves the probe reached the
        // server.
        int before = ai.requestCount();
        game.run("click spore_ai.connection.confirm");
        // The probe runs off the server thread; the screen polls every ten ticks.
        for (int i = 0; i < 400 && !shown().contains("spore_ai.connection.result."); i++) {
            game.host.tick(1);
            Thread.sleep(5);
        }
        assertTrue(shown().contains("spore_ai.connection.result.SUCCESS"), shown());
        assertTrue(ai.requestCount() > before);
    }
}
