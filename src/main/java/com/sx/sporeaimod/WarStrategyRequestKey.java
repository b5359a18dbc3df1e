/*
 * Identity of one mind's strategy slot in one campaign. It holds neither the tick nor the targets,
 * so a request refreshed with new facts keeps the key it was queued and dispatched under.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public record WarStrategyRequestKey(UUID campaignId, UUID mindId) {
}
