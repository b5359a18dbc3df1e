package com.sx.sporeaimod;

import java.util.UUID;

/**
 * The relation of one unordered pair of minds; MultiMindWorldData stores it with the smaller UUID
 * first. truceUntil is the game tick a TRUCE runs to.
 */
public record MindRelationRecord(UUID firstMindId, UUID secondMindId, MindRelationState state, long truceUntil) {
}
