/*
 * A standing offer by offeringMindId to surrender the campaign to receivingMindId, open from
 * offeredTick until expiresTick.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public record WarSurrenderOffer(UUID campaignId, UUID offeringMindId, UUID receivingMindId, long offeredTick,
        long expiresTick) {
    public boolean openAt(long now) {
        return now >= offeredTick && now < expiresTick;
    }
}
