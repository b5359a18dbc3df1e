/*
 * A place a mind holds in the war theater. coreEntityId is set only on the mind's core node and
 * names the body registered as its core; changedAt is the game tick of the last change.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public record TerritoryNodeRecord(UUID nodeId, UUID ownerMindId, String dimension, BlockPos pos,
        UUID coreEntityId, boolean active, long changedAt) {
}
