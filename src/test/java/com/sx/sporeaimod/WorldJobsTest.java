/*
 * Covers the challenge, gameplay preset and metamorphosis jobs through one HostScript game built
 * with an empty config. The challenge and preset reload tests run /sporeai commands and read the
 * combined text output. The payload tests send requests with game.send and read the reply that the
 * payload classes keep for the client side. Preset state is shared, so the reload test restores
 * permissions and reloads in a finally block before later tests run. In the round trip, the token
 * returned by the preview is what the apply step must present.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.HostScript;

/** The challenge, preset and metamorphosis jobs as the player reaches them in the stand-in host. */
class WorldJobsTest {
    /**
     * Shared by all tests and stopped once in stop; the settings file and the preset config
     * persist between tests.
     */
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
    void challengeCommandAnswersHelpPreviewConfirmAndExit() {
        // Five commands run in one call, so their outputs are checked together in one combined
        // string.
        String out = game.run("/sporeai challenge", "/sporeai challenge preview",
                "/sporeai challenge confirm " + UUID.randomUUID(), "/sporeai challenge confirm not-a-uuid",
                "/sporeai challenge exit");
        assertTrue(out.contains("[chat] spore_ai.challenge.help"), out);
        // New wave sessions stay refused by LegacyWaveChallengePolicy, for preview and confirm alike.
        assertEquals(2, out.split("spore_ai.challenge.status.DISABLED", -1).length - 1, out);
        // The malformed id fails argument parsing, so the command never reaches the challenge job.
        assertTrue(out.contains("Invalid UUID"), out);
        assertTrue(out.contains("[chat] spore_ai.challenge.status.NO_ACTIVE_CHALLENGE"), out);
    }

    @Test
    void presetReloadNeedsAnAdminAndReportsABrokenFile() throws Exception {
        ServerPlayer player = game.host.player();
        // With no settings file present, reload reports READY.
        assertTrue(game.run("/sporeai preset reload").contains("spore_ai.preset.status.READY"));
        Path file = game.runDir.resolve("world/spore_ai-gameplay/settings.json");
        Files.createDirectories(file.getParent());
        // Text that is not valid JSON makes the reload report STORE_FAILED.
        Files.writeString(file, "{broken");
        assertTrue(game.run("/sporeai preset reload").contains("spore_ai.preset.status.STORE_FAILED"));
        // The broken file is deleted before the permission check, so later reloads and tests start
        // with no file again.
        Files.delete(file);
        var owner = game.host.server().getSingleplayerProfile();
        // Clearing the single-player owner and dropping the permission level to 0 leave the player
        // without admin rights, so reload answers FORBIDDEN.
        game.host.server().setSingleplayerProfile(null);
        player.permissionLevel = 0;
        try {
            assertTrue(game.run("/sporeai preset reload").contains("spore_ai.preset.status.FORBIDDEN"));
        } finally {
            // Restoring level 4 and the owner in finally, then reloading, resets shared state even
            // when the assertion fails.
            player.permissionLevel = 4;
            game.host.server().setSingleplayerProfile(owner);
            game.run("/sporeai preset reload");
        }
    }

    @Test
    void presetSnapshotPreviewApplyRoundTripThroughPayloads() throws Exception {
        // A SNAPSHOT needs no preset, settings or token; clientSnapshot returns the latest reply
        // the client side received.
        game.send(GameplayPresetPayloads.begin(GameplayPresetProtocol.Operation.SNAPSHOT, null, null, null));
        assertEquals(GameplayPresetTransaction.Status.READY, GameplayPresetPayloads.clientSnapshot().status());
        game.send(GameplayPresetPayloads.begin(GameplayPresetProtocol.Operation.PREVIEW,
                GameplayPresetRules.Preset.HARD, null, null));
        var preview = GameplayPresetPayloads.clientSnapshot();
        assertEquals(GameplayPresetTransaction.Status.READY, preview.status());
        game.host.tick(1);
        // APPLY names no preset; it carries only the preview's token, and the previewed HARD
        // settings are what get applied.
        game.send(GameplayPresetPayloads.begin(GameplayPresetProtocol.Operation.APPLY, null, null, preview.token()));
        assertEquals(GameplayPresetTransaction.Status.APPLIED, GameplayPresetPayloads.clientSnapshot().status());
        // The expected settings are the HARD preset selected over the normal settings, compared
        // with both the live config and the file.
        var hard = GameplayPresetRules.select(GameplayPresetRules.Preset.HARD, GameplayPresetRules.normal());
        assertEquals(hard, GameplayPresetConfig.snapshot());
        // A new file store over the world's settings directory reads what the apply wrote to disk.
        assertEquals(hard, new GameplayPresetFileStore(game.runDir.resolve("world/spore_ai-gameplay"),
                GameplayPresetConfig.defaults()).read().settings());
        // The token is single-use.
        game.send(GameplayPresetPayloads.begin(GameplayPresetProtocol.Operation.APPLY, null, null, preview.token()));
        assertEquals(GameplayPresetTransaction.Status.NOT_FOUND, GameplayPresetPayloads.clientSnapshot().status());
    }

    @Test
    void metamorphosisProgressAnswersForTheBoundMind() {
        // The handler runs inside a lambda, so the latest reply is held in an AtomicReference that
        // the test reads and resets.
        AtomicReference<MetamorphosisProgressPayloads.Snapshot> seen = new AtomicReference<>();
        MetamorphosisProgressPayloads.setClientHandler(seen::set);
        UUID request = UUID.randomUUID();
        // The login bound the player to the hive's first proto.
        UUID mind = HiveWorldData.get(game.host.server().overworld()).getActiveMind(game.host.player().getUUID());
        assertNotNull(mind);
        game.host.tick(25);
        MetamorphosisProgressPayloads.send(new MetamorphosisProgressPayloads.Request(request));
        // One tick lets the request be handled and the reply reach the client handler.
        game.host.tick(1);
        assertEquals(request, seen.get().request());
        assertEquals(mind.toString(), seen.get().mind());
        // facts().available() is true here, so progress was actually worked out for the mind and
        // not left unavailable.
        assertTrue(seen.get().facts().available());
        // A second request within 20 ticks is throttled.
        seen.set(null);
        MetamorphosisProgressPayloads.send(new MetamorphosisProgressPayloads.Request(request));
        game.host.tick(1);
        // The handler was not called again, so the reference stays null.
        assertNull(seen.get());
    }
}
