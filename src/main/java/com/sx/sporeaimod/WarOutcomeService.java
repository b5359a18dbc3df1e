/*
 * Builds how a campaign ends; MultiMindWorldData.applyWarOutcome carries it out (campaign closed,
 * nodes handed over, the pair in truce).
 */
package com.sx.sporeaimod;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class WarOutcomeService {
    private WarOutcomeService() {
    }

    public enum Kind {
        SURRENDER,
        NEGOTIATED_TRUCE
    }

    /** winnerMindId is null for a truce; nodeTransfers maps node id to its new owner. */
    public record Outcome(Kind kind, UUID firstMindId, UUID secondMindId, UUID winnerMindId,
                          Map<UUID, UUID> nodeTransfers, long tick) {
        public Outcome {
            nodeTransfers = nodeTransfers == null ? Map.of() : Map.copyOf(nodeTransfers);
        }
    }

    /**
     * The offering mind yields: every active node of it other than its core node goes to the
     * mind that accepts.
     */
    public static Outcome acceptOffer(WarSurrenderOffer offer, List<TerritoryNodeRecord> nodes, long tick) {
        Map<UUID, UUID> transfers = new LinkedHashMap<>();
        if (nodes != null) {
            for (TerritoryNodeRecord node : nodes) {
                if (node != null && node.active() && node.coreEntityId() == null
                        && offer.offeringMindId().equals(node.ownerMindId())) {
                    transfers.put(node.nodeId(), offer.receivingMindId());
                }
            }
        }
        return new Outcome(Kind.SURRENDER, offer.offeringMindId(), offer.receivingMindId(),
                offer.receivingMindId(), transfers, tick);
    }

    /** Both sides agreed to stop; nothing changes hands. */
    public static Outcome negotiatedTruce(UUID firstMindId, UUID secondMindId, long tick) {
        return new Outcome(Kind.NEGOTIATED_TRUCE, firstMindId, secondMindId, null, Map.of(), tick);
    }
}
