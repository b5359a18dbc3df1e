/*
 * Queue and in-flight bookkeeping of war strategy requests. A mind has at most one key in flight
 * and at most one request waiting in the queue; the waiting one becomes the successor when the
 * flight completes. Keys ignore tick and targets, so a refreshed request matches its slot.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class WarStrategySchedulerRules {
    private WarStrategySchedulerRules() {
    }

    public static List<WarStrategyRequest> newQueue() {
        return new ArrayList<>();
    }

    /** Drops the oldest entries until at most cap remain. */
    public static void enforceQueueCap(List<WarStrategyRequest> queue, int cap) {
        int keep = Math.max(0, cap);
        while (queue.size() > keep) queue.removeFirst();
    }

    public static void removeCampaign(List<WarStrategyRequest> queue, UUID campaignId) {
        queue.removeIf(request -> request != null && campaignId.equals(request.campaignId()));
    }

    public static void removeCampaignKeys(List<WarStrategyRequestKey> inFlight, UUID campaignId) {
        inFlight.removeIf(key -> key != null && campaignId.equals(key.campaignId()));
    }

    public static boolean hasMindInFlight(List<WarStrategyRequestKey> inFlight, UUID mindId) {
        if (mindId == null) return false;
        for (WarStrategyRequestKey key : inFlight) {
            if (key != null && mindId.equals(key.mindId())) return true;
        }
        return false;
    }

    /**
     * Puts the request in the queue as its mind's only waiting request. While the mind has a
     * flight running, a waiting player order is not displaced by another trigger (false is
     * returned and the queue is unchanged); otherwise the newer request replaces the older one.
     */
    public static boolean enqueue(List<WarStrategyRequest> queue, WarStrategyRequest request,
                                  List<WarStrategyRequestKey> inFlight) {
        if (request == null) return false;
        WarStrategyRequest waiting = queuedFor(queue, request.mindId());
        if (waiting != null && hasMindInFlight(inFlight, request.mindId())
                && waiting.trigger().rank() > request.trigger().rank()) {
            return false;
        }
        if (waiting != null) queue.remove(waiting);
        queue.add(request);
        return true;
    }

    /**
     * Moves the queued request into flight. Refused when the request is not in the queue or its
     * mind already has a flight.
     */
    public static boolean beginDispatch(List<WarStrategyRequest> queue, List<WarStrategyRequestKey> inFlight,
                                        WarStrategyRequest request) {
        if (request == null || hasMindInFlight(inFlight, request.mindId())) return false;
        if (!queue.remove(request)) return false;
        inFlight.add(request.key());
        return true;
    }

    public static void complete(List<WarStrategyRequestKey> inFlight, WarStrategyRequestKey key) {
        if (key == null) return;
        inFlight.removeIf(key::equals);
    }

    /** Removes and returns the mind's waiting request, or null. */
    public static WarStrategyRequest takeQueuedForMind(List<WarStrategyRequest> queue, UUID mindId) {
        WarStrategyRequest waiting = queuedFor(queue, mindId);
        if (waiting != null) queue.remove(waiting);
        return waiting;
    }

    /**
     * After a completion lost its slot: the mind's waiting request takes a fresh slot, unless the
     * mind already flies again (that flight will pick the successor up). Null when nothing moves.
     */
    public static WarStrategyRequest claimSuccessorAfterClearedSlot(List<WarStrategyRequest> queue,
                                                                    List<WarStrategyRequestKey> inFlight,
                                                                    UUID mindId) {
        if (mindId == null || hasMindInFlight(inFlight, mindId)) return null;
        WarStrategyRequest successor = takeQueuedForMind(queue, mindId);
        if (successor != null) inFlight.add(successor.key());
        return successor;
    }

    /** Releases the finished slot and moves the mind's waiting request into flight; null if none. */
    public static WarStrategyRequest releaseAndClaimSuccessor(List<WarStrategyRequest> queue,
                                                              List<WarStrategyRequestKey> inFlight,
                                                              WarStrategyRequestKey finished) {
        if (finished == null) return null;
        complete(inFlight, finished);
        return claimSuccessorAfterClearedSlot(queue, inFlight, finished.mindId());
    }

    private static WarStrategyRequest queuedFor(List<WarStrategyRequest> queue, UUID mindId) {
        if (mindId == null) return null;
        for (WarStrategyRequest request : queue) {
            if (request != null && mindId.equals(request.mindId())) return request;
        }
        return null;
    }
}
