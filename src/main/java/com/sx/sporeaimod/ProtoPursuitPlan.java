/*
 * The new units a pursuit spawns, in spawn order, each with the nutrients it costs.
 */
package com.sx.sporeaimod;

import java.util.List;

public record ProtoPursuitPlan(List<PlannedUnit> units) {
    public ProtoPursuitPlan {
        units = units == null ? List.of() : List.copyOf(units);
    }

    public static ProtoPursuitPlan empty() {
        return new ProtoPursuitPlan(List.of());
    }

    public record PlannedUnit(String entityId, int cost) {
    }
}
