package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.HostScript;

/** The guide book's progress page: it shows the server's answer for the bound mind, and its arrows page through it. */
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
    void theBookHandedAtLoginOpensTheProgressPageOfTheBoundMind() {
        String mind = HiveWorldData.get(game.host.server().overworld()).getActiveMind(game.host.player().getUUID()).toString();
        String out = game.run("hold patchouli:guide_book", "use", "click spore_ai.guide.progress.title", "tick 1");
        assertTrue(out.contains(" #" + mind.substring(0, 8) + "\n"), out);
        // Untranslated keys make the page long enough for more than one section.
        assertTrue(out.matches("(?s).*\\d+,\\d+ 1/[2-9]\n.*"), out);
        assertTrue(game.run("click >").matches("(?s).*\\d+,\\d+ 2/[2-9]\n.*"));
    }
}
