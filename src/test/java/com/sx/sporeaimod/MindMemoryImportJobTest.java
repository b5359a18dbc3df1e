/*
 * Runs the memory import flow end to end through a scripted game host. A memory archive is written
 * to the client's sporeai/memories folder, MindMemoryScreen is driven by click commands, and the
 * resulting memory is read back through HivemindAIController. One host is started for the whole
 * class and stopped after it. step runs commands, advances one tick and returns the rendered
 * screen text.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.HostScript;

/** A memory file imported through the memory screen: load, review, preview, consent, commit. */
class MindMemoryImportJobTest {
    static HostScript game;
    static final UUID MIND = UUID.randomUUID();
    static Path folder;

    @BeforeAll
    static void start() {
        game = new HostScript("");
        HiveWorldData hive = HiveWorldData.get(game.host.server().overworld());
        hive.registerMind(MIND, "Mira");
        hive.setActiveMind(game.host.player().getUUID(), MIND);
        // The stand-in host leaves the client's game directory at the working directory.
        Minecraft.getInstance().gameDirectory = game.runDir.toFile();
        folder = game.runDir.resolve("sporeai/memories");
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

    static String step(String... lines) {
        game.run(lines);
        game.host.tick(1);
        return screen();
    }

    @Test
    void reviewedFileIsImportedAfterConsentUnlessMemoryChangedAndATamperedOneIsRefused() throws Exception {
        game.run("hello Mira");
        // The archive belongs to another mind, and "likes  RED" repeats "Likes red" apart from
        // case and spacing.
        MindMemoryArchive old = new MindMemoryArchive(UUID.randomUUID(), "Old", "2024-01-01T00:00:00Z", "p0",
                List.of("Likes red", "lives north", "likes  RED"),
                List.of(new MindMemoryArchive.Turn("PLAYER", "remember the lake"), new MindMemoryArchive.Turn("HIVE", "old voice")));
        Path file = MindMemoryFiles.write(folder, old);

        Minecraft.getInstance().setScreen(new MindMemoryScreen(null, MIND, "Mira"));
        assertTrue(step("tick 1").contains("spore_ai.memory.ready"), screen());
        assertTrue(step("click spore_ai.memory.load").contains("[+] lives north"), screen());
        step("click spore_ai.memory.recent_off");
        // Two distinct facts; the player's turn goes before the current one, the other mind's voice is skipped.
        assertTrue(step("click spore_ai.memory.review").contains("spore_ai.memory.preview[2, 2, 1]"), screen());
        // Memory that changed after the preview is not overwritten by its commit.
        game.run("I moved house");
        // The first apply only asks for confirmation; the second one commits.
        assertTrue(step("click spore_ai.memory.apply").contains("spore_ai.memory.confirm_merge"), screen());
        // The chat line sent after the preview changed memory, so the commit reports stale.
        assertTrue(step("click spore_ai.memory.apply", "tick 1").contains("spore_ai.memory.stale"), screen());
        // Nothing from the stale commit reached long-term memory.
        assertEquals(List.of(), memory().longTerm());
        step("click spore_ai.memory.refresh");

        // After refresh, the preview's middle count rises from 2 to 3.
        assertTrue(step("click spore_ai.memory.review").contains("spore_ai.memory.preview[2, 3, 1]"), screen());
        step("click spore_ai.memory.apply", "click spore_ai.memory.apply", "tick 1");
        assertEquals(List.of("Likes red", "lives north"), memory().longTerm());
        // The imported player turn comes first, then both current turns, and the other mind's
        // voice is absent.
        assertEquals(List.of("remember the lake", "hello Mira", "I moved house"),
                memory().conversation().stream().map(MindMemoryArchive.Turn::message).toList());

        Files.writeString(file, Files.readString(file).replace("lives north", "lives south"));
        // Editing one fact in the written file makes its next load fail as invalid_file.
        assertTrue(step("click spore_ai.memory.load").contains("spore_ai.memory.invalid_file"), screen());
    }

    static MindMemoryArchive memory() {
        // Reads the host player's current memory of MIND.
        return HivemindAIController.memorySnapshot(game.host.player(), MIND);
    }
}
