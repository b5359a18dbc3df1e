/*
 * Drives the dispatch and request jobs through one shared HostScript game, so every test sees the
 * same world. Startup registers a second mind named "Foe", places its core entity at 40 64 0 and
 * stores a territory node there, which gives dispatch a named target. Tests send commands or chat
 * lines with game.run, then read raids from MultiMindWorldData and nutrients from HiveWorldData.
 * Because raid records outlive a test, a step before each test deletes them all. Delivered items
 * are checked by counting dropped item stacks around the player.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.HostScript;

/** /dispatch and /request and their chat forms, offline (AI mode off), as the player reaches them. */
class WarJobsTest {
    /**
     * Static and created once in start, so all four tests and the stop hook act on the same game
     * and the same raid and item state.
     */
    static HostScript game;
    /**
     * The mind HiveWorldData reports as active for the player right after startup; dispatch raids
     * name it as their source and request costs are paid from its nutrients.
     */
    static UUID mine;
    /**
     * A random id registered under the name "Foe", which the dispatch tests name as the target
     * mind.
     */
    static UUID foe;

    @BeforeAll
    static void start() {
        // The host is built from a one-line config text that sets YANDERE_AFFECTION_THRESHOLD to 0
        // for the whole class.
        game = new HostScript("YANDERE_AFFECTION_THRESHOLD = 0\n");
        ServerLevel overworld = game.host.server().overworld();
        mine = HiveWorldData.get(overworld).getActiveMind(game.host.player().getUUID());
        // A second mind "Foe" whose core stands at 40 64 0.
        foe = UUID.randomUUID();
        HiveWorldData.get(overworld).registerMind(foe, "Foe");
        // The cast requires the registry entry to create a Mob; any other entity type fails here
        // with a ClassCastException before a test runs.
        Mob core = (Mob) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:knight")).create(overworld);
        core.moveTo(40, 64, 0, 0, 0);
        overworld.addFreshEntity(core);
        MindAffiliationManager.markDeployed(core, foe);
        // The node records the core's UUID and the same 40 64 0 position, so the core entity and
        // the territory record both place Foe there.
        MultiMindWorldData.get(overworld).putTerritoryNode(new TerritoryNodeRecord(UUID.randomUUID(), foe,
                "minecraft:overworld", new BlockPos(40, 64, 0), core.getUUID(), true, 0L));
    }

    @AfterAll
    static void stop() {
        game.host.stop();
    }

    /** Each test starts with the source mind's raid cooldown over. */
    @BeforeEach
    void forgetRaids() {
        MultiMindWorldData state = state();
        // Removes every stored raid by task id, finished or not, and does not look at its state.
        state.getWarCoreRaids().forEach(raid -> state.removeWarCoreRaid(raid.taskId()));
    }

    static MultiMindWorldData state() {
        return MultiMindWorldData.get(game.host.server().overworld());
    }

    /**
     * Only records whose active() is true count, so tests check this filtered view rather than the
     * raw stored list.
     */
    static List<WarCoreRaidRecord> activeRaids() {
        return state().getWarCoreRaids().stream().filter(WarCoreRaidRecord::active).toList();
    }

    /**
     * The nutrient count is the active mind's infection points, read fresh on each call so
     * before-and-after values can be compared.
     */
    static int nutrients() {
        return HiveWorldData.get(game.host.server().overworld()).getMindInfectionPoints(mine);
    }

    @Test
    void dispatchCommandStartsARaidOnANamedCoreAndCancelsIt() {
        // "Nobody" is not a registered mind, so even at Foe's core position the reply gives the
        // target_near_destination reason and no raid starts.
        String out = game.run("/dispatch new 2 40 64 0 Nobody");
        assertTrue(out.contains("spore_ai.dispatch.reason.target_near_destination"), out);
        assertTrue(activeRaids().isEmpty());

        // Arguments are the mode, the unit count, the x y z position and the target mind's name;
        // the started key echoes the count and coordinates.
        out = game.run("/dispatch new 2 40 64 0 Foe");
        assertTrue(out.contains("spore_ai.dispatch.started[2, 40, 64, 0]"), out);
        WarCoreRaidRecord raid = activeRaids().getFirst();
        // Comparing two four-item lists checks source, target, mode and unit count in one
        // assertion, with mode "new" and 2 units.
        assertEquals(List.of(mine, foe, "new", 2), List.of(raid.sourceMindId(), raid.targetMindId(), raid.mode(),
                raid.requestedUnits()));
        assertEquals(game.host.player().getUUID(), raid.requestedBy());

        int before = nutrients();
        // Forty ticks give the raid time to make its new units, so the nutrient count must have
        // dropped below the earlier reading.
        game.host.tick(40);
        assertTrue(nutrients() < before, "the new units are paid from the mind's nutrients");
        out = game.run("/dispatch cancel");
        assertTrue(out.contains("[chat] spore_ai.dispatch.cancelled[1]"), out);
        assertTrue(out.contains("spore_ai.core_raid.reason.PLAYER_CANCELLED"), out);
        assertTrue(activeRaids().isEmpty());
    }

    @Test
    void dispatchChatWaitsForItsDetailsThenOrdersAndCancels() {
        // The chat trigger alone carries no details, so the reply asks for them and the next chat
        // line supplies them.
        String out = game.run("派兵");
        assertTrue(out.contains("spore_ai.dispatch.chat_details"), out);
        // The target is written in lower case as "foe" and still starts the raid at Foe's core
        // position.
        out = game.run("new 1 40 64 0 foe");
        assertTrue(out.contains("spore_ai.dispatch.started[1, 40, 64, 0]"), out);
        // No "<Player>" line means the detail line was taken as an order and not echoed as
        // ordinary chat.
        assertFalse(out.contains("<Player>"), out);
        assertEquals(1, activeRaids().size());
        out = game.run("cancel dispatch");
        assertTrue(out.contains("[chat] spore_ai.dispatch.cancelled[1]"), out);
        assertTrue(activeRaids().isEmpty());
    }

    @Test
    void requestItemCommandDeliversAKnownItemAndRefusesOthers() {
        game.host.tick(100);
        int before = nutrients();
        // A sword stacks to 1, so 3 asked give 1, at 4 nutrients (the diamond tier).
        String out = game.run("/request item minecraft:diamond_sword 3");
        // The inserted key shows a count of 1 twice for the diamond sword, matching the single
        // sword found on the ground.
        assertTrue(out.contains("spore_ai.action_feedback.inserted[1, 1, item.minecraft.diamond_sword]"), out);
        assertEquals(1, thrown("minecraft:diamond_sword"));
        assertEquals(before - 4, nutrients());

        // Two commands in one run: an unknown item id, and a count of 65 that the command parser
        // refuses because its limit is 64.
        out = game.run("/request item minecraft:no_such_item", "/request item minecraft:stone 65");
        assertTrue(out.contains("spore_ai.text.3c4ba1715fd8"), out);
        assertTrue(out.contains("Integer must not be more than 64"), out);
        // Neither refused request costs anything, so nutrients still stand 4 below the first
        // reading.
        assertEquals(before - 4, nutrients());
    }

    @Test
    void requestTypedAsChatTakesTheSamePathAndSharesItsRateLimit() {
        game.host.tick(100);
        // The same request typed twice as chat: the first delivers 3 dirt, the second is refused
        // by the cooldown shared with the command form.
        String out = game.run("request item minecraft:dirt 3", "request item minecraft:dirt 1");
        assertTrue(out.contains("spore_ai.action_feedback.inserted[3, 3, item.minecraft.dirt]"), out);
        assertTrue(out.contains("spore_ai.offline_item.cooldown"), out);
        assertFalse(out.contains("<Player>"), out);
        // Exactly 3 dirt lie near the player, so the refused second request dropped nothing.
        assertEquals(3, thrown("minecraft:dirt"));
    }

    /**
     * Sums the counts of item stacks whose registry key equals itemId inside the player's block
     * box grown by 8 on every side, a 17-block cube; stacks farther away or already picked up are
     * not counted.
     */
    static int thrown(String itemId) {
        var player = game.host.player();
        return player.serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(player.blockPosition()).inflate(8),
                        item -> BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).toString().equals(itemId))
                .stream().mapToInt(item -> item.getItem().getCount()).sum();
    }
}
