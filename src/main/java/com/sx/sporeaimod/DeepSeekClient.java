/*
 * Forwards requests to `AIClient`. For a mind-scoped request it captures the current AI mode if
 * none is given and asks with that mode. It then passes the raw reply through speech repair, whose
 * rewrite callback reuses the same mind, prompt, options and mode. The repaired text is returned
 * only if that mode is still accepted at the end, and an empty string otherwise.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.AIModeEpoch;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AuthoritativeSpeechRepair;

import java.util.UUID;

/**
 * Legacy facade over {@link AIClient}. Mind-scoped responses are repaired and
 * discarded if the captured AI mode is no longer accepted.
 */
@Deprecated(forRemoval = false)
public final class DeepSeekClient {
    private DeepSeekClient() {}

    public static String ask(String prompt) { return AIClient.ask(prompt); }

    public static String ask(String prompt, AIRequestOptions options) {
        return AIClient.ask(prompt, options);
    }

    public static String ask(UUID mindId, String prompt, AIRequestOptions options) {
        return ask(mindId, prompt, options, AIModeRuntime.captureCurrent());
    }

    public static String ask(UUID mindId, String prompt, AIRequestOptions options,
                             AIModeEpoch.Ticket mode) {
        String rawResponse = AIClient.ask(mindId, prompt, options, mode);
        String repaired = AuthoritativeSpeechRepair.repair(rawResponse,
                rewritePrompt -> AIClient.rewriteVisibleSpeech(
                        mindId, prompt, rewritePrompt, options, mode));
        // The mode is checked after both the request and the repair, so a mode change during
        // either of them discards the result.
        return AIModeRuntime.accepts(mode) ? repaired : "";
    }
}
