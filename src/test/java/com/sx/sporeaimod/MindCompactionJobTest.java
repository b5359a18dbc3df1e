package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ChatCompletionsServer;
import standin.HostScript;

/** Compaction as the compaction screen runs it against the AI stand-in, and its summary read back in history. */
class MindCompactionJobTest {
    static ChatCompletionsServer ai;
    static HostScript game;
    static final UUID MIND = UUID.randomUUID();

    @BeforeAll
    static void start() throws Exception {
        ai = ChatCompletionsServer.start(0);
        game = new HostScript("AI_PROVIDER_PRESET = \"CUSTOM\"\nAPI_URL = \"http://127.0.0.1:" + ai.port()
                + "/chat/completions\"\nAPI_KEY = \"local\"\nMODEL = \"stand-in\"\n"
                + "MEMORY_COMPACTION_THRESHOLD = 4\nMEMORY_CONTEXT_LIMIT = 1\nMEMORY_COMPACTION_COOLDOWN = 0\n");
        HiveWorldData hive = HiveWorldData.get(game.host.server().overworld());
        hive.registerMind(MIND, "Mira");
        hive.setActiveMind(game.host.player().getUUID(), MIND);
    }

    @AfterAll
    static void stop() {
        game.host.stop();
        ai.stop();
    }

    static String screen() {
        GuiGraphics g = new GuiGraphics();
        Minecraft.getInstance().screen.render(g, -1, -1, 0);
        return String.join("\n", g.drawn);
    }

    /** Asks again once a second (the server's pace for these screens) until the screen matches. */
    static String until(String regex, String click) throws InterruptedException {
        Pattern expected = Pattern.compile(regex);
        for (int i = 0; i < 20; i++) {
            for (int t = 0; t < 20; t++) {
                game.host.tick(1);
                Thread.sleep(50);
                if (expected.matcher(screen()).find()) return screen();
            }
            if (click != null) game.run("click " + click);
        }
        throw new AssertionError("never shown: " + expected + "\n" + screen());
    }

    @Test
    void runFromTheScreenStoresASummaryThatHistoryShows() throws Exception {
        for (int i = 1; i <= 6; i++) {
            MindDialogueServer.record(game.host.player(), MIND, List.of(), MindDialogueJournal.Kind.PLAYER, "I keep bread number " + i);
        }
        game.send(AIModePayloads.begin(AIModeProtocol.Operation.SNAPSHOT, false, null));
        UUID token = AIModePayloads.clientSnapshot().snapshot().token();
        game.send(AIModePayloads.begin(AIModeProtocol.Operation.CHANGE, true, token));
        assertTrue(AIModePayloads.clientSnapshot().snapshot().enabled());

        Minecraft.getInstance().setScreen(new MindCompactionScreen(null, MIND, "Mira"));
        // Opening refreshes without paying: five old lines (more if the mind, in AI mode, spoke) wait
        // against a threshold of 4, one is retained.
        until("state\\.waiting\\]\\n.*compaction\\.source\\[[5-9], 4, 1\\]", "spore_ai.compaction.refresh");
        // Run waits a second (20 ticks) after the last frame, as the server answers one a second.
        Thread.sleep(1000);
        game.run("tick 20", "click spore_ai.compaction.run");
        String done = until("compaction\\.state\\.success", "spore_ai.compaction.refresh");
        assertTrue(Pattern.compile("compaction\\.summary\\[[5-9], 20").matcher(done).find(), done);

        Minecraft.getInstance().setScreen(new MindHistoryScreen(null, MIND, "Mira"));
        Thread.sleep(1000);
        game.run("tick 20", "click spore_ai.history.mode_raw");
        String summaries = until("history\\.summary_record\\[1, [5-9], 1, ", null);
        assertTrue(summaries.contains("I keep bread number 1"), summaries);
    }
}
