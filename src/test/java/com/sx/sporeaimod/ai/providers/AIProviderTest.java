/*
 * Runs the AI provider classes against a ChatCompletionsServer on a loopback port, checking the
 * last request body it received and the entries in TokenUsageLedger.SERVER. start brings up the
 * server and opens a ledger session, and options passes that session id into every request. A
 * measured reply adds one ledger entry with the reply's usage; a blank key, an HTTP error or a
 * dead port return no reply and add none. AIConnectionProbe is checked against the same three
 * outcomes, and the retry check is tested on hand-built reply envelopes.
 */
package com.sx.sporeaimod.ai.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.AIConnectionProbe;
import com.sx.sporeaimod.ai.AIProvider;
import com.sx.sporeaimod.ai.AIProviderTarget;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ChatCompletionsServer;

/** The providers against the stand-in chat-completions server on a loopback port. */
class AIProviderTest {
    static ChatCompletionsServer server;
    static String url;
    static long session;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the operating system pick a free port, which server.port() then reports for
        // the URLs.
        server = ChatCompletionsServer.start(0);
        url = "http://127.0.0.1:" + server.port() + "/chat/completions";
        // What the server start does in the mod; the ledger drops usage outside a session.
        session = TokenUsageLedger.SERVER.startSession();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static AIRequestOptions options(UUID mind) {
        // 200 is the token limit, sent as max_tokens; the session and mind id go with each request
        // so the ledger can credit the usage.
        return new AIRequestOptions(AIRequestRoute.DIALOGUE, 200, 0, 0, 0, session, mind,
                AIRequestOptions.Purpose.PLAYER_CHAT);
    }

    @Test
    void requestCarriesModelMessagesAndLimitAndReplyUsageIsRecorded() {
        UUID mind = UUID.randomUUID();
        // Starting at -1 means a positive value proves the observer was called with an estimate.
        AtomicInteger estimate = new AtomicInteger(-1);
        int before = TokenUsageLedger.SERVER.snapshot().size();
        // The key is given with spaces around it, and the request still goes out and gets a reply.
        String body = new OpenAICompatibleProvider().askMeasured(url, " local ", "stand-in", "You are a mind.",
                "hello there", options(mind), estimate::set);

        JsonObject sent = JsonParser.parseString(server.lastRequest()).getAsJsonObject();
        assertEquals("stand-in", sent.get("model").getAsString());
        assertEquals(200, sent.get("max_tokens").getAsInt());
        assertEquals(false, sent.get("stream").getAsBoolean());
        var messages = sent.getAsJsonArray("messages");
        // Exactly two messages: the system prompt and the user text.
        assertEquals(2, messages.size());
        assertEquals("system", messages.get(0).getAsJsonObject().get("role").getAsString());
        // The system content is the given prompt with JSON_REMINDER appended after it.
        assertEquals("You are a mind." + OpenAICompatibleProvider.JSON_REMINDER,
                messages.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals("hello there", messages.get(1).getAsJsonObject().get("content").getAsString());
        assertTrue(estimate.get() > 0, "estimate observer fed before sending");

        JsonObject reply = JsonParser.parseString(body).getAsJsonObject();
        String content = reply.getAsJsonArray("choices").get(0).getAsJsonObject()
                .getAsJsonObject("message").get("content").getAsString();
        // The body comes back whole: its content is the decision the dialogue handler reads.
        assertTrue(JsonParser.parseString(content).getAsJsonObject().has("response"), content);
        var entries = TokenUsageLedger.SERVER.snapshot();
        // One measured call adds exactly one ledger entry, so the newest entry belongs to it.
        assertEquals(before + 1, entries.size());
        var entry = entries.get(entries.size() - 1);
        JsonObject usage = reply.getAsJsonObject("usage");
        // The entry's input and output counts equal the reply's prompt_tokens and
        // completion_tokens.
        assertEquals(usage.get("prompt_tokens").getAsLong(), entry.input());
        assertEquals(usage.get("completion_tokens").getAsLong(), entry.output());
        assertEquals(mind, entry.mindId());
        assertEquals(AIRequestOptions.Purpose.PLAYER_CHAT, entry.purpose());
        assertEquals(AIRequestRoute.DIALOGUE, entry.route());
    }

    @Test
    void volcengineAppendsThePathToItsBaseUrlAndStatesThinkingOff() {
        String base = "http://127.0.0.1:" + server.port() + "/api/v3/";
        // The base ends in "/api/v3/"; the reply carries "choices", so the path built from this
        // base reached the completions handler.
        String body = new VolcengineProvider().ask(base, "local", "doubao", "s", "u", options(null));
        assertTrue(body.contains("\"choices\""), body);
        JsonObject sent = JsonParser.parseString(server.lastRequest()).getAsJsonObject();
        // The body sent carries a thinking object with type "disabled".
        assertEquals("disabled", sent.getAsJsonObject("thinking").get("type").getAsString());
    }

    @Test
    void blankKeyHttpErrorAndNoServerGiveNoReplyAndRecordNothing() throws Exception {
        OpenAICompatibleProvider provider = new OpenAICompatibleProvider();
        int requests = server.requestCount();
        int entries = TokenUsageLedger.SERVER.snapshot().size();
        // A blank key sends nothing and gives the marker the dialogue handler rejects.
        assertEquals(AIProvider.MISSING_KEY_REPLY, provider.ask(url, "  ", "stand-in", "s", "u", options(null)));
        // The request count did not move, so a blank key never opened a connection.
        assertEquals(requests, server.requestCount());
        // A path the server answers 404.
        String wrongPath = "http://127.0.0.1:" + server.port() + "/v1/models";
        // The 404 answer gives an empty reply, yet the request count shows the server did receive
        // it.
        assertEquals("", provider.ask(wrongPath, "local", "stand-in", "s", "u", options(null)));
        assertEquals(requests + 1, server.requestCount());
        // A server is started and stopped at once, which leaves a known port with nothing
        // listening there.
        ChatCompletionsServer gone = ChatCompletionsServer.start(0);
        String closed = "http://127.0.0.1:" + gone.port() + "/chat/completions";
        gone.stop();
        assertEquals("", provider.ask(closed, "local", "stand-in", "s", "u", options(null)));
        // None of the three failed calls added a ledger entry.
        assertEquals(entries, TokenUsageLedger.SERVER.snapshot().size());

        // The connection test classifies the same outcomes.
        UUID mind = UUID.randomUUID();
        // Each probe result pairs a status with the HTTP code: 200 for success, 404 for the wrong
        // path and 0 when no connection was made.
        assertEquals(new AIConnectionProbe.Result(AIConnectionProbe.Status.SUCCESS, 200),
                AIConnectionProbe.send(new AIProviderTarget("CUSTOM", url, "local", "m"), mind, session));
        assertEquals(new AIConnectionProbe.Result(AIConnectionProbe.Status.NOT_FOUND, 404),
                AIConnectionProbe.send(new AIProviderTarget("CUSTOM", wrongPath, "local", "m"), mind, session));
        assertEquals(new AIConnectionProbe.Result(AIConnectionProbe.Status.NETWORK_ERROR, 0),
                AIConnectionProbe.send(new AIProviderTarget("CUSTOM", closed, "local", "m"), mind, session));
        // An empty key gives CONFIG_REQUIRED; only the status is checked here.
        assertEquals(AIConnectionProbe.Status.CONFIG_REQUIRED,
                AIConnectionProbe.send(new AIProviderTarget("CUSTOM", url, "", "m"), mind, session).status());
    }

    @Test
    void onlyAFinishedNonJsonReplyIsAskedAgain() {
        // A reply that finished with "stop" and holds no JSON returns its text, which marks it for
        // another attempt.
        assertEquals("Sure! Here you go.", OpenAICompatibleProvider.contentNeedingRetry(envelope("Sure! Here you go.", "stop")));
        // Text with a JSON object inside, even wrapped in prose, is not retried.
        assertNull(OpenAICompatibleProvider.contentNeedingRetry(envelope("ok {\"respond\":true} done", "stop")));
        // A reply cut off by "length" is not retried, though its JSON is incomplete.
        assertNull(OpenAICompatibleProvider.contentNeedingRetry(envelope("{\"respond\":tr", "length")));
        // A body that is not a reply envelope at all gives null.
        assertNull(OpenAICompatibleProvider.contentNeedingRetry("not an envelope"));
    }

    /**
     * Builds the smallest envelope the retry check reads: choices holding one choice with
     * message.content and finish_reason.
     */
    static String envelope(String content, String finish) {
        JsonObject message = new JsonObject();
        message.addProperty("content", content);
        JsonObject choice = new JsonObject();
        choice.add("message", message);
        choice.addProperty("finish_reason", finish);
        JsonObject root = new JsonObject();
        var choices = new com.google.gson.JsonArray();
        choices.add(choice);
        root.add("choices", choices);
        return root.toString();
    }
}
