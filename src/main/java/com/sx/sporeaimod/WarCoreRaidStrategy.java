/*
 * The core-raid part of an adopted war plan: RAID_CORE starts an autonomous raid on the campaign's
 * other mind, one deployment batch strong (WarTuning.deploymentMaxBatch); RETREAT, SEEK_TRUCE and
 * ACCEPT_SURRENDER call the mind's active raids on that mind back (ended as RETREAT_ORDER). Other
 * actions leave raids as they are.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class WarCoreRaidStrategy {
    private WarCoreRaidStrategy() {
    }

    /**
     * Acts on a decision already adopted for request.mindId, working on the overworld's
     * MultiMindWorldData; nothing happens when the request's mind is not a side of the requested
     * campaign.
     */
    public static void accept(MinecraftServer server, WarStrategyRequest request,
                              WarStrategyRuntimeRules.Decision decision) {
        // Any null input, including a decision without a plan, ends the call without effect or
        // log.
        if (server == null || request == null || decision == null || decision.plan() == null) return;
        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        UUID opponent = opponent(state, request);
        if (opponent == null) return;
        // The overworld game time is the start tick handed to the raid service.
        long now = server.overworld().getGameTime();
        switch (decision.plan().action()) {
            case RAID_CORE -> {
                // A configured batch of zero or less is raised to one, so a raid always asks for
                // at least one unit: a batch of 0 gives 1, a batch of 6 stays 6.
                int units = Math.max(1, WarTuning.fromConfig().deploymentMaxBatch());
                WarDispatchResult result = WarCoreRaidService.startAutonomous(
                        server, request.mindId(), opponent, units, now);
                // A refused raid is only logged, with the service's reason; nothing is retried.
                Sporeai.LOGGER.info("[WarAI] core raid mind={} target={} accepted={} reason={}",
                        request.mindId(), opponent, result.accepted(), result.reason());
            }
            case RETREAT, SEEK_TRUCE, ACCEPT_SURRENDER -> {
                // The loop walks a snapshot, so changes cancelWarCoreRaidTask makes to the stored
                // raids cannot disturb the iteration.
                for (WarCoreRaidRecord raid : List.copyOf(state.getWarCoreRaids())) {
                    // Only active raids sent by this mind at this opponent are ended; the
                    // opponent's raids and raids on other minds stay.
                    if (raid.active() && request.mindId().equals(raid.sourceMindId())
                            && opponent.equals(raid.targetMindId())) {
                        state.cancelWarCoreRaidTask(raid.taskId(), WarCoreRaidEndReason.RETREAT_ORDER);
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Returns the other side of the first campaign whose derived id matches and that contains the
     * mind, or null when none does.
     */
    private static UUID opponent(MultiMindWorldData state, WarStrategyRequest request) {
        for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            // The id is recomputed from the two mind ids, so a match needs the request's id to
            // come from campaignIdFor as well.
            if (!request.campaignId().equals(WarStrategyFactRules.campaignIdFor(
                    campaign.firstMindId(), campaign.secondMindId()))) continue;
            if (request.mindId().equals(campaign.firstMindId())) return campaign.secondMindId();
            if (request.mindId().equals(campaign.secondMindId())) return campaign.firstMindId();
        }
        return null;
    }
}
