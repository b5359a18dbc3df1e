/*
 * Drives one hosted server in AI mode against a local chat-completions server on a free port,
 * sending player chat lines and ticking until a line addressed to Player appears. Setup publishes
 * the peaceful gameplay preset and switches AI mode on through the snapshot-then-change token
 * exchange, so every test runs with the mode applied. All tests share the server, the request
 * counter and the token ledger. The first test is ordered first because it expects a request count
 * of zero and then one, and every other ask adds requests. Tests that need world actions wrap
 * their asks in actionsAllowed, which lowers the affection threshold and then restores it.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.ChatCompletionsServer;
import standin.HostScript;

/**
 * The mod's own AI request: a player's chat line reaches the stand-in server, the mind answers and
 * the decision it returns (summon, wishes, scout, provocation, metamorphosis) reaches the world.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AIChatJobTest {
    static ChatCompletionsServer ai;
    static HostScript game;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which the config text below reads back through
        // port().
        ai = ChatCompletionsServer.start(0);
        // The config text points the custom provider at the local server and names spore:knight as
        // the pursuit unit type.
        game = new HostScript("AI_PROVIDER_PRESET = \"CUSTOM\"\nAPI_URL = \"http://127.0.0.1:" + ai.port()
                + "/chat/completions\"\nAPI_KEY = \"local\"\nMODEL = \"stand-in\"\nPROTO_PURSUIT_UNITS = [\"spore:knight\"]\n");
        // Only a provocation sends hunters here, not the preset's own pursuit.
        GameplayPresetConfig.publish(GameplayPresetRules.select(GameplayPresetRules.Preset.PEACEFUL,
                GameplayPresetRules.normal()));
        // AI mode changes in two steps. A SNAPSHOT request yields a token, and only the CHANGE
        // that carries that token applies. The assert fails setup if the change was not APPLIED.
        game.send(AIModePayloads.begin(AIModeProtocol.Operation.SNAPSHOT, false, null));
        UUID token = AIModePayloads.clientSnapshot().snapshot().token();
        game.send(AIModePayloads.begin(AIModeProtocol.Operation.CHANGE, true, token));
        assertEquals(AIModeProtocol.Status.APPLIED, AIModePayloads.clientSnapshot().status());
    }

    @AfterAll
    static void stop() {
        // Publishing null clears the preset that start published.
        GameplayPresetConfig.publish(null);
        game.host.stop();
        ai.stop();
    }

    @Test
    @Order(1)
    void chatToTheMindIsAnsweredByTheModelOnTheThinkAfterTheApiSpacing() throws Exception {
        // The active mind is read before any chat so the ledger entry can be matched against it.
        UUID mind = HiveWorldData.get(game.host.server().overworld()).getActiveMind(game.host.player().getUUID());
        String out = game.run("hello mind, how are you");
        // Login set the last API tick to 0, and calls are spaced 100 ticks apart.
        out += game.run("tick " + (99 - game.host.server().getTickCount()));
        // The sleep gives a request sent too early time to reach the server before the zero count
        // is checked.
        Thread.sleep(200);
        assertEquals(0, ai.requestCount());
        // The hundredth tick since tick 0 makes the call due. awaitReply then keeps ticking until
        // the answer line is printed.
        out += game.run("tick 1");
        out += awaitReply(out);
        assertEquals(1, ai.requestCount());
        assertTrue(ai.lastRequest().contains("hello mind, how are you"), ai.lastRequest());
        // Takes the first line addressed to Player, and falls back to the whole output so a
        // failing assertion shows it.
        String reply = out.lines().filter(l -> l.contains(" -> Player] ")).findFirst().orElse(out);
        // The content of choices[0].message.content, unwrapped and read as the mind's response.
        assertTrue(reply.matches("\\[chat] \\[.+ -> Player] .+"), reply);
        // No brace in the line means the JSON answer was unwrapped rather than printed raw.
        assertFalse(reply.contains("{"), reply);
        // Index 0 is the first ledger entry of the session, which holds only because this test
        // runs first.
        var entry = TokenUsageLedger.SERVER.snapshot().get(0);
        assertEquals(mind, entry.mindId());
        assertEquals(AIRequestOptions.Purpose.PLAYER_CHAT, entry.purpose());
        // Both token counts must be positive, so usage was read from the response.
        assertTrue(entry.input() > 0 && entry.output() > 0);
        // The next line gets its own answer: the near-repeat filter keeps replies that open differently.
        assertTrue(ask("what do you see out there").contains(" -> Player] "));
    }

    @Test
    void summonWithACountBringsThatManyUnits() throws Exception {
        // Counting before and after keeps knights already in the world out of the result.
        long before = count("spore:knight");
        actionsAllowed(() -> ask("please summon 2 knights"));
        assertEquals(before + 2, count("spore:knight"));
    }

    @Test
    void itemAndBuffWishesAreGranted() throws Exception {
        actionsAllowed(() -> ask("give me 3 beef"));
        assertTrue(entities().anyMatch(e -> e instanceof ItemEntity item && item.getItem().getCount() == 3
                && BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).toString().equals("minecraft:beef")));
        actionsAllowed(() -> ask("give me strength 2"));
        // Strength 2 shows as amplifier 1, because effect amplifiers count from zero.
        assertEquals(1, game.host.player().getEffect(MobEffects.DAMAGE_BOOST).getAmplifier());
    }

    @Test
    void aHuntForAMonsterIsRefusedBeforeAnyPayment() throws Exception {
        long before = count("minecraft:zombie");
        String out = actionsAllowed(() -> ask("catch a zombie"));
        // The failure line carries the hunted type as its argument, and the zombie count must not
        // change.
        assertTrue(out.contains("stage.failed, spore_ai.text.cd1fdad6807b[minecraft:zombie]"), out);
        assertEquals(before, count("minecraft:zombie"));
    }

    @Test
    void aScoutOrderSendsAScoutAndItsAssaultWaveFollows() throws Exception {
        // Counts entities already within three blocks of (20, 20) on X and Z, so the later count
        // measures only the scout and the wave.
        long before = entities().filter(e -> Math.abs(e.getX() - 20) <= 3 && Math.abs(e.getZ() - 20) <= 3).count();
        // The extra 70 ticks give the assault wave time to arrive after the scout.
        String out = actionsAllowed(() -> ask("scout 20 64 20") + game.run("tick 70"));
        // The scout is tagged spore_scout and stands exactly on the target's X and Z.
        assertTrue(entities().anyMatch(e -> e.getTags().contains("spore_scout") && e.getX() == 20 && e.getZ() == 20));
        assertTrue(out.contains("[chat] spore_ai.text.448760f72ab8"), out);
        // The wave: four units within three blocks of the target, beside the scout.
        assertEquals(before + 5, entities().filter(e -> Math.abs(e.getX() - 20) <= 3 && Math.abs(e.getZ() - 20) <= 3).count());
    }

    @Test
    void anInsultTheModelFlagsStartsTheProvocationPursuit() throws Exception {
        // The local guess does not know these words; only the model's provocation field can start it.
        assertFalse(com.sx.sporeaimod.ai.PromptRouter.isProvocation("you are a useless fool"));
        // The 40 ticks after the reply give the pursuit time to put its tagged hunters in the
        // world.
        String out = ask("you are a useless fool") + game.run("tick 40");
        assertTrue(out.contains("你主动挑衅了我"), out);
        assertTrue(entities().anyMatch(e -> e.getTags().contains(ProtoHostilePursuitService.PURSUIT_TAG)));
    }

    @Test
    void theMetamorphosisAnswerReachesTheRitual() throws Exception {
        HiveWorldData data = HiveWorldData.get(game.host.server().overworld());
        UUID mind = data.getActiveMind(game.host.player().getUUID());
        // Setting ASKING makes the chat line count as an answer to the metamorphosis question.
        data.setMetaState(mind, MetamorphosisManager.ASKING);
        String out = ask("yes, I accept");
        assertEquals(MetamorphosisManager.ACCEPTED, data.getMetaState(mind));
        assertTrue(out.contains("[chat] spore_ai.metamorphosis.accepted"), out);
        // Resets the state to PROTO so later tests do not find the question still open.
        data.setMetaState(mind, MetamorphosisManager.PROTO);
    }

    /** Runs the line and the ticks until the mind answers it (calls are spaced 100 ticks apart). */
    static String ask(String line) throws InterruptedException {
        // Sends the line and then 100 ticks in one run, enough for the spaced call to become due.
        String out = game.run(line, "tick 100");
        return out + awaitReply(out);
    }

    static String awaitReply(String out) throws InterruptedException {
        String more = "";
        // Polls every 10 ms and ticks once each round, for at most 1000 rounds (10 000 ms). It
        // stops once the combined output holds a line to Player. Even on timeout it returns what
        // it collected, so the caller's assertion message shows it.
        for (int waited = 0; waited < 10_000 && !(out + more).contains(" -> Player] "); waited += 10) {
            Thread.sleep(10);
            more += game.run("tick 1");
        }
        return more;
    }

    /** World actions need affection at the threshold; the new mind has less, as a provocation needs. */
    static String actionsAllowed(Callable<String> steps) throws Exception {
        // A threshold of 0 lets any affection pass. The finally restores the config default even
        // if an ask throws.
        HiveConfig.YANDERE_AFFECTION_THRESHOLD.set(0);
        try {
            return steps.call();
        } finally {
            HiveConfig.YANDERE_AFFECTION_THRESHOLD.set(HiveConfig.YANDERE_AFFECTION_THRESHOLD.getDefault());
        }
    }

    static Stream<Entity> entities() {
        // Builds a fresh sequential stream over every overworld entity on each call.
        return StreamSupport.stream(game.host.server().overworld().getAllEntities().spliterator(), false);
    }

    static long count(String type) {
        // Matches on the registry id string, such as spore:knight.
        return entities().filter(e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals(type)).count();
    }
}
