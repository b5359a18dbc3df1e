/*
 * Turns an adopted deployment plan into detachments. ATTACK sends one detachment per named target
 * still among the candidates, drawn from the supplied nodes in turn; DEFEND and LAST_STAND post one
 * detachment on each supplied node. Detachment ids follow from campaign, mind, action, nodes and
 * tick, so the same plan always gives the same detachments.
 */
package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class WarDetachmentPlanningRules {
    private WarDetachmentPlanningRules() {
    }

    /**
     * Only PLANNED comes with detachments; every other outcome carries an empty list.
     */
    public enum Outcome {
        PLANNED,
        NOT_A_DEPLOYMENT_ACTION,
        ACTION_NOT_LEGAL,
        NO_SUPPLIED_NODES,
        NO_TARGETS
    }

    public record Request(UUID campaignId, UUID mindId, WarStrategyPlan plan, List<UUID> candidateTargetIds,
                          List<UUID> suppliedNodeIds, List<WarStrategyAction> legalActions, long tick) {
    }

    public record Result(Outcome outcome, List<WarDetachmentRecord> detachments) {
        public Result {
            // A null list becomes empty and any list is copied, so later changes to the caller's
            // list do not reach the result.
            detachments = detachments == null ? List.of() : List.copyOf(detachments);
        }
    }

    /**
     * Checks run in a fixed order (deployment action, legality, supplied nodes, then targets), and
     * the first that fails decides the outcome.
     */
    public static Result plan(Request request) {
        WarStrategyAction action = request.plan() == null ? null : request.plan().action();
        if (action == null || !action.deployment()) return new Result(Outcome.NOT_A_DEPLOYMENT_ACTION, List.of());
        // A null legal-action list counts as not legal.
        if (request.legalActions() == null || !request.legalActions().contains(action)) {
            return new Result(Outcome.ACTION_NOT_LEGAL, List.of());
        }
        List<UUID> sources = request.suppliedNodeIds() == null ? List.of() : request.suppliedNodeIds();
        if (sources.isEmpty()) return new Result(Outcome.NO_SUPPLIED_NODES, List.of());
        List<WarDetachmentRecord> detachments = new ArrayList<>();
        if (action == WarStrategyAction.ATTACK) {
            List<UUID> candidates = request.candidateTargetIds() == null ? List.of() : request.candidateTargetIds();
            for (UUID target : request.plan().targetIds()) {
                if (!candidates.contains(target)) continue;
                // Sources rotate by detachments made, not targets read, so skipped targets do not
                // advance it: targets A, B, C with sources X, Y give A from X, B from Y, C from X.
                UUID source = sources.get(detachments.size() % sources.size());
                detachments.add(detachment(request, action, source, target));
            }
            // This also covers a null candidate list, since then no target matches.
            if (detachments.isEmpty()) return new Result(Outcome.NO_TARGETS, List.of());
        } else {
            // Every deployment action other than ATTACK lands here, each node serving as both
            // source and target.
            for (UUID node : sources) detachments.add(detachment(request, action, node, node));
        }
        return new Result(Outcome.PLANNED, detachments);
    }

    private static WarDetachmentRecord detachment(Request request, WarStrategyAction action, UUID source, UUID target) {
        // A name-based UUID over all fields and the tick: the same request gives the same id
        // again, while a different tick gives a new one.
        UUID id = UUID.nameUUIDFromBytes(("spore_ai:war_detachment:" + request.campaignId() + ":" + request.mindId()
                + ":" + action + ":" + source + ":" + target + ":" + request.tick()).getBytes(StandardCharsets.UTF_8));
        return new WarDetachmentRecord(id, request.campaignId(), request.mindId(), action, source, target,
                request.tick());
    }
}
