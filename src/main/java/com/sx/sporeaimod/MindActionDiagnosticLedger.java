/*
 * Bounded server-side log of diagnostic outcomes for mind actions, kept only while a session runs.
 * startSession and stopSession each advance a generation counter, and callers take a token with
 * captureSession and hand it to record. Records carrying the token of a session that has since
 * ended or restarted are therefore dropped. Entries get a sequence starting at 1 in each session,
 * the oldest is evicted when the log is full, and snapshot filters entries for one player.
 */
package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class MindActionDiagnosticLedger {
    public static final int MAX_RECORDS = 256;
    public static final MindActionDiagnosticLedger SERVER =
            new MindActionDiagnosticLedger(MAX_RECORDS);

    private final int capacity;

    /**
     * -1 in a field means not observed. Known values must fit in an int, and when debited is known
     * neither charged nor refunded may exceed it. With all three known their sum may not exceed it
     * either: debited 10, charged 7, refunded 3 passes, while refunded 4 throws.
     */
    public record Settlement(long debited, long charged, long refunded) {
        public Settlement {
            if (debited < -1L || charged < -1L || refunded < -1L
                    || debited > Integer.MAX_VALUE || charged > Integer.MAX_VALUE
                    || refunded > Integer.MAX_VALUE
                    || (debited >= 0L && (charged > debited || refunded > debited))
                    || (debited >= 0L && charged >= 0L && refunded >= 0L
                            && charged + refunded > debited)) {
                throw new IllegalArgumentException("inconsistent settlement observation");
            }
        }

        public static Settlement unknown() {
            return new Settlement(-1L, -1L, -1L);
        }
    }

    public record Entry(
            long sequence,
            UUID eventId,
            UUID actionId,
            UUID playerId,
            UUID mindId,
            long time,
            MindActionFeedbackRules.Outcome outcome,
            Settlement settlement) {}

    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private long generation;
    private long sequence;
    private boolean active;

    public MindActionDiagnosticLedger(int capacity) {
        if (capacity < 1 || capacity > MAX_RECORDS) {
            throw new IllegalArgumentException("diagnostic capacity");
        }
        this.capacity = capacity;
    }

    public synchronized long startSession() {
        entries.clear();
        sequence = 0L;
        active = true;
        return ++generation;
    }

    public synchronized void stopSession() {
        active = false;
        // Advancing the generation on stop invalidates tokens already handed out, even if a new
        // session starts later.
        generation++;
        entries.clear();
        sequence = 0L;
    }

    /**
     * -1 when no session is active; record never accepts it, because record also requires active
     * to be true.
     */
    public synchronized long captureSession() {
        return active ? generation : -1L;
    }

    public synchronized boolean record(
            long session,
            UUID eventId,
            UUID actionId,
            UUID playerId,
            UUID mindId,
            long time,
            MindActionFeedbackRules.Outcome outcome,
            Settlement settlement) {
        if (!active || session != generation) return false;
        Objects.requireNonNull(eventId);
        Objects.requireNonNull(playerId);
        Objects.requireNonNull(outcome);
        Objects.requireNonNull(settlement);
        if (time < 0L) throw new IllegalArgumentException("diagnostic timestamp");
        // A repeated event id is rejected by a linear scan over at most capacity entries.
        if (entries.stream().anyMatch(entry -> entry.eventId().equals(eventId))) {
            return false;
        }
        // When the log is full the oldest entry is dropped, so sequence numbers stay ascending
        // from head to tail.
        if (entries.size() == capacity) {
            entries.removeFirst();
        }
        entries.addLast(
                new Entry(++sequence, eventId, actionId, playerId, mindId, time,
                        outcome, settlement));
        return true;
    }

    /**
     * A null mindId returns the player's entries for every mind, oldest first.
     */
    public synchronized List<Entry> snapshot(UUID playerId, UUID mindId) {
        Objects.requireNonNull(playerId);
        return entries.stream()
                .filter(entry -> entry.playerId().equals(playerId))
                .filter(entry -> mindId == null || Objects.equals(mindId, entry.mindId()))
                .toList();
    }
}
