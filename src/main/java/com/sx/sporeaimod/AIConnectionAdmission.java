/*
 * Decides whether a confirmed connection test may start. A test is refused as BUSY while the same
 * player or the same mind already has one running, or while four tests run at once (the probe pool
 * holds two running and two queued). After an accepted start, the player and the mind each wait
 * 200 ticks before the next one (COOLDOWN), and each may start at most 10 tests in any 72000-tick
 * window, one hour at 20 ticks per second (BUDGET). Every accepted start returns a ticket that
 * holds the running slots until finish hands it back. Times are game ticks; a clock that went
 * backwards forgets the history it is ahead of. All methods are synchronized, because finish is
 * called from probe pool threads.
 */
package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class AIConnectionAdmission {
    /**
     * Every refusal other than INVALID must have an AIConnectionTestService.Status of the same
     * name, because start converts refusals by name.
     */
    public enum Status {ACCEPTED, INVALID, BUSY, COOLDOWN, BUDGET}

    public static final int MAX_RUNNING = 4;
    public static final long COOLDOWN_TICKS = 200L;
    public static final long WINDOW_TICKS = 72000L;
    public static final int WINDOW_STARTS = 10;
    /**
     * Players and minds with history kept at once; matches the 128 previews and jobs the service
     * holds.
     */
    public static final int CAPACITY = 128;

    /** Held by one running test; compared by identity, so a ticket from before clear frees nothing. */
    public static final class Ticket {
        private final UUID player;
        private final UUID mind;
        private Ticket(UUID player, UUID mind) { this.player = player; this.mind = mind; }
        @Override public String toString() { return "AIConnectionAdmission.Ticket[redacted]"; }
    }

    /** The ticket is present only when the status is ACCEPTED. */
    public record Decision(Status status, Ticket ticket) {
        public Decision {
            if (status == null || (status == Status.ACCEPTED) != (ticket != null)) {
                throw new IllegalArgumentException("invalid admission decision");
            }
        }
    }

    /** Start ticks inside the window, oldest first. */
    private static final class History {
        final ArrayDeque<Long> starts = new ArrayDeque<>();

        void prune(long now) {
            // A start ahead of now means the clock went back; it and everything after it is dropped.
            starts.removeIf(t -> t > now);
            while (!starts.isEmpty() && now - starts.peekFirst() >= WINDOW_TICKS) starts.removeFirst();
        }

        Status check(long now) {
            prune(now);
            if (!starts.isEmpty() && now - starts.peekLast() < COOLDOWN_TICKS) return Status.COOLDOWN;
            return starts.size() >= WINDOW_STARTS ? Status.BUDGET : Status.ACCEPTED;
        }
    }

    private final Map<UUID, Ticket> runningPlayers = new HashMap<>();
    private final Map<UUID, Ticket> runningMinds = new HashMap<>();
    private final Set<Ticket> running = new HashSet<>();
    private final Map<UUID, History> players = new HashMap<>();
    private final Map<UUID, History> minds = new HashMap<>();

    public synchronized void clear() {
        runningPlayers.clear();
        runningMinds.clear();
        running.clear();
        players.clear();
        minds.clear();
    }

    public synchronized Decision begin(UUID player, UUID mind, long now) {
        if (player == null || mind == null || now < 0) return refuse(Status.INVALID);
        // For example, a player whose test on mind A still runs gets BUSY for mind B, and another
        // player gets BUSY for mind A until that test finishes.
        if (runningPlayers.containsKey(player) || runningMinds.containsKey(mind) || running.size() >= MAX_RUNNING) {
            return refuse(Status.BUSY);
        }
        History byPlayer = history(players, player, now);
        History byMind = history(minds, mind, now);
        if (byPlayer == null || byMind == null) return refuse(Status.BUSY);
        // Cooldown is reported before budget, so a player who just spent the last start sees
        // COOLDOWN first and BUDGET once the cooldown has passed.
        Status status = worse(byPlayer.check(now), byMind.check(now));
        if (status != Status.ACCEPTED) return refuse(status);
        byPlayer.starts.addLast(now);
        byMind.starts.addLast(now);
        Ticket ticket = new Ticket(player, mind);
        running.add(ticket);
        runningPlayers.put(player, ticket);
        runningMinds.put(mind, ticket);
        return new Decision(Status.ACCEPTED, ticket);
    }

    /** Frees the ticket's slots; a null, repeated or stale ticket changes nothing. */
    public synchronized void finish(Ticket ticket) {
        if (ticket == null || !running.remove(ticket)) return;
        runningPlayers.remove(ticket.player, ticket);
        runningMinds.remove(ticket.mind, ticket);
    }

    private static Decision refuse(Status status) {
        return new Decision(status, null);
    }

    private static Status worse(Status a, Status b) {
        if (a == Status.COOLDOWN || b == Status.COOLDOWN) return Status.COOLDOWN;
        return a == Status.BUDGET || b == Status.BUDGET ? Status.BUDGET : Status.ACCEPTED;
    }

    /**
     * Returns the history for the key, creating it if there is room. When the map is full, entries
     * with nothing left in the window are dropped first; null means there is still no room.
     */
    private History history(Map<UUID, History> map, UUID key, long now) {
        History found = map.get(key);
        if (found != null) return found;
        if (map.size() >= CAPACITY) {
            map.values().removeIf(h -> {
                h.prune(now);
                return h.starts.isEmpty();
            });
        }
        if (map.size() >= CAPACITY) return null;
        History created = new History();
        map.put(key, created);
        return created;
    }
}
