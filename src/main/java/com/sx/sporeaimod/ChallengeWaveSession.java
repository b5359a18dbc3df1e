/*
 * Holds the state of one challenge run: a clock fixed at construction, wave tickets issued one at
 * a time up to `limits.waves`, the unit ids committed for each wave, and a single terminal `End`.
 * `poll` issues a ticket once the wait has passed, no ticket is pending and no unit is alive.
 * `settle` commits that ticket's units, and `unitRemoved` shrinks the live set until the last wave
 * clears and the session completes. Every call that takes a tick goes through `clock`, which ends
 * the session if time runs backwards or the duration elapses. `saveRecovery` and `readRecovery`
 * round-trip the state through NBT, and a restored session is always already ended.
 */
package com.sx.sporeaimod;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Bounded state machine for waves deployed against one player on behalf of one mind. */
public final class ChallengeWaveSession {

    /**
     * `COMPLETED` is reached only through `finish` inside this class; `stop` refuses it.
     */
    public enum End { EXIT, DEATH, DISCONNECT, SERVER_STOP, MIND_UNAVAILABLE,
        AREA_UNAVAILABLE, TIMEOUT, CLOCK_RESET, BUDGET_EXHAUSTED, POLICY_DISABLED, COMPLETED }
    public record Limits(int waves, int unitsPerWave, int warmupTicks, int intervalTicks, int durationTicks) {
        /**
         * Accepted ranges: 1–3 waves, 1–4 units per wave, interval and duration from 1 to 12000
         * ticks, and a warmup from 0 up to but excluding the duration.
         */
        public Limits {
            if (waves < 1 || waves > 3 || unitsPerWave < 1 || unitsPerWave > 4 || warmupTicks < 0
                    || intervalTicks < 1 || intervalTicks > 12_000 || durationTicks < 1
                    || durationTicks > 12_000 || warmupTicks >= durationTicks)
                throw new IllegalArgumentException("invalid conservative challenge limits");
        }
        public static Limits conservative() { return new Limits(3, 4, 100, 600, 12_000); }
    }
    /**
     * The number and unit bounds match those allowed by `Limits`.
     */
    public record Wave(UUID token, int number, int maximumUnits) {
        public Wave { Objects.requireNonNull(token); if (number < 1 || number > 3 || maximumUnits < 1 || maximumUnits > 4)
            throw new IllegalArgumentException("invalid wave"); }
    }
    /** Immutable snapshot of the active units and pending ticket taken when the session ends. */
    public record Cleanup(UUID sessionId, Set<UUID> units, Wave pending) {
        /**
         * Copies `units` into a sorted, unmodifiable set, so later changes to the live set do not
         * alter the snapshot.
         */
        public Cleanup { Objects.requireNonNull(sessionId); units = Collections.unmodifiableSortedSet(new TreeSet<>(units)); }
    }

    private final UUID id, playerId, mindId;
    private final Limits limits;
    private final long started;
    /**
     * `lastTick` is the latest tick accepted by `clock`, and `nextWave` is the earliest tick at
     * which `poll` may issue a ticket.
     */
    private long lastTick, nextWave;
    private int issued;
    /**
     * `active` holds the units alive in the current wave. `seen` holds every unit ever settled and
     * is used to reject an id that is reused.
     */
    private final Set<UUID> active = new TreeSet<>(), seen = new HashSet<>();
    private Wave pending; private End end; private Cleanup cleanup; private ChallengeArea combatArea;

    public ChallengeWaveSession(UUID id, UUID playerId, UUID mindId, long now, Limits limits) {
        this.id = Objects.requireNonNull(id); this.playerId = Objects.requireNonNull(playerId);
        this.mindId = Objects.requireNonNull(mindId); this.limits = Objects.requireNonNull(limits);
        // Bounding `now` keeps `started + durationTicks` from overflowing in later comparisons.
        if (now < 0 || now > Long.MAX_VALUE - limits.durationTicks()) throw new IllegalArgumentException("invalid start tick");
        // The first wave waits out the warmup: starting at tick 1000 with a warmup of 100 sets
        // `nextWave` to 1100.
        lastTick = now; started = now; nextWave = now + limits.warmupTicks();
    }

    public ChallengeArea combatArea() { return combatArea; }
    /** Binds the combat area once; rebinding only succeeds with an equal area. */
    public boolean bindCombatArea(ChallengeArea area) {
        // Fails after the session has ended or when given null. Rebinding an equal area returns
        // true with no change.
        if (end != null || area == null || combatArea != null && !combatArea.equals(area)) return false;
        combatArea = area; return true;
    }
    /** True while the session is live, bound to an area, and the clock is within its duration. */
    public boolean combatWindow(long now) {
        return end == null && combatArea != null && now >= started && now >= lastTick && now < started + limits.durationTicks();
    }

    public UUID id() { return id; } public UUID playerId() { return playerId; } public UUID mindId() { return mindId; }
    public Wave pending() { return pending; } public End end() { return end; } public Cleanup cleanup() { return cleanup; }
    /**
     * Returns a fresh copy, so callers cannot change the live set.
     */
    public int totalSpawned() { return seen.size(); } public Set<UUID> activeUnits() { return Collections.unmodifiableSortedSet(new TreeSet<>(active)); }

    /** Serializes the session for recovery; integers are stored as canonical strings. */
    public CompoundTag saveRecovery() {
        var tag = new CompoundTag(); tag.putString("Version", "1"); tag.putUUID("Session", id); tag.putUUID("Player", playerId); tag.putUUID("Mind", mindId);
        tag.putString("Waves", Integer.toString(limits.waves())); tag.putString("Units", Integer.toString(limits.unitsPerWave()));
        tag.putString("Warmup", Integer.toString(limits.warmupTicks())); tag.putString("Interval", Integer.toString(limits.intervalTicks()));
        tag.putString("Duration", Integer.toString(limits.durationTicks())); tag.putString("Issued", Integer.toString(issued));
        tag.putString("End", end == null ? "RUNNING" : end.name());
        writeUnits(tag, "Seen", seen); writeUnits(tag, "Active", active);
        // After `finish`, `pending` is null and the ticket survives only in the cleanup snapshot,
        // so the snapshot is consulted first.
        Wave ticket = cleanup == null ? pending : cleanup.pending();
        if (ticket != null) { tag.putUUID("Ticket", ticket.token()); tag.putString("TicketNumber", Integer.toString(ticket.number())); }
        return tag;
    }
    /**
     * Units are written in sorted order under keys `prefix0` to `prefixN-1`, plus `prefixCount`.
     * Two active units give `ActiveCount` "2", `Active0` and `Active1`.
     */
    private static void writeUnits(CompoundTag tag, String prefix, Set<UUID> units) {
        tag.putString(prefix + "Count", Integer.toString(units.size())); int i = 0;
        for (UUID unit : new TreeSet<>(units)) tag.putUUID(prefix + i++, unit);
    }
    /**
     * Returns empty for any malformed or inconsistent tag. `owned` collects every key the reader
     * expects, and it must equal the tag's key set exactly, so an extra key rejects the tag.
     */
    public static Optional<ChallengeWaveSession> readRecovery(CompoundTag tag) {
        if (tag == null || !"1".equals(tag.getString("Version"))) return Optional.empty();
        try {
            for (String key : List.of("Session", "Player", "Mind")) if (!tag.hasUUID(key)) return Optional.empty();
            HashSet<String> owned = new HashSet<>(Set.of("Version", "Session", "Player", "Mind", "Waves",
                    "Units", "Warmup", "Interval", "Duration", "Issued", "End", "SeenCount", "ActiveCount"));
            var limits = new Limits(recoveryInteger(tag, "Waves"), recoveryInteger(tag, "Units"),
                    recoveryInteger(tag, "Warmup"), recoveryInteger(tag, "Interval"), recoveryInteger(tag, "Duration"));
            int issuedCount = recoveryInteger(tag, "Issued");
            // More tickets than the wave limit cannot have been issued.
            if (issuedCount > limits.waves()) return Optional.empty();
            Set<UUID> seen = readUnits(tag, "Seen", owned), active = readUnits(tag, "Active", owned);
            // Live units must be a subset of seen units and fit in one wave.
            if (!seen.containsAll(active) || active.size() > limits.unitsPerWave()) return Optional.empty();
            Wave ticket = null;
            if (tag.contains("Ticket") || tag.contains("TicketNumber")) {
                if (!tag.hasUUID("Ticket")) return Optional.empty();
                ticket = new Wave(tag.getUUID("Ticket"), recoveryInteger(tag, "TicketNumber"), limits.unitsPerWave());
                // A saved ticket must be for the latest issued wave with no units alive, because a
                // pending ticket means that wave was never settled.
                owned.add("Ticket"); owned.add("TicketNumber"); if (ticket.number() != issuedCount || !active.isEmpty()) return Optional.empty();
            }
            // Counts the waves that were settled. With 2 issued and a ticket pending, only 1 was
            // settled, so at most 1 × `unitsPerWave` units can have been seen.
            int cleared = issuedCount - (ticket == null ? 0 : 1);
            if (seen.size() > cleared * limits.unitsPerWave()) return Optional.empty();
            // A session saved while running restores as `SERVER_STOP`. An unknown end name makes
            // `valueOf` throw `IllegalArgumentException`, and that is caught below, as is
            // `NumberFormatException`, which is a subclass of it.
            End end = "RUNNING".equals(tag.getString("End")) ? End.SERVER_STOP : End.valueOf(tag.getString("End"));
            // `COMPLETED` is accepted only when every wave was issued, no unit is alive and no
            // ticket is pending.
            if (end == End.COMPLETED && (issuedCount != limits.waves() || !active.isEmpty() || ticket != null)) return Optional.empty();
            if (!owned.equals(tag.getAllKeys())) return Optional.empty();
            // The start tick is 0, and `finish(end)` follows at once, so the restored session
            // never runs again. Its cleanup snapshot reflects the restored units and ticket.
            var restored = new ChallengeWaveSession(tag.getUUID("Session"), tag.getUUID("Player"), tag.getUUID("Mind"), 0L, limits);
            restored.issued = issuedCount; restored.seen.addAll(seen); restored.active.addAll(active); restored.pending = ticket; restored.finish(end);
            return Optional.of(restored);
        } catch (IllegalArgumentException unreadable) { return Optional.empty(); }
    }
    private static Set<UUID> readUnits(CompoundTag tag, String prefix, Set<String> owned) {
        // The count is checked before any unit key is read.
        int count = recoveryInteger(tag, prefix + "Count"); if (count > 12) throw new IllegalArgumentException("too many recovery units");
        TreeSet<UUID> units = new TreeSet<>();
        // Each unit key is added to `owned`. A key that is missing, or a repeated UUID, rejects
        // the whole tag.
        for (int i = 0; i < count; i++) { String key = prefix + i; owned.add(key); if (!tag.hasUUID(key) || !units.add(tag.getUUID(key))) throw new IllegalArgumentException("invalid recovery unit"); }
        return units;
    }
    private static int recoveryInteger(CompoundTag tag, String key) {
        // Only the canonical non-negative form is accepted, because the value printed back must
        // equal the stored text. For example, "007" parses to 7 but prints as "7" and is rejected.
        String raw = tag.getString(key); int value = Integer.parseInt(raw); if (value < 0 || !raw.equals(Integer.toString(value))) throw new IllegalArgumentException("invalid recovery integer"); return value;
    }
    /** Issues a new wave ticket only once no ticket is pending and all previous units are gone. */
    public Wave poll(long now) {
        // The clock runs first, so a poll can itself end the session through `TIMEOUT` or
        // `CLOCK_RESET`.
        if (!clock(now) || pending != null || !active.isEmpty() || now < nextWave) return null;
        // Once every wave has been issued and cleared, the next poll completes the session instead
        // of issuing a ticket.
        if (issued == limits.waves()) { finish(End.COMPLETED); return null; }
        pending = new Wave(UUID.randomUUID(), ++issued, limits.unitsPerWave()); return pending;
    }
    /** Commits exactly the caller-staged units for the pending ticket. */
    public boolean settle(Wave ticket, Collection<UUID> spawned, long now) {
        // A stale or foreign ticket returns false and changes nothing.
        if (end != null || pending == null || !pending.equals(ticket)) return false;
        Objects.requireNonNull(spawned); HashSet<UUID> units = new HashSet<>();
        for (UUID unit : spawned) {
            // All validation happens before any state changes, so a throw leaves the session as it
            // was. Null ids, repeats within the call and ids already seen are rejected.
            if (unit == null || !units.add(unit) || seen.contains(unit)) throw new IllegalArgumentException("duplicate or invalid challenge unit");
        }
        if (units.size() > pending.maximumUnits()) throw new IllegalArgumentException("wave exceeds spawn cap");
        // Units are committed before the clock check, so a session that times out here still has
        // them in its cleanup snapshot.
        active.addAll(units); seen.addAll(units); pending = null;
        if (!clock(now)) return true;
        // Settling zero units clears the wave immediately.
        if (active.isEmpty()) waveCleared(now);
        return true;
    }
    /** Removes an active unit; returns false if it was not active or the session is over. */
    public boolean unitRemoved(UUID unit, long now) {
        if (!clock(now) || !active.remove(unit)) return false;
        if (active.isEmpty()) waveCleared(now); return true;
    }
    private void waveCleared(long now) {
        if (issued == limits.waves()) finish(End.COMPLETED);
        else nextWave = now + Math.min(limits.intervalTicks(), started + limits.durationTicks() - now);
    }
    public boolean stop(End reason) {
        // Returns false if the session had already ended; the first reason always wins.
        Objects.requireNonNull(reason); if (reason == End.COMPLETED) throw new IllegalArgumentException("completion is derived from cleared waves");
        return finish(reason);
    }
    boolean advanceTime(long now) { return clock(now); }
    private boolean clock(long now) {
        // A tick earlier than the last accepted one ends the session as `CLOCK_RESET`.
        if (end != null) return false; if (now < lastTick) { finish(End.CLOCK_RESET); return false; }
        // Ends at the duration boundary: a session started at 1000 with a duration of 12000 times
        // out at tick 13000.
        lastTick = now; if (now - started >= limits.durationTicks()) { finish(End.TIMEOUT); return false; }
        return true;
    }
    /**
     * Snapshots the live units and the pending ticket into `cleanup`, then clears `pending`.
     */
    private boolean finish(End reason) { if (end != null) return false; end = reason; cleanup = new Cleanup(id, active, pending); pending = null; return true; }
}
