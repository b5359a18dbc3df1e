/*
 * Boots a hosted game with a config that sets three keys, and checks that the mod is constructed
 * and that a script of chat, ticks and a command runs. It also checks that in-range config values
 * take effect while an out-of-range one leaves the default in place. The last test follows a bound
 * mind girl end to end: registered renderer, attributes, HUD lines, then her death leaving a core
 * that saves the player from a lethal hit. All three tests share one game, so the third runs in
 * the world left by the first.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.HostScript;

class StartTest {
    static HostScript game;

    @BeforeAll
    static void start() {
        // MAX_AFFECTION is given 5000.0, which the config test expects to be refused in favour of
        // the default.
        game = new HostScript("CHALLENGE_MAX_ACTIVE = 7\nMAX_AFFECTION = 5000.0\nAI_PROVIDER_PRESET = \"CUSTOM\"\n");
    }

    @AfterAll
    static void stop() {
        game.host.stop();
    }

    @Test
    void hostLoadsTheModAndRunsAScript() {
        assertTrue(game.printed().contains("[host] constructed com.sx.sporeaimod.Sporeai"));
        int before = game.host.server().getTickCount();
        String out = game.run("hello hive", "tick 20", "/sporeai");
        assertTrue(out.contains("[chat] <Player> hello hive"), out);
        // The chat line and the command use no ticks, so only "tick 20" advances the count, by
        // exactly 20.
        assertEquals(before + 20, game.host.server().getTickCount());
    }

    @Test
    void configFileChangesHiveConfigAndOutOfRangeKeepsDefault() {
        assertEquals(7, HiveConfig.CHALLENGE_MAX_ACTIVE.get());
        assertEquals(HiveConfig.AIProviderPreset.CUSTOM, HiveConfig.AI_PROVIDER_PRESET.get());
        // 5000.0 was out of range, so the default of 200.0 stays.
        assertEquals(200.0, HiveConfig.MAX_AFFECTION.get());
    }

    @Test
    void aBoundMindGirlHasHerAttributesTheHudShowsHerAndHerCoreRescuesTheDyingPlayerWithTheTotemAnimation() {
        // Summons her at 2,64,2 under the name "girl", binds her through interaction and runs 25
        // ticks.
        String out = game.run("summon spore_ai:mind_girl 2 64 2 girl", "interact girl", "tick 25");
        // The renderer registered at the client's start names a texture the mod ships.
        assertTrue(game.printed().contains("renderer for spore_ai:mind_girl: HumanoidMobRenderer, texture spore_ai:textures/entity/mind_girl.png\n"));
        // Finds her among entities within 10 blocks of the player's bounding box.
        LivingEntity girl = (LivingEntity) game.host.server().overworld().getEntities(null,
                game.host.player().getBoundingBox().inflate(10), e -> e instanceof HumanoidMindEntity).get(0);
        assertEquals(0.3, girl.getAttributeValue(Attributes.MOVEMENT_SPEED));
        assertEquals(2.0, girl.getAttributeValue(Attributes.ATTACK_DAMAGE));
        String shortId = MindIdentityManager.shortId(MindIdentityManager.ensureMindId(girl));
        // The HUD line drawn at 4,4 names her with a short id, derived from her mind id, that must
        // match the one computed here.
        assertTrue(out.contains("4,4 spore_ai.hud.mind[心智娘-" + shortId + ", " + shortId + "]"), out);
        assertTrue(out.contains("spore_ai.hud.body[[overworld] X:2 Y:64 Z:2]"), out);
        // Her fall leaves the dormant core, which takes the lethal hit for the player.
        out = game.run("attack girl 1000", "tick 2", "summon minecraft:zombie 3 64 3 z", "hurt z 100", "tick 1");
        // Full health after the zombie's hit shows the core took the lethal damage.
        assertTrue(out.contains("[host] Player health 20.0/20.0"), out);
        assertTrue(out.contains("[item activation] spore_ai:hive_totem"), out);
    }
}
