/*
 * A provider profile can carry a mind on its own only when a request could actually be sent with
 * it: the same URL, key and model check AIClient applies before every request.
 */
package com.sx.sporeaimod.ai;

public final class MindAIIndependentProviderRules {
    private MindAIIndependentProviderRules() {
    }

    public static boolean isComplete(MindAIRoutingProfileCatalog.ProviderProfile profile) {
        return profile != null
                && AICredentialReadiness.check(profile.target()) == AICredentialReadiness.Status.CONFIGURED;
    }
}
