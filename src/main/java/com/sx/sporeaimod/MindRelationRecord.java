/*
 * The relation of one unordered pair of minds; MultiMindWorldData stores it with the smaller UUID
 * first. truceUntil is the game tick a TRUCE runs to. majorEvents are the latest events that
 * changed the relation, oldest first.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

public record MindRelationRecord(UUID firstMindId, UUID secondMindId, MindRelationState state, long truceUntil,
        List<MindRelationEvent> majorEvents) {
    /** A null event list reads as empty; the list is copied, so the record stays immutable. */
    public MindRelationRecord {
        majorEvents = majorEvents == null ? List.of() : List.copyOf(majorEvents);
    }

    public MindRelationRecord(UUID firstMindId, UUID secondMindId, MindRelationState state, long truceUntil) {
        this(firstMindId, secondMindId, state, truceUntil, List.of());
    }
}
