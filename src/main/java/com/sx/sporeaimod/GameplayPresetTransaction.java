/*
 * Runs a two-step preset change. `prepare` reads the stored settings, works out the target and its
 * change list, and files them under a fresh random token bound to the actor and login. `apply`
 * redeems that token once. It re-reads the store to confirm nothing moved, takes a backup,
 * rechecks the `generation` counter and authority, and then commits against the expected version.
 * Every public method is synchronized on the instance, and `invalidateAll` drops all tokens and
 * bumps the generation.
 */
package com.sx.sporeaimod;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Preview/apply ledger. Authority checks run before preview and again before commit.
 */
public final class GameplayPresetTransaction {
    /**
     * A preview expires once `now - created` reaches this value; created at 100, it is dead from
     * tick 1300 on.
     */
    private static final long TTL_TICKS = 1_200L;
    /**
     * Caps the number of live tokens; an actor who already holds a token is exempt, because
     * replacing it does not grow the map.
     */
    private static final int MAX_PENDING = 128;

    public enum Status {
        READY, APPLIED, NO_CHANGE, FORBIDDEN, EXPIRED, NOT_FOUND, STALE, BACKUP_FAILED, STORE_FAILED, BUSY
    }

    /**
     * Record equality compares both revision and settings, which `apply` uses to detect a store
     * that changed since preview.
     */
    public record Versioned(UUID revision, GameplayPresetRules.Settings settings) {
        public Versioned { Objects.requireNonNull(revision); Objects.requireNonNull(settings); }
    }
    public record Preview(UUID token, GameplayPresetRules.Settings original, GameplayPresetRules.Settings target,
                          List<GameplayPresetRules.Change> changes) {
        /**
         * The copy keeps a preview's change list fixed after construction; `List.copyOf` also
         * rejects a null list or null elements.
         */
        public Preview { changes = List.copyOf(changes); }
    }
    public record Prepared(Status status, Preview preview) {}

    public interface Store {
        Versioned read() throws IOException;
        void backup(Versioned original) throws IOException;
        boolean commit(Versioned expected, GameplayPresetRules.Settings target) throws IOException;
    }
    public interface Authority { boolean allowed(UUID actor, UUID login); }
    /**
     * Binds a token to both actor and login, so `apply` refuses the token from any other actor or
     * login.
     */
    private record Pending(UUID actor, UUID login, long created, Versioned original, Preview preview) {}

    private final Store store;
    private final Authority authority;
    private final Map<UUID, Pending> pending = new HashMap<>();
    /**
     * Because synchronized methods are reentrant, this flag is only seen by calls that re-enter
     * from a Store or Authority callback on the same thread while `apply` runs.
     */
    private boolean applying;
    /**
     * Bumped by `invalidateAll`; `apply` captures it before backup and compares afterward, so an
     * invalidation during backup makes the commit STALE.
     */
    private long generation;

    public GameplayPresetTransaction(Store store, Authority authority) {
        this.store = Objects.requireNonNull(store);
        this.authority = Objects.requireNonNull(authority);
    }

    public synchronized Prepared prepare(UUID actor, UUID login, GameplayPresetRules.Preset preset,
                                         GameplayPresetRules.Settings custom, long now) {
        if (!authorized(actor, login)) return new Prepared(Status.FORBIDDEN, null);
        if (applying) return new Prepared(Status.BUSY, null);
        // A negative tick is reported as EXPIRED before any token is stored.
        if (now < 0) return new Prepared(Status.EXPIRED, null);
        Objects.requireNonNull(preset);
        if (custom != null && preset != GameplayPresetRules.Preset.CUSTOM)
            throw new IllegalArgumentException("custom settings require Custom preset");
        // Expired entries are purged first so that they do not count toward `MAX_PENDING`.
        pending.values().removeIf(p -> expired(p, now));
        boolean replacing = pending.values().stream().anyMatch(p -> p.actor().equals(actor));
        if (!replacing && pending.size() >= MAX_PENDING) return new Prepared(Status.BUSY, null);
        try {
            Versioned original = store.read();
            GameplayPresetRules.Settings target = custom != null
                    ? custom : GameplayPresetRules.select(preset, original.settings());
            // Redraws until the token is unused, so a new entry never overwrites another actor's
            // entry.
            UUID token; do token = UUID.randomUUID(); while (pending.containsKey(token));
            Preview preview = new Preview(token, original.settings(), target,
                    GameplayPresetRules.changes(original.settings(), target));
            // Runs only after a successful read, so a STORE_FAILED leaves the actor's previous
            // token intact.
            pending.values().removeIf(p -> p.actor().equals(actor)); // Keep one token per actor.
            pending.put(token, new Pending(actor, login, now, original, preview));
            return new Prepared(Status.READY, preview);
        } catch (IOException e) {
            return new Prepared(Status.STORE_FAILED, null);
        }
    }

    public synchronized Status apply(UUID actor, UUID login, UUID token, long now) {
        if (!authorized(actor, login)) return Status.FORBIDDEN;
        if (applying) return Status.BUSY;
        Pending p = pending.get(token); if (p == null) return Status.NOT_FOUND;
        if (!p.actor().equals(actor) || !p.login().equals(login)) return Status.FORBIDDEN;
        // Removal precedes the expiry check and every later outcome, so each token gets exactly
        // one attempt.
        pending.remove(token); // Terminal tokens cannot be replayed even after failure.
        if (expired(p, now)) return Status.EXPIRED;
        applying = true;
        long capturedGeneration = generation;
        try {
            // Comparing the whole `Versioned` catches both a new revision and changed settings.
            if (!store.read().equals(p.original())) return Status.STALE;
            // Checked after the stale test, so an empty change is reported without writing a
            // backup.
            if (p.preview().original().equals(p.preview().target())) return Status.NO_CHANGE;
            try { store.backup(p.original()); } catch (IOException e) { return Status.BACKUP_FAILED; }
            if (generation != capturedGeneration) return Status.STALE;
            if (!authorized(actor, login)) return Status.FORBIDDEN;
            // The store receives the expected version and may still refuse; a false result is
            // reported as STALE.
            return store.commit(p.original(), p.preview().target()) ? Status.APPLIED : Status.STALE;
        } catch (IOException e) { return Status.STORE_FAILED; }
        finally { applying = false; }
    }

    public synchronized void invalidateAll() {
        generation++;
        pending.clear();
    }

    private boolean authorized(UUID actor, UUID login) {
        return actor != null && login != null && authority.allowed(actor, login);
    }
    private static boolean expired(Pending p, long now) {
        // A `now` earlier than the creation tick also counts as expired; created 500, now 400
        // gives true.
        return now < p.created() || now - p.created() >= TTL_TICKS;
    }
}
