/*
 * Checks the AI layer on a hosted server with an empty config. One test shows the token ledger
 * drops a record stamped with a session other than the captured one. The other shows a saved
 * routing selection sends one mind to its provider and request profiles, while any other mind
 * keeps the global target and gets no request override.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.AIProviderTarget;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.AIUsageLogger;
import com.sx.sporeaimod.ai.MindAIProviderResolver;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;
import com.sx.sporeaimod.ai.MindAIRoutingRegistry;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;
import java.nio.file.Files;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.HostScript;

/** The AI layer as far as it stands apart from the core cycle: token ledger, routing, readiness. */
class AILayerTest {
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
    void usageCapturedOutsideThisServerSessionIsDropped() {
        var ledger = com.sx.sporeaimod.ai.TokenUsageLedger.SERVER;
        int before = ledger.snapshot().size();
        // captureSession() + 1 differs from the current session, so the record must be dropped and
        // the size stay the same.
        ledger.record(ledger.captureSession() + 1, 0, AIRequestRoute.ACTION, AIUsageLogger.UsageSnapshot.unknown(),
                UUID.randomUUID(), AIRequestOptions.Purpose.UNKNOWN);
        assertEquals(before, ledger.snapshot().size());
    }

    @Test
    void savedSelectionRoutesTheMindToItsProfileAndOthersKeepTheGlobalTarget() throws Exception {
        // Writes one provider profile, fast, and one request profile, short, which caps output at
        // 64 tokens. The port-9 address is only resolved here, never called.
        Files.writeString(MindAIRoutingProfileConfig.file(), "{\"providerProfiles\":{\"fast\":{\"displayName\":\"Fast\","
                + "\"provider\":\"CUSTOM\",\"apiUrl\":\"http://127.0.0.1:9/chat/completions\",\"apiKey\":\"k\",\"model\":\"m\"}},"
                + "\"requestProfiles\":{\"short\":{\"displayName\":\"Short\",\"maxOutputTokensCap\":64}}}");
        UUID mind = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        HiveWorldData hive = HiveWorldData.get(game.host.server().overworld());
        hive.registerMind(mind, "A");
        // Reading the revision first lets the test see that saving a selection raises it.
        long before = MindAIRoutingRegistry.global().revision();
        hive.setMindAIRoutingSelection(mind, new MindAIRoutingSelection("fast", "short"));
        assertTrue(MindAIRoutingRegistry.global().revision() > before);
        AIProviderTarget global = new AIProviderTarget("DEEPSEEK", "https://api.example/chat/completions", "g", "model");
        MindAIProviderResolver resolver = new MindAIProviderResolver(MindAIRoutingRegistry.global().providerPolicy());
        assertEquals("m", resolver.resolve(mind, global).model());
        // assertSame shows that a mind with no selection gets the very same global target object
        // back.
        assertSame(global, resolver.resolve(other, global));
        var options = new AIRequestOptions(AIRequestRoute.ACTION, 768, 0, 0, 0);
        // The request's own 768-token budget is overridden by the profile's cap of 64.
        assertEquals(64, MindAIRoutingRegistry.global().requestProfilePolicy().resolveOverride(mind, options).maxOutputTokensCap());
        assertNull(MindAIRoutingRegistry.global().requestProfilePolicy().resolveOverride(other, options));
    }
}
