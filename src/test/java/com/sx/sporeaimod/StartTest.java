package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.HostScript;

class StartTest {
    static HostScript game;

    @BeforeAll
    static void start() {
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
        assertEquals(before + 20, game.host.server().getTickCount());
    }

    @Test
    void configFileChangesHiveConfigAndOutOfRangeKeepsDefault() {
        assertEquals(7, HiveConfig.CHALLENGE_MAX_ACTIVE.get());
        assertEquals(HiveConfig.AIProviderPreset.CUSTOM, HiveConfig.AI_PROVIDER_PRESET.get());
        assertEquals(200.0, HiveConfig.MAX_AFFECTION.get());
    }

    @Test
    void registeredItemAndMindGirlEntityType() {
        assertEquals(ResourceLocation.fromNamespaceAndPath("spore_ai", "hive_totem"),
                BuiltInRegistries.ITEM.getKey(Sporeai.HIVE_TOTEM.get()));
        Entity girl = Sporeai.MIND_GIRL.get().create(game.host.server().overworld());
        assertTrue(girl instanceof HumanoidMindEntity);
    }

    @Test
    void statsAndAnimationPayloadsReachTheClient() {
        Sporeai.SyncStatsPayload stats = new Sporeai.SyncStatsPayload(42.5, 7, 3, "Mira", "ab12", "00000000-0000-0000-0000-000000000001", 2, true, false, "1,64,2");
        String out = game.run();
        game.host.player().connection.send(stats);
        game.host.player().connection.send(new Sporeai.TriggerAnimPayload());
        game.host.tick(1);
        out = game.printed();
        assertTrue(out.contains("[payload server -> client] spore_ai:sync_stats"), out);
        assertEquals(stats, SporeaiClient.ClientData.stats);
        assertEquals("00000000-0000-0000-0000-000000000001", SporeaiClient.ClientData.mindUuid);
        assertEquals(1, SporeaiClient.ClientData.animations);
    }
}
