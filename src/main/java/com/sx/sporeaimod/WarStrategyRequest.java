/*
 * One ask for a mind's war strategy: tick is when it was made or last refreshed, targetIds the
 * candidate targets known then (empty until facts are assembled).
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

public record WarStrategyRequest(UUID campaignId, UUID mindId, WarStrategyTrigger trigger, long tick,
        List<UUID> targetIds) {
    public WarStrategyRequest {
        targetIds = targetIds == null ? List.of() : List.copyOf(targetIds);
    }

    public WarStrategyRequestKey key() {
        return new WarStrategyRequestKey(campaignId, mindId);
    }
}
