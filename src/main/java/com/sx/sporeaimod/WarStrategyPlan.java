/*
 * A mind's adopted war strategy in one campaign: the action, the targets it names (candidate target
 * ids at decision time) and the game tick it was decided at.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

public record WarStrategyPlan(UUID campaignId, UUID mindId, WarStrategyAction action, List<UUID> targetIds,
        long decidedTick, WarStrategyTrigger trigger) {
    public WarStrategyPlan {
        targetIds = targetIds == null ? List.of() : List.copyOf(targetIds);
    }
}
