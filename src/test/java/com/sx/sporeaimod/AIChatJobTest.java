package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ChatCompletionsServer;
import standin.HostScript;

/** The mod's own AI request: a player's chat line reaches the stand-in server and the mind answers. */
class AIChatJobTest {
    static ChatCompletionsServer ai;
    static HostScript game;

    @BeforeAll
    static void start() throws Exception {
        ai = ChatCompletionsServer.start(0);
        game = new HostScript("AI_PROVIDER_PRESET = \"CUSTOM\"\nAPI_URL = \"http://127.0.0.1:" + ai.port()
                + "/chat/completions\"\nAPI_KEY = \"local\"\nMODEL = \"stand-in\"\n");
        game.send(AIModePayloads.begin(AIModeProtocol.Operation.SNAPSHOT, false, null));
        UUID token = AIModePayloads.clientSnapshot().snapshot().token();
        game.send(AIModePayloads.begin(AIModeProtocol.Operation.CHANGE, true, token));
        assertEquals(AIModeProtocol.Status.APPLIED, AIModePayloads.clientSnapshot().status());
    }

    @AfterAll
    static void stop() {
        game.host.stop();
        ai.stop();
    }

    @Test
    void chatToTheMindIsAnsweredByTheModelOnTheThinkAfterTheApiSpacing() throws Exception {
        UUID mind = HiveWorldData.get(game.host.server().overworld()).getActiveMind(game.host.player().getUUID());
        String out = game.run("hello mind, how are you");
        // Login set the last API tick to 0, and calls are spaced 100 ticks apart.
        out += game.run("tick " + (99 - game.host.server().getTickCount()));
        Thread.sleep(200);
        assertEquals(0, ai.requestCount());
        out += game.run("tick 1");
        for (int waited = 0; waited < 10_000 && !out.contains("我听到了"); waited += 10) {
            Thread.sleep(10);
            out += game.run("tick 1");
        }
        assertEquals(1, ai.requestCount());
        assertTrue(ai.lastRequest().contains("hello mind, how are you"), ai.lastRequest());
        String reply = out.lines().filter(l -> l.contains("我听到了")).findFirst().orElse(out);
        // The content of choices[0].message.content, unwrapped and read as the mind's response.
        assertTrue(reply.matches("\\[chat] \\[.+ -> Player] 我听到了：.*hello mind, how are you.*"), reply);
        assertFalse(reply.contains("{"), reply);
        var entry = TokenUsageLedger.SERVER.snapshot().get(0);
        assertEquals(mind, entry.mindId());
        assertEquals(AIRequestOptions.Purpose.PLAYER_CHAT, entry.purpose());
        assertTrue(entry.input() > 0 && entry.output() > 0);
    }
}
