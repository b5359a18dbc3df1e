/*
 * Whether an answer asked under one campaign still applies: the campaign is still open, it is the
 * same war (same two minds, same start) and the two minds are still in conflict.
 */
package com.sx.sporeaimod;

public final class WarStrategyCampaignContinuityRules {
    private WarStrategyCampaignContinuityRules() {
    }

    public static boolean current(WarCampaignRecord dispatched, WarCampaignRecord current, MindRelationState relation) {
        if (dispatched == null || current == null || relation != MindRelationState.CONFLICT) return false;
        return current == dispatched
                || (current.firstMindId().equals(dispatched.firstMindId())
                && current.secondMindId().equals(dispatched.secondMindId())
                && current.startedAt() == dispatched.startedAt());
    }
}
