/*
 * What a retained plan is checked against before it is reused: the legal actions and targets now.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

public record WarStrategySnapshotContext(UUID campaignId, UUID mindId, List<WarStrategyAction> legalActions,
        List<UUID> candidateTargetIds) {
    public WarStrategySnapshotContext {
        legalActions = legalActions == null ? List.of() : List.copyOf(legalActions);
        candidateTargetIds = candidateTargetIds == null ? List.of() : List.copyOf(candidateTargetIds);
    }
}
