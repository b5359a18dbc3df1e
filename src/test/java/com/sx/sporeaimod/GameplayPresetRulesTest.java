/*
 * Tests the gameplay preset feature in memory: settings bounds, preset selection and change lists,
 * binary frames, the prepare and apply transaction, and how the client matches responses.
 * FakeStore holds the persisted settings and has switches that make reads, backups or commits
 * fail. Its backup hook lets a test act in the middle of an apply. The transaction is built over
 * that store and a permission check that reads the allowed field, so a test can revoke permission
 * at any point. The times passed to prepare and apply are plain longs chosen by each test.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.GameplayPresetProtocol.*;
import static com.sx.sporeaimod.GameplayPresetProtocol.Operation.*;
import static com.sx.sporeaimod.GameplayPresetRules.changes;
import static com.sx.sporeaimod.GameplayPresetRules.select;
import static com.sx.sporeaimod.GameplayPresetTransaction.Status.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import com.sx.sporeaimod.GameplayPresetRules.BlockDamage;
import com.sx.sporeaimod.GameplayPresetRules.Change;
import com.sx.sporeaimod.GameplayPresetRules.Preset;
import com.sx.sporeaimod.GameplayPresetRules.Settings;
import com.sx.sporeaimod.GameplayPresetTransaction.Status;
import com.sx.sporeaimod.GameplayPresetTransaction.Versioned;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class GameplayPresetRulesTest {
    static final UUID ACTOR = UUID.randomUUID(), LOGIN = UUID.randomUUID();
    static final Settings NORMAL = GameplayPresetRules.normal();
    /**
     * Differs from NORMAL in every field and uses the inclusive maximum of 86_400 for the first
     * one, so custom selections and frames can be told apart.
     */
    static final Settings CUSTOM = new Settings(86_400, 64, 16, 128, 3_600, false, BlockDamage.FULL_WAR_DAMAGE, false, 3_600, 16);

    static final class FakeStore implements GameplayPresetTransaction.Store {
        Versioned current = new Versioned(UUID.randomUUID(), NORMAL);
        boolean failRead, failBackup, commitResult = true;
        int backups, commits;
        Runnable onBackup = () -> {};
        public Versioned read() throws IOException { if (failRead) throw new IOException(); return current; }
        public void backup(Versioned original) throws IOException {
            // The hook runs before the failure switch, so a test can change transaction state
            // during a backup, even one that then fails; backups counts only the backups that
            // succeed.
            onBackup.run();
            if (failBackup) throw new IOException();
            backups++;
        }
        public boolean commit(Versioned expected, Settings target) {
            commits++;
            // A successful commit gets a fresh version id, as a real change would; a refused one
            // leaves current as it was but still counts in commits.
            if (commitResult) current = new Versioned(UUID.randomUUID(), target);
            return commitResult;
        }
    }

    FakeStore store = new FakeStore();
    boolean allowed = true;
    /**
     * The permission lambda reads allowed on every call, so flipping the field affects prepares
     * and applies that are already under way.
     */
    GameplayPresetTransaction tx = new GameplayPresetTransaction(store, (a, l) -> allowed);

    static void invalid(Executable code) { assertThrows(IllegalArgumentException.class, code); }

    /**
     * Prepares with no custom settings and returns the token; the test fails unless the status is
     * READY.
     */
    UUID prepare(Preset preset, long now) {
        var prepared = tx.prepare(ACTOR, LOGIN, preset, null, now);
        assertEquals(READY, prepared.status());
        return prepared.preview().token();
    }

    @Test
    void settingsBoundsInclusiveEvenForDisabledPursuit() {
        assertEquals(0, new Settings(0, 0, 1, 1, 0, false, BlockDamage.NONE).deploymentIntervalSeconds());
        // 86_401 is one past the inclusive maximum of the first field, and zero is refused for the
        // third.
        invalid(() -> new Settings(86_401, 4, 3, 24, 180, true, BlockDamage.NONE));
        invalid(() -> new Settings(30, 4, 0, 24, 180, true, BlockDamage.NONE));
        // The ten-argument form still checks its pursuit values when pursuit is off, and refuses 9
        // here.
        invalid(() -> new Settings(30, 4, 3, 24, 180, true, BlockDamage.NONE, false, 9, 3));
        assertEquals(new Settings(30, 4, 3, 24, 180, true, BlockDamage.ENEMY_WAR_ASSETS_ONLY, true, 180, 3), NORMAL);
    }

    @Test
    void selectAndChangesInOrder() {
        assertSame(CUSTOM, select(Preset.CUSTOM, CUSTOM));
        assertEquals(NORMAL, select(Preset.NORMAL, CUSTOM));
        // Even a fixed preset rejects a null custom argument with NullPointerException.
        assertThrows(NullPointerException.class, () -> select(Preset.HARD, null));
        // A change carries a field name with its old and new text; HARD differs from NORMAL in
        // exactly the two intervals, listed in this order.
        assertEquals(List.of(new Change("deploymentIntervalSeconds", "30", "20"),
                        new Change("pursuitIntervalSeconds", "180", "90")),
                changes(NORMAL, select(Preset.HARD, CUSTOM)));
        assertEquals(new Change("blockDamage", "ENEMY_WAR_ASSETS_ONLY", "NONE"),
                changes(NORMAL, select(Preset.BEGINNER, CUSTOM)).get(4));
        // The empty list shows that survival has the same values as normal.
        assertEquals(List.of(), changes(NORMAL, GameplayPresetRules.survival()));
    }

    @Test
    void framesRoundTripEveryShape() {
        UUID id = UUID.randomUUID(), token = UUID.randomUUID();
        for (Request request : List.of(new Request(id, SNAPSHOT, null, null, null),
                new Request(id, PREVIEW, Preset.HELL, null, null),
                new Request(id, PREVIEW, Preset.CUSTOM, CUSTOM, null),
                new Request(id, APPLY, null, null, token))) {
            assertEquals(request, decodeRequest(encodeRequest(request)));
        }
        var full = new Response(id, READY, NORMAL, token, CUSTOM);
        byte[] frame = encodeResponse(full);
        // A response carrying settings, a token and preview settings encodes to exactly 100 bytes,
        // which pins the frame length.
        assertEquals(100, frame.length);
        assertEquals(full, decodeResponse(frame));
        var error = Response.error(id, EXPIRED);
        assertEquals(error, decodeResponse(encodeResponse(error)));
    }

    @Test
    void decodeRejectsMalformed() {
        UUID id = UUID.randomUUID();
        byte[] snapshot = encodeRequest(new Request(id, SNAPSHOT, null, null, null));
        byte[] preview = encodeRequest(new Request(id, PREVIEW, Preset.CUSTOM, CUSTOM, null));
        // Each frame breaks one rule: either the length is wrong or with overwrites the byte at
        // the given index.
        List<byte[]> bad = List.of(
                Arrays.copyOf(snapshot, snapshot.length + 1), // trailing byte
                Arrays.copyOf(snapshot, snapshot.length - 1), // truncated
                with(snapshot, 0, 1), // format byte
                with(snapshot, 18, 3), // operation ordinal
                with(snapshot, 19, 2), // boolean byte
                with(preview, 20, Preset.HARD.ordinal()), // custom settings on a fixed preset
                with(preview, 22, 0x7f), // interval out of range
                new byte[MAX_BYTES + 1]);
        for (byte[] frame : bad) {
            invalid(() -> decodeRequest(frame));
        }
        invalid(() -> decodeRequest(null));
        // A request frame is not accepted as a response.
        invalid(() -> decodeResponse(snapshot));
    }

    /**
     * Copies the frame so the encoded arrays shared across cases stay intact.
     */
    static byte[] with(byte[] frame, int index, int value) {
        byte[] copy = frame.clone();
        copy[index] = (byte) value;
        return copy;
    }

    @Test
    void applyCommitsOnceNoReplay() {
        var prepared = tx.prepare(ACTOR, LOGIN, Preset.HARD, null, 0);
        // HARD against the stored NORMAL yields the two interval changes.
        assertEquals(2, prepared.preview().changes().size());
        UUID token = prepared.preview().token();
        assertEquals(APPLIED, tx.apply(ACTOR, LOGIN, token, 10));
        assertEquals(select(Preset.HARD, NORMAL), store.current.settings());
        assertEquals(1, store.backups);
        // Applying consumed the token, so a replay gets NOT_FOUND.
        assertEquals(NOT_FOUND, tx.apply(ACTOR, LOGIN, token, 11));
        // Custom settings are refused alongside a fixed preset.
        invalid(() -> tx.prepare(ACTOR, LOGIN, Preset.HARD, CUSTOM, 0));
    }

    @Test
    void tokenBoundToActorAndLogin() {
        UUID token = prepare(Preset.HARD, 0);
        // A token applies only for the actor and login that prepared it.
        assertEquals(FORBIDDEN, tx.apply(UUID.randomUUID(), LOGIN, token, 1));
        assertEquals(FORBIDDEN, tx.apply(ACTOR, UUID.randomUUID(), token, 1));
        allowed = false;
        assertEquals(FORBIDDEN, tx.apply(ACTOR, LOGIN, token, 1));
        assertEquals(FORBIDDEN, tx.prepare(ACTOR, LOGIN, Preset.HARD, null, 1).status());
        allowed = true;
        // FORBIDDEN outcomes leave the token live, so it still applies once permission returns.
        assertEquals(APPLIED, tx.apply(ACTOR, LOGIN, token, 1), "refusals did not burn the token");
        UUID first = prepare(Preset.HARD, 2), second = prepare(Preset.HELL, 3);
        // A second prepare by the same actor replaces that actor's earlier token.
        assertEquals(NOT_FOUND, tx.apply(ACTOR, LOGIN, first, 4), "one token per actor");
        assertEquals(APPLIED, tx.apply(ACTOR, LOGIN, second, 4));
    }

    @Test
    void previewsExpire() {
        // A negative time counts as already expired.
        assertEquals(EXPIRED, tx.prepare(ACTOR, LOGIN, Preset.HARD, null, -1).status());
        UUID token = prepare(Preset.HARD, 100);
        // Prepared at 100, the token fails at 1300 but, as shown below, works at 1299, so it lives
        // while now is below prepared + 1200.
        assertEquals(EXPIRED, tx.apply(ACTOR, LOGIN, token, 1300));
        assertEquals(NOT_FOUND, tx.apply(ACTOR, LOGIN, token, 200), "expiry consumed it");
        assertEquals(APPLIED, tx.apply(ACTOR, LOGIN, prepare(Preset.HARD, 100), 1299));
        // A time earlier than the preparing time also counts as expired.
        assertEquals(EXPIRED, tx.apply(ACTOR, LOGIN, prepare(Preset.HELL, 500), 400));
    }

    @Test
    void applyChecksStoreFirst() {
        UUID stale = prepare(Preset.HARD, 0);
        // The settings are the same but the version id is new, so the preview taken against the
        // old version is STALE.
        store.current = new Versioned(UUID.randomUUID(), NORMAL);
        assertEquals(STALE, tx.apply(ACTOR, LOGIN, stale, 1));
        // A CUSTOM preview with no custom settings prepares as READY but applies as NO_CHANGE
        // against NORMAL.
        assertEquals(NO_CHANGE, tx.apply(ACTOR, LOGIN, prepare(Preset.CUSTOM, 1), 2));
        store.failBackup = true;
        assertEquals(BACKUP_FAILED, tx.apply(ACTOR, LOGIN, prepare(Preset.HARD, 2), 3));
        store.failBackup = false;
        store.commitResult = false;
        assertEquals(STALE, tx.apply(ACTOR, LOGIN, prepare(Preset.HARD, 3), 4));
        // The failed backup threw before it was counted, so the one counted backup belongs to the
        // apply whose commit was refused, which is also the only apply that reached commit.
        assertEquals(1, store.backups, "only the refused commit was backed up");
        assertEquals(1, store.commits);
        UUID kept = prepare(Preset.HARD, 4);
        store.failRead = true;
        // A read failure reports STORE_FAILED from prepare and from apply, even for a token
        // prepared while reads still worked.
        assertEquals(STORE_FAILED, tx.prepare(ACTOR, LOGIN, Preset.HELL, null, 5).status());
        assertEquals(STORE_FAILED, tx.apply(ACTOR, LOGIN, kept, 5));
    }

    @Test
    void changesDuringBackupCaught() {
        // The backup hook acts midway through apply: invalidating every preview makes that apply
        // STALE, and revoking permission makes the next one FORBIDDEN.
        store.onBackup = tx::invalidateAll;
        assertEquals(STALE, tx.apply(ACTOR, LOGIN, prepare(Preset.HARD, 0), 1));
        store.onBackup = () -> allowed = false;
        assertEquals(FORBIDDEN, tx.apply(ACTOR, LOGIN, prepare(Preset.HARD, 1), 2));
        allowed = true;
        Status[] reentrant = new Status[2];
        store.onBackup = () -> {
            // Calls made during a running apply get BUSY instead of entering it again, while the
            // outer apply still commits.
            reentrant[0] = tx.prepare(ACTOR, LOGIN, Preset.HELL, null, 3).status();
            reentrant[1] = tx.apply(ACTOR, LOGIN, UUID.randomUUID(), 3);
        };
        assertEquals(APPLIED, tx.apply(ACTOR, LOGIN, prepare(Preset.HARD, 2), 3));
        assertArrayEquals(new Status[] {BUSY, BUSY}, reentrant);
        // Only the last of the three applies reached commit.
        assertEquals(1, store.commits);
        UUID token = prepare(Preset.HARD, 4);
        tx.invalidateAll();
        assertEquals(NOT_FOUND, tx.apply(ACTOR, LOGIN, token, 5));
    }

    @Test
    void liveTokensCappedExceptForHolders() {
        // Fills the live tokens with 128 distinct actors, all prepared at time 0.
        for (int i = 0; i < 128; i++) {
            assertEquals(READY, tx.prepare(new UUID(0, i), LOGIN, Preset.HARD, null, 0).status());
        }
        assertEquals(BUSY, tx.prepare(ACTOR, LOGIN, Preset.HARD, null, 0).status());
        // An actor who already holds a token may replace it even at the cap.
        assertEquals(READY, tx.prepare(new UUID(0, 5), LOGIN, Preset.HELL, null, 0).status());
        // At 1200 every token from time 0 has expired and is purged, which frees room.
        assertEquals(READY, tx.prepare(ACTOR, LOGIN, Preset.HARD, null, 1200).status(), "expired ones purged");
    }

    @Test
    void clientAcceptsOnlyFittingPendingResponse() {
        var state = new GameplayPresetClientState();
        UUID id = UUID.randomUUID(), token = UUID.randomUUID();
        // Nothing is pending yet, so any response is refused.
        assertFalse(state.accept(Response.error(id, STALE)));
        state.begin(new Request(id, PREVIEW, Preset.HARD, null, null));
        // A wrong id, a READY without token and preview, and a status that does not fit a preview
        // are each refused, and the request stays pending.
        assertFalse(state.accept(new Response(UUID.randomUUID(), READY, NORMAL, token, CUSTOM)));
        assertFalse(state.accept(new Response(id, READY, NORMAL, null, null)));
        assertFalse(state.accept(new Response(id, APPLIED, NORMAL, null, null)));
        var ready = new Response(id, READY, NORMAL, token, CUSTOM);
        assertTrue(state.accept(ready), "still pending after rejections");
        assertSame(ready, state.snapshot());
        // Once a response is accepted the request is no longer pending, so the same response is
        // refused.
        assertFalse(state.accept(ready));

        state.begin(new Request(id, APPLY, null, null, token));
        assertNull(state.snapshot(), "begin clears the snapshot");
        // READY does not fit an apply, but NO_CHANGE does.
        assertFalse(state.accept(new Response(id, READY, NORMAL, null, null)));
        assertTrue(state.accept(new Response(id, NO_CHANGE, NORMAL, null, null)));
        state.begin(new Request(id, SNAPSHOT, null, null, null));
        // A snapshot request refuses the READY that carries a token, yet error responses fit any
        // operation.
        assertFalse(state.accept(ready));
        assertTrue(state.accept(Response.error(id, FORBIDDEN)), "failures fit every operation");
    }
}
