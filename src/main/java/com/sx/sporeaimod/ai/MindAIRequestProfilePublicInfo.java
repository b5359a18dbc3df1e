/*
 * What a player sees of a request profile: its name and output cap (0 = no cap).
 */
package com.sx.sporeaimod.ai;

public record MindAIRequestProfilePublicInfo(String displayName, int maxOutputTokensCap) {
    public MindAIRequestProfilePublicInfo {
        displayName = displayName == null ? "" : displayName;
        maxOutputTokensCap = Math.max(0, maxOutputTokensCap);
    }
}
