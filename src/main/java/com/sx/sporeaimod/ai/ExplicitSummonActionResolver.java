/*
 * Settles which unit and which calamity a reply asks for. Each id goes to the slot of its kind,
 * whichever field the model put it in. The model's own fields win; only when it filled neither
 * does the request speak for itself: a unit the player named outright, else the one unit the
 * reply names, fills the slot its kind needs, provided the request was routed for that kind
 * (SUMMON for units, CALAMITY or SUMMON for calamities).
 */
package com.sx.sporeaimod.ai;

import com.sx.sporeaimod.SporeUnitCatalog;

public final class ExplicitSummonActionResolver {
    private ExplicitSummonActionResolver() {
    }

    public record Resolution(String unit, String calamity) {
        public Resolution {
            unit = unit == null ? "" : unit;
            calamity = calamity == null ? "" : calamity;
        }
    }

    public static Resolution resolve(PromptRouteDecision decision, String explicitCatalogUnitId,
                                     String responseUnitId, String unit, String calamity) {
        String u = unit == null ? "" : unit.trim();
        String c = calamity == null ? "" : calamity.trim();
        // A calamity in the unit field, or an ordinary unit in the calamity field, changes slot.
        if (!u.isEmpty() && c.isEmpty() && SporeUnitCatalog.isCalamity(u)) {
            c = u;
            u = "";
        } else if (!c.isEmpty() && u.isEmpty() && SporeUnitCatalog.isDeployableUnit(c) && !SporeUnitCatalog.isCalamity(c)) {
            u = c;
            c = "";
        }
        if (!u.isEmpty() || !c.isEmpty() || decision == null) return new Resolution(u, c);
        String grounded = explicitCatalogUnitId != null && !explicitCatalogUnitId.isBlank()
                ? explicitCatalogUnitId.trim() : responseUnitId == null ? "" : responseUnitId.trim();
        if (grounded.isEmpty()) return new Resolution("", "");
        boolean summon = decision.capabilities().contains(AIActionCapability.SUMMON);
        if (SporeUnitCatalog.isCalamity(grounded)) {
            return summon || decision.capabilities().contains(AIActionCapability.CALAMITY)
                    ? new Resolution("", grounded) : new Resolution("", "");
        }
        return summon ? new Resolution(grounded, "") : new Resolution("", "");
    }
}
