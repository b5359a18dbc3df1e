/*
 * One detachment a plan sends: units of mindId gathered at sourceNodeId for action against targetId
 * (an enemy node for ATTACK, the own node held for DEFEND and LAST_STAND).
 */
package com.sx.sporeaimod;

import java.util.UUID;

public record WarDetachmentRecord(UUID detachmentId, UUID campaignId, UUID mindId, WarStrategyAction action,
        UUID sourceNodeId, UUID targetId, long createdTick) {
}
