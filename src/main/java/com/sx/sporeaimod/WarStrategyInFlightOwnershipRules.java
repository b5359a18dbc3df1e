/*
 * Which campaign record a flight was dispatched for. Ownership is by record identity: a flight
 * claimed again (a newer dispatch under the same key) no longer belongs to the older completion.
 */
package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;

public final class WarStrategyInFlightOwnershipRules {
    private WarStrategyInFlightOwnershipRules() {
    }

    public static void claim(Map<WarStrategyRequestKey, WarCampaignRecord> owners, WarStrategyRequestKey key,
                             WarCampaignRecord campaign) {
        if (key != null && campaign != null) owners.put(key, campaign);
    }

    public static boolean owns(Map<WarStrategyRequestKey, WarCampaignRecord> owners, WarStrategyRequestKey key,
                               WarCampaignRecord campaign) {
        return key != null && campaign != null && owners.get(key) == campaign;
    }

    /** Removes the claim only when this campaign record still owns it. */
    public static boolean complete(Map<WarStrategyRequestKey, WarCampaignRecord> owners, WarStrategyRequestKey key,
                                   WarCampaignRecord campaign) {
        if (!owns(owners, key, campaign)) return false;
        owners.remove(key);
        return true;
    }

    public static void clearCampaign(Map<WarStrategyRequestKey, WarCampaignRecord> owners, UUID campaignId) {
        if (campaignId == null) return;
        owners.keySet().removeIf(key -> campaignId.equals(key.campaignId()));
    }
}
