/*
 * A named request profile from the routing catalog. Its cap can only lower a request's output
 * budget; zero or less means no cap.
 */
package com.sx.sporeaimod.ai;

public record MindAIRequestProfile(String displayName, int maxOutputTokensCap) {
    public MindAIRequestProfile {
        displayName = displayName == null ? "" : displayName.trim();
        maxOutputTokensCap = Math.max(0, maxOutputTokensCap);
    }
}
