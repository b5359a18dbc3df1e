/*
 * Supply in the war theater flows from a mind's core node along chains of its own active nodes in
 * one dimension, each link no longer than the link distance and accepted by the link predicate.
 */
package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

public final class WarSupplyGraph {
    private WarSupplyGraph() {
    }

    /**
     * Ids of the mind's active nodes in the dimension that a core node reaches, sorted. A mind
     * with no core node there supplies nothing.
     */
    public static Collection<UUID> suppliedNodeIds(List<TerritoryNodeRecord> nodes, UUID mindId, String dimension,
                                                   int linkDistance,
                                                   BiPredicate<TerritoryNodeRecord, TerritoryNodeRecord> link) {
        if (nodes == null || mindId == null || dimension == null) return List.of();
        List<TerritoryNodeRecord> own = new ArrayList<>();
        for (TerritoryNodeRecord node : nodes) {
            if (node != null && node.active() && mindId.equals(node.ownerMindId())
                    && dimension.equals(node.dimension()) && node.pos() != null) {
                own.add(node);
            }
        }
        double reachSqr = (double) Math.max(0, linkDistance) * Math.max(0, linkDistance);
        Set<UUID> supplied = new LinkedHashSet<>();
        Deque<TerritoryNodeRecord> open = new ArrayDeque<>();
        for (TerritoryNodeRecord node : own) {
            if (node.coreEntityId() != null && supplied.add(node.nodeId())) open.add(node);
        }
        while (!open.isEmpty()) {
            TerritoryNodeRecord from = open.poll();
            for (TerritoryNodeRecord to : own) {
                if (supplied.contains(to.nodeId()) || from.pos().distSqr(to.pos()) > reachSqr) continue;
                if (link != null && !link.test(from, to)) continue;
                supplied.add(to.nodeId());
                open.add(to);
            }
        }
        List<UUID> ordered = new ArrayList<>(supplied);
        ordered.sort(Comparator.naturalOrder());
        return ordered;
    }
}
