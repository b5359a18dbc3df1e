package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.HostScript;

/** The dialogue history job: chat with the bound mind, read back through the history screen and its payloads. */
class MindHistoryJobsTest {
    static HostScript game;
    static final UUID MIND = UUID.randomUUID();

    @BeforeAll
    static void start() {
        game = new HostScript("");
        HiveWorldData hive = HiveWorldData.get(game.host.server().overworld());
        hive.registerMind(MIND, "Mira");
        hive.setActiveMind(game.host.player().getUUID(), MIND);
    }

    @AfterAll
    static void stop() {
        game.host.stop();
    }

    static String screen() {
        GuiGraphics g = new GuiGraphics();
        Minecraft.getInstance().screen.render(g, -1, -1, 0);
        return String.join("\n", g.drawn);
    }

    /** Ticks (the history server steps on its own threads) until the open screen shows the text. */
    static String until(String expected) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            String shown = screen();
            if (shown.contains(expected)) return shown;
            game.host.tick(1);
            Thread.sleep(5);
        }
        throw new AssertionError("never shown: " + expected + "\n" + screen());
    }

    @Test
    void chattedDialogueIsPagedAndSearchedThroughTheHistoryScreen() throws Exception {
        for (int i = 1; i <= 10; i++) game.run("line " + i + (i % 2 == 1 ? " Apple" : " pear"));
        var key = new MindDialogueJournal.Key(MIND, game.host.player().getUUID());
        assertEquals(10, MindDialogueServer.repository(game.host.player()).snapshot(key, List.of(), 0).get()
                .journal().throughSequence());

        Minecraft.getInstance().setScreen(new MindHistoryScreen(null, MIND, "Mira"));
        String first = until("spore_ai.history.state.ready");
        assertTrue(first.contains("spore_ai.history.record[1, 8, 1, "), first);
        assertTrue(first.contains("line 1 Apple"), first);
        game.run("click spore_ai.history.next_batch");
        String second = until("spore_ai.history.state.done");
        assertTrue(second.contains("spore_ai.history.record[1, 2, 9, "), second);
        assertTrue(second.contains("line 9 Apple"), second);

        // The server takes one start a second from a player, as 20 ticks take in the game.
        Thread.sleep(1000);
        game.run("tick 20", "type aPPle", "click spore_ai.history.search");
        String found = until("spore_ai.history.state.done");
        assertTrue(found.contains("spore_ai.history.record[1, 5, 1, "), found);
        game.run("click spore_ai.history.next");
        assertTrue(screen().contains("line 3 Apple"), screen());
        game.run("click spore_ai.history.back");
    }

    @Test
    void startsTheServerCannotServeAreRefusedWithTheirReason() {
        List<String> errors = new ArrayList<>();
        MindHistoryPayloads.setClientHandler(f -> {
            if (f.operation() == MindHistoryPayloads.ERROR) errors.add(new String(f.data(), StandardCharsets.UTF_8));
        });
        String good = "{\"keyword\":\"\",\"from\":\"\",\"to\":\"\"}";
        // A day that does not exist, a field the query has not, a keyword over 64 characters (the
        // screen's box takes 128), a mind the player may not view, a page of no open request.
        send(MIND, "{\"keyword\":\"x\",\"from\":\"2024-02-30\",\"to\":\"\"}");
        send(MIND, "{\"keyword\":\"x\",\"from\":\"\",\"to\":\"\",\"extra\":\"\"}");
        send(MIND, "{\"keyword\":\"" + "k".repeat(65) + "\",\"from\":\"\",\"to\":\"\"}");
        send(UUID.randomUUID(), good);
        MindHistoryPayloads.send(new MindHistoryPayloads.Frame(UUID.randomUUID(), MIND, MindHistoryPayloads.NEXT, 1, 0, new byte[0]));
        game.host.tick(1);
        assertEquals(List.of("invalid", "invalid", "invalid", "denied", "expired"), errors);
    }

    static void send(UUID mind, String query) {
        MindHistoryPayloads.send(new MindHistoryPayloads.Frame(UUID.randomUUID(), mind, MindHistoryPayloads.START, 0, 0,
                query.getBytes(StandardCharsets.UTF_8)));
    }
}
