/*
 * A mind's chosen provider profile and request profile; a blank id means the default.
 */
package com.sx.sporeaimod.ai;

public record MindAIRoutingSelection(String providerProfileId, String requestProfileId) {
    public MindAIRoutingSelection {
        providerProfileId = providerProfileId == null ? "" : providerProfileId;
        requestProfileId = requestProfileId == null ? "" : requestProfileId;
    }

    public boolean isEmpty() {
        return providerProfileId.isBlank() && requestProfileId.isBlank();
    }
}
