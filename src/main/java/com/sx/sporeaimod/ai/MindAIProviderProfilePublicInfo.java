/*
 * What a player may see of a provider profile: its name and model, never its URL or key.
 */
package com.sx.sporeaimod.ai;

public record MindAIProviderProfilePublicInfo(String displayName, String publicModelName) {
    public MindAIProviderProfilePublicInfo {
        displayName = displayName == null ? "" : displayName;
        publicModelName = publicModelName == null ? "" : publicModelName;
    }
}
