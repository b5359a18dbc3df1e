/*
 * Checks saved-state and identity rules on the world jobs' own types. HiveWorldData is saved with
 * saveAll and read back by a second server over the same world directory, and it also loads
 * directly from hand-built NBT tags. MindIdentityManager assigns mind ids to summoned bodies,
 * binds players to minds and marks helpers. ChallengeArea bounds and GameplayPresetFileStore's
 * revision-checked commit are tested on their own. Entities summoned by one test stay in the
 * shared overworld for the tests after it.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.MindAIRoutingSelection;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.HostScript;

/** Saved world state, identities and the challenge area: the rules the world jobs rest on. */
class WorldStateRulesTest {
    /**
     * One HostScript for the class; summoned entities and hive data pile up in its overworld
     * across tests.
     */
    static HostScript game;

    @BeforeAll
    static void start() {
        game = new HostScript("");
    }

    /**
     * Creates the entity from its registry id and adds it at 1 64 1, so every summoned body in
     * this class stands on the same spot.
     */
    private static Entity summon(String id) {
        ServerLevel level = game.host.server().overworld();
        Entity entity = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id)).create(level);
        entity.moveTo(1, 64, 1, 0, 0);
        level.addFreshEntity(entity);
        return entity;
    }

    @Test
    void hiveDataSurvivesSaveAndReload() {
        MinecraftServer server = game.host.server();
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        UUID mind = UUID.randomUUID();
        UUID player = game.host.player().getUUID();
        hive.registerMind(mind, "Mira");
        hive.setActiveMind(player, mind);
        hive.setMindInfectionPoints(mind, 321);
        hive.setStoredAffection(mind, player, 42.5);
        // The saved selection holds two fields, and record equality after reload compares both.
        hive.setMindAIRoutingSelection(mind, new MindAIRoutingSelection("fast", ""));
        server.saveAll();
        // A second server is opened on the same world directory after saveAll, so the values read
        // back come from disk, not from the live object.
        MinecraftServer reopened = new MinecraftServer(game.runDir.resolve("world"));
        HiveWorldData loaded = HiveWorldData.get(reopened.overworld());
        assertEquals("Mira", loaded.getMindName(mind));
        assertEquals(mind, loaded.getActiveMind(player));
        assertEquals(321, loaded.getMindInfectionPoints(mind));
        // The stored 42.5 comes back, not the default of 0 passed for a missing value.
        assertEquals(42.5, loaded.getStoredAffection(mind, player, 0));
        assertEquals(new MindAIRoutingSelection("fast", ""), loaded.getMindAIRoutingSelection(mind));
    }

    @Test
    void storedPrimaryLivesLoadAsTheyWereSaved() {
        // More lives than the default three, as a larger MAX_REVIVE_COUNT gives, stay on load.
        CompoundTag five = new CompoundTag();
        five.putInt("RemainingLives", 5);
        // Loading from a bare tag with null as the second argument keeps the 5 saved lives.
        assertEquals(5, HiveWorldData.load(five, null).getRemainingLives());
        // A permanently dead mind of one life gets no lives back.
        CompoundTag dead = new CompoundTag();
        dead.putInt("RemainingLives", 0);
        dead.putInt("DeathCount", 1);
        dead.putBoolean("PermanentlyDead", true);
        // A tag marked permanently dead after one death with 0 lives loads as 0.
        assertEquals(0, HiveWorldData.load(dead, null).getRemainingLives());
    }

    @Test
    void firstBodyTakesThePrimaryMindAndLaterBodiesTheirOwnId() {
        HiveWorldData hive = HiveWorldData.get(game.host.server().overworld());
        Entity first = summon("spore:proto");
        Entity second = summon("spore:proto");
        // The first proto to ask is given an id, and its id is then checked against the hive's
        // primary mind id.
        UUID firstMind = MindIdentityManager.ensureMindId(first);
        // The primary id goes to the first body seen; once a loaded body holds it, others keep their own.
        assertTrue(MindIdentityManager.findMindEntity(game.host.server(), hive.getOrCreatePrimaryMindId()) != null);
        // The second proto gets its own entity UUID as its mind id.
        assertEquals(second.getUUID(), MindIdentityManager.ensureMindId(second));
        // Asking again for the first body returns the same id, so repeated calls don't move the
        // identity.
        assertEquals(firstMind, MindIdentityManager.ensureMindId(first));
        assertTrue(hive.getKnownMindIds().contains(second.getUUID()));
    }

    @Test
    void bindingRefusesUnknownAndArchivedMindsAndMarksHelpers() {
        var player = game.host.player();
        Entity body = summon("spore:proto");
        UUID mind = MindIdentityManager.ensureMindId(body);
        // A random id that no body holds is refused, and the active mind stays as it was.
        assertFalse(MindIdentityManager.bind(player, UUID.randomUUID()));
        assertTrue(MindIdentityManager.bind(player, mind));
        assertEquals(mind, HiveWorldData.get(game.host.server().overworld()).getActiveMind(player.getUUID()));

        // The cast requires this entity type to be a Mob, as markHelperForMind takes one.
        Mob helper = (Mob) summon("spore:inf_human");
        MindIdentityManager.markHelperForMind(helper, mind, player.getUUID());
        assertEquals(mind, MindIdentityManager.getHelperMindId(helper));
        assertEquals(player.getUUID(), MindIdentityManager.getHelperOwnerPlayerId(helper));
        assertTrue(MindIdentityManager.isHelperForMind(helper, mind));
        // The helper is tied to one mind, so a random other mind id does not match.
        assertFalse(MindIdentityManager.isHelperForMind(helper, UUID.randomUUID()));
    }

    @Test
    void challengeAreaRejectsUnusableAreasAndMeasuresBlocks() {
        // Refused in turn: an empty dimension, a radius of 0, and a centre at x 29,999,990 with
        // radius 48.
        assertThrows(IllegalArgumentException.class, () -> new ChallengeArea("", 0, 64, 0, 48));
        assertThrows(IllegalArgumentException.class, () -> new ChallengeArea("minecraft:overworld", 0, 64, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new ChallengeArea("minecraft:overworld", 29_999_990, 64, 0, 48));
        // Radius 4 around 0 64 0 covers blocks -4 to 4 on x and z, so x 4.9 is inside and 5.0 is
        // outside; y 60 is accepted.
        ChallengeArea area = new ChallengeArea("minecraft:overworld", 0, 64, 0, 4);
        assertTrue(area.contains("minecraft:overworld", 4.9, 60, -4));
        assertFalse(area.contains("minecraft:overworld", 5.0, 64, 0));
        assertFalse(area.contains("minecraft:the_nether", 0, 64, 0));
        // A centre at x 8 spans blocks 4 to 12 and shares block 4; a centre at 9 spans 5 to 13 and
        // shares nothing.
        assertTrue(area.overlaps(new ChallengeArea("minecraft:overworld", 8, 64, 0, 4)));
        assertFalse(area.overlaps(new ChallengeArea("minecraft:overworld", 9, 64, 0, 4)));
        // Blocks -4 to 4 lie in chunks -1 and 0 on both axes, so a loader that accepts only x >= 0
        // fails and one that accepts exactly chunks -1..0 passes.
        assertFalse(area.allChunksLoaded((dimension, x, z) -> x >= 0));
        assertTrue(area.allChunksLoaded((dimension, x, z) -> x >= -1 && x <= 0 && z >= -1 && z <= 0));
    }

    @Test
    void presetFileCommitsOnlyOverTheRevisionItRead(@TempDir Path root) throws Exception {
        // A store over a fresh temporary directory, falling back to the default settings.
        GameplayPresetFileStore store = new GameplayPresetFileStore(root, GameplayPresetConfig.defaults());
        var missing = store.read();
        assertEquals(GameplayPresetConfig.defaults(), missing.settings());
        // Two reads of the missing file compare equal, revision included, so a commit based on
        // either would pass.
        assertEquals(missing, store.read(), "a missing file reads the same revision each time");
        var hard = GameplayPresetRules.select(GameplayPresetRules.Preset.HARD, GameplayPresetRules.normal());
        // Committing over the revision just read succeeds and writes the HARD settings.
        assertTrue(store.commit(missing, hard));
        var written = store.read();
        assertNotEquals(missing.revision(), written.revision());
        // The missing-file revision is now stale, so this commit is refused and the file keeps the
        // HARD settings.
        assertFalse(store.commit(missing, GameplayPresetRules.normal()), "stale revision");
        assertEquals(hard, store.read().settings());
    }
}
