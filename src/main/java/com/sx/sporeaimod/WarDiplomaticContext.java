/*
 * Where the two minds of a campaign stand with each other, as the strategy prompt and the decision
 * fingerprint see it: the relation state, the end of the last truce and the names of the latest
 * major relation events, oldest first.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;

public record WarDiplomaticContext(MindRelationState state, long truceUntil, List<String> recentEvents) {
    /** How many of the latest major events are kept. */
    public static final int RECENT_EVENTS = 4;

    public WarDiplomaticContext {
        recentEvents = recentEvents == null ? List.of() : List.copyOf(recentEvents);
    }

    /** No relation on record. */
    public static WarDiplomaticContext none() {
        return new WarDiplomaticContext(MindRelationState.NEUTRAL, 0L, List.of());
    }

    /** The type names of the last RECENT_EVENTS events, oldest first; nulls are skipped. */
    public static List<String> recent(List<MindRelationEvent> majorEvents) {
        if (majorEvents == null || majorEvents.isEmpty()) return List.of();
        List<String> names = new ArrayList<>();
        for (MindRelationEvent event : majorEvents) {
            if (event != null && event.type() != null) names.add(event.type().name());
        }
        return List.copyOf(names.subList(Math.max(0, names.size() - RECENT_EVENTS), names.size()));
    }
}
