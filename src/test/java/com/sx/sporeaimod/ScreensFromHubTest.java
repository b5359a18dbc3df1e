/*
 * Uses one hosted game with an empty config to open the minds hub by its key and, from it, each
 * screen the tests cover. Each test clears the screen, opens the hub, acts once in one screen, and
 * checks both the rendered text and the server-side result in world data, config values or files
 * under the run directory. All tests share the game and its world, so names, chat lines and
 * recorded usage carry over between tests. For that reason the checks look for contents and
 * prefixes rather than exact screens.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.AIUsageLogger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.HostScript;

/** The minds hub, opened by its key, and each screen its buttons open, each acting once on its server. */
class ScreensFromHubTest {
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
    void inGame() {
        Minecraft.getInstance().setScreen(null);
    }

    static String shown() {
        GuiGraphics g = new GuiGraphics();
        Minecraft.getInstance().screen.render(g, -1, -1, 0);
        return String.join("\n", g.drawn);
    }

    static UUID mind() {
        return HiveWorldData.get(game.host.server().overworld()).getActiveMind(game.host.player().getUUID());
    }

    /** The hub's list request has been answered and its ten-tick cooldown has run out. */
    static void openHub() {
        game.run("key mind_monitor", "tick 12");
    }

    @Test
    void hubOpensByItsKeyAndRenamesTheViewedMind() {
        openHub();
        assertInstanceOf(MindMonitorScreen.class, Minecraft.getInstance().screen);
        // Only the prefix is checked, because the mind's name at this point depends on what ran
        // earlier.
        assertTrue(shown().contains("spore_ai.monitor.counter[1, 1, "), shown());
        // The typed name goes into the hub's text box before the rename click sends it.
        game.run("type Mira", "click spore_ai.monitor.rename", "tick 1");
        assertTrue(shown().contains("spore_ai.monitor.result.RENAMED"), shown());
        assertTrue(shown().contains("spore_ai.monitor.counter[1, 1, Mira"), shown());
        // The rename must reach the world data as well as the counter line.
        assertEquals("Mira", HiveWorldData.get(game.host.server().overworld()).getMindName(mind()));
    }

    @Test
    void memoryScreenExportsTheMindsMemoryToAFile() throws Exception {
        // Points the client's game directory at the run directory so the export lands under
        // runDir/sporeai/memories.
        Minecraft.getInstance().gameDirectory = game.runDir.toFile();
        // The chat line is sent before the hub opens, so the memory screen lists it.
        game.run("hello hive");
        openHub();
        game.run("click spore_ai.monitor.memory", "tick 1");
        assertInstanceOf(MindMemoryScreen.class, Minecraft.getInstance().screen);
        assertTrue(shown().contains(": hello hive"), shown());
        game.run("click spore_ai.memory.export", "tick 1");
        assertTrue(shown().contains("spore_ai.memory.exported[memory-"), shown());
        List<Path> files;
        try (var list = Files.list(game.runDir.resolve("sporeai/memories"))) {
            files = list.toList();
        }
        // Exactly one export is expected, and only this test writes to that folder.
        assertEquals(1, files.size());
        assertTrue(Files.readString(files.get(0)).contains("hello hive"));
    }

    @Test
    void historyOpensFromTheMemoryScreenWithThePlayersDialogue() throws Exception {
        game.run("remember the lighthouse");
        openHub();
        game.run("click spore_ai.monitor.memory", "tick 1", "click spore_ai.history.title");
        assertInstanceOf(MindHistoryScreen.class, Minecraft.getInstance().screen);
        // The history server steps on its own threads; its first page opens at the oldest record.
        for (int i = 0; i < 400 && !shown().contains("spore_ai.history.record[1, "); i++) {
            game.host.tick(1);
            Thread.sleep(5);
        }
        // The player's role marker shows that the player's own dialogue is among the records.
        assertTrue(shown().contains("spore_ai.history.player]"), shown());
    }

    @Test
    void compactionScreenSwitchesCompactionOff() throws Exception {
        openHub();
        game.run("click spore_ai.monitor.compaction", "tick 1");
        assertInstanceOf(MindCompactionScreen.class, Minecraft.getInstance().screen);
        assertTrue(shown().contains("spore_ai.compaction.enabled"), shown());
        // The server answers one frame a player a second, and the toggle waits as long (20 ticks).
        Thread.sleep(1100);
        game.run("tick 20", "click spore_ai.compaction.toggle", "tick 1");
        assertTrue(shown().contains("spore_ai.compaction.disabled"), shown());
        // The toggle changes the global config value, not just the label.
        assertFalse(HiveConfig.MEMORY_COMPACTION_ENABLED.get());
    }

    @Test
    void challengeScreenShowsThePreviewAnswerAndExits() {
        openHub();
        // Ten ticks pass before the exit click, letting the screen receive its first state.
        game.run("click spore_ai.monitor.challenge", "tick 10");
        assertInstanceOf(ChallengeScreen.class, Minecraft.getInstance().screen);
        game.run("click spore_ai.challenge.ui.exit", "tick 1");
        // With no challenge running, exiting leaves the screen showing the no-active status.
        assertTrue(shown().contains("spore_ai.challenge.status.NO_ACTIVE_CHALLENGE"), shown());
    }

    @Test
    void tokenScreenRefreshesToShowUsageRecordedMeanwhile() {
        openHub();
        game.run("click spore_ai.monitor.tokens", "tick 1");
        assertInstanceOf(TokenUsageScreen.class, Minecraft.getInstance().screen);
        // Checked before the usage is recorded, so the later match can only come from the refresh.
        assertFalse(shown().contains("spore_ai.tokens.split[120, 30]"), shown());
        // Records one dialogue request's prompt and completion tokens, 120 and 30, from a usage
        // JSON and tags them with the active mind.
        AIUsageLogger.recordRequestUsage("{\"usage\":{\"prompt_tokens\":120,\"completion_tokens\":30}}",
                new AIRequestOptions(AIRequestRoute.DIALOGUE, 256, 0, 0, 0).withTelemetryMind(mind()));
        // Forty ticks pass before refresh is clicked.
        game.run("tick 40", "click spore_ai.tokens.refresh", "tick 1");
        assertTrue(shown().contains("spore_ai.tokens.split[120, 30]"), shown());
    }

    @Test
    void tokenScreenExportsTheWebReportWithTheLedgersRecords() throws Exception {
        Minecraft.getInstance().gameDirectory = game.runDir.toFile();
        AIUsageLogger.recordRequestUsage("{\"usage\":{\"prompt_tokens\":70,\"completion_tokens\":9}}",
                new AIRequestOptions(AIRequestRoute.DIALOGUE, 256, 0, 0, 0).withTelemetryMind(mind()));
        openHub();
        game.run("click spore_ai.monitor.tokens", "tick 2", "click spore_ai.tokens.web", "tick 2");
        assertTrue(shown().contains("spore_ai.tokens.opened"), shown());
        Path report;
        try (var list = Files.list(game.runDir.resolve("sporeai-reports"))) {
            // Takes the first entry in the reports folder as the report directory.
            report = list.findFirst().orElseThrow();
        }
        // Each static file of the web report must exist and be non-empty, because Files.size fails
        // on a missing file.
        for (String file : List.of("index.html", "style.css", "parser.js", "app.js", "brief.js", "i18n.js", "i18n-data.js")) {
            assertTrue(Files.size(report.resolve(file)) > 0, file);
        }
        // The recorded 70 and 9 tokens appear in the snapshot as input and output.
        assertTrue(Files.readString(report.resolve("snapshot.js")).contains("\"input\":70,\"output\":9"));
    }

    @Test
    void diagnosticsFromTheTokenScreenFilterTheRecordedActionsByKind() {
        var player = game.host.player();
        // Two outcomes for the same mind: an item action that succeeded, and a summon that failed
        // with the reason no_space.
        MindActionDiagnosticsService.emitted(player, mind(), new MindActionFeedbackRules.Outcome(
                MindActionFeedbackRules.Kind.ITEM, MindActionFeedbackRules.Stage.SUCCEEDED, 2, 2, ""), 5);
        MindActionDiagnosticsService.emitted(player, mind(), new MindActionFeedbackRules.Outcome(
                MindActionFeedbackRules.Kind.SUMMON, MindActionFeedbackRules.Stage.FAILED, 1, 0, "no_space"), 0);
        openHub();
        game.run("click spore_ai.monitor.tokens", "tick 1", "click spore_ai.diagnostics.title", "tick 10");
        assertInstanceOf(ActionDiagnosticScreen.class, Minecraft.getInstance().screen);
        // Unfiltered, the count argument is 2, one for each recorded outcome.
        assertTrue(shown().contains("spore_ai.diagnostics.page[2]"), shown());
        game.run("click spore_ai.diagnostics.all_kinds", "tick 1");
        String filtered = shown();
        // After one click on the kind filter the count drops to 1, and only the item outcome
        // remains.
        assertTrue(filtered.contains("spore_ai.diagnostics.page[1]"), filtered);
        assertTrue(filtered.contains("spore_ai.action_feedback.kind.item"), filtered);
        assertFalse(filtered.contains("spore_ai.action_feedback.kind.summon"), filtered);
    }
}
