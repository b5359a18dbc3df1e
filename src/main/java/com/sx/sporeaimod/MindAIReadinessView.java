/*
 * Holds whether AI is enabled and independent for a mind, plus a configuration status, and maps
 * that status to a translation key.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AICredentialReadiness;

import java.util.Locale;

public record MindAIReadinessView(
        boolean aiEnabled,
        boolean independent,
        String configuration) {
    public MindAIReadinessView {
        try {
            // Any value that is not an AICredentialReadiness.Status name, null included, becomes
            // UNAVAILABLE.
            configuration = AICredentialReadiness.Status.valueOf(configuration).name();
        } catch (IllegalArgumentException | NullPointerException invalid) {
            configuration = "UNAVAILABLE";
        }
    }

    public String translationKey() {
        return "spore_ai.mind_readiness.config." + configuration.toLowerCase(Locale.ROOT);
    }
}
