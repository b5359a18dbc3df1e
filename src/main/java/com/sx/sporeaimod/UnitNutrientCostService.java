/*
 * The nutrient (infection point) price of one unit of a Spore entity type. Calamities cost
 * CALAMITY_COST, every other unit UNIT_COST; the price is always positive, because callers divide
 * by it.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.Set;

public final class UnitNutrientCostService {
    static final int UNIT_COST = 10;
    static final int CALAMITY_COST = 150;
    private static final Set<String> CALAMITIES = Set.of("sieger", "howitzer", "stahl", "hohlfresser",
            "gazenbreacher", "kraken", "grakensenker", "leviathan", "hindenburg", "verfall", "verfalldrache");

    private UnitNutrientCostService() {
    }

    /** Takes a full id (`spore:sieger`) or a bare path (`sieger`). */
    public static int cost(String entityTypeId) {
        if (entityTypeId == null) return UNIT_COST;
        String id = entityTypeId.trim().toLowerCase(Locale.ROOT);
        String path = id.substring(id.indexOf(':') + 1);
        return CALAMITIES.contains(path) ? CALAMITY_COST : UNIT_COST;
    }
}
