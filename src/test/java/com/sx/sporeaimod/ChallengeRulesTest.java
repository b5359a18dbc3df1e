/*
 * Exercises challenge bookkeeping without a server: a per-session cleanup archive file, an
 * identity marker written into entity data, combat isolation checks and an immutable expense
 * ledger. Identities are built from the fixed ids S, P and M plus a unit id. The archive tests
 * write both through store and through writeRaw, which hand-writes the byte layout so each
 * validation rule can be broken in turn. The ledger tests treat each reserve or settle call as
 * returning a status, a balance and a new ledger, and expect the old ledger to stay unchanged.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.ChallengeExpenseLedger.Status.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import com.sx.sporeaimod.ChallengeCleanupArchive.Entry;
import com.sx.sporeaimod.ChallengeExpenseLedger.Outcome;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChallengeRulesTest {
    /**
     * These ids are static, so every test uses the same three. Each test still gets its own
     * temporary root.
     */
    static final UUID S = UUID.randomUUID(), P = UUID.randomUUID(), M = UUID.randomUUID();
    @TempDir Path root;

    Optional<Entry> archived() { return ChallengeCleanupArchive.read(root, S); }
    static ChallengeUnitIdentity unit(UUID id) { return new ChallengeUnitIdentity(S, P, M, id); }

    /**
     * Set.of throws on duplicate unit ids, so callers must pass distinct ones.
     */
    static Entry entry(UUID session, UUID... units) {
        return new Entry(session, P, M, Set.of(units));
    }

    /** Writes the archive layout with a valid digest, units in the given order. */
    static void writeRaw(Path file, UUID session, int count, UUID... units) throws Exception {
        // The layout is a 4-byte header int, then the three fixed ids at 16 bytes each, a 4-byte
        // unit count, each unit id at 16 bytes, and last a SHA-256 digest of all preceding bytes.
        var bytes = new ByteArrayOutputStream();
        var out = new DataOutputStream(bytes);
        out.writeInt(0x53434131);
        var ids = new java.util.ArrayList<>(List.of(session, P, M));
        ids.addAll(List.of(units));
        for (int i = 0; i < ids.size(); i++) {
            // The count goes between the three fixed ids and the units. It is written as given,
            // even when it disagrees with the unit list.
            if (i == 3) out.writeInt(count);
            out.writeLong(ids.get(i).getMostSignificantBits());
            out.writeLong(ids.get(i).getLeastSignificantBits());
        }
        // The digest covers everything written so far, so a file with a valid digest can still
        // carry a wrong count or unit order.
        bytes.write(MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()));
        Files.createDirectories(file.getParent());
        Files.write(file, bytes.toByteArray());
    }

    @Test
    void archiveStoresOnce() throws Exception {
        UUID a = new UUID(0, 1), b = new UUID(0, 2);
        var stored = entry(S, b, a);
        assertTrue(ChallengeCleanupArchive.store(root, stored));
        Path file = ChallengeCleanupArchive.path(root, S);
        // Files are sharded into a folder named by the session id's first two characters, under
        // the absolute root.
        assertEquals(root.toAbsolutePath().resolve(S.toString().substring(0, 2)).resolve(S + ".bin"), file);
        // 4-byte header + 48 bytes for three ids + 4-byte count + 32 bytes for two units + 32-byte
        // digest = 120 bytes.
        assertEquals(4 + 48 + 4 + 32 + 32, Files.size(file));
        assertEquals(Optional.of(stored), archived());
        // Storing an equal entry again counts as success. A different entry for the same session
        // fails and leaves the bytes untouched.
        assertTrue(ChallengeCleanupArchive.store(root, stored), "same entry again is success");
        byte[] before = Files.readAllBytes(file);
        assertFalse(ChallengeCleanupArchive.store(root, entry(S, a)), "existing file is never overwritten");
        assertArrayEquals(before, Files.readAllBytes(file));
        assertTrue(entry(S, a, b).owns(unit(b)));
        // owns needs the whole identity to match: a different third id alone is refused, and so is
        // null.
        assertFalse(entry(S, a, b).owns(new ChallengeUnitIdentity(S, P, UUID.randomUUID(), b)));
        assertFalse(entry(S, a, b).owns(null));
    }

    @Test
    void archiveRejectsTamperedFiles() throws Exception {
        UUID a = new UUID(0, 1), b = new UUID(0, 2), other = UUID.randomUUID();
        Path file = ChallengeCleanupArchive.path(root, S);
        assertTrue(archived().isEmpty());
        writeRaw(file, S, 2, a, b);
        assertTrue(archived().isPresent(), "hand-written layout is valid");
        byte[] bytes = Files.readAllBytes(file);
        // Units start at byte 56 (4 + 48 + 4), so byte 60 lies inside the first unit id. Flipping
        // one bit there breaks only the digest check.
        bytes[60] ^= 1;
        Files.write(file, bytes);
        assertTrue(archived().isEmpty(), "digest");
        // Each rewrite below carries a valid digest, so only the rule named in its message can
        // reject it.
        writeRaw(file, S, 2, b, a);
        assertTrue(archived().isEmpty(), "descending");
        writeRaw(file, S, 2, a, a);
        assertTrue(archived().isEmpty(), "duplicate");
        writeRaw(file, S, 3, a, b);
        assertTrue(archived().isEmpty(), "count disagrees with body");
        // The file sits at S's path but names another session inside.
        writeRaw(file, other, 1, a);
        assertTrue(archived().isEmpty(), "file of another session");
        // An entry needs at least one and at most twelve units: zero and thirteen both throw.
        assertThrows(IllegalArgumentException.class, () -> new Entry(S, P, M, Set.of()));
        var thirteen = new java.util.HashSet<UUID>();
        for (int i = 0; i < 13; i++) thirteen.add(UUID.randomUUID());
        assertThrows(IllegalArgumentException.class, () -> new Entry(S, P, M, thirteen));
    }

    @Test
    void combatIsolationAnyRole() {
        // These are anonymous entities with null type and level, enough to carry a UUID and
        // persistent data.
        Entity plain = new Entity(null, null) {}, marked = new Entity(null, null) {};
        ChallengeUnitIdentity.bind(marked.getPersistentData(), unit(marked.getUUID()));
        // A marked entity counts in any position: as the first or third argument, or as either
        // entity of the damage source. Only calls without it are false.
        assertTrue(ChallengeCombatIsolation.involves(marked, null, plain));
        assertTrue(ChallengeCombatIsolation.involves(plain, null, marked));
        assertTrue(ChallengeCombatIsolation.involves(plain, new DamageSource("x", plain, marked), null));
        assertTrue(ChallengeCombatIsolation.involves(plain, new DamageSource("x", marked, plain), null));
        assertFalse(ChallengeCombatIsolation.involves(plain, new DamageSource("x", plain, plain), plain));
        assertFalse(ChallengeCombatIsolation.involves(null, null, null));
    }

    @Test
    void unitIdentityBindsOnceReadsExactSchema() {
        UUID id = UUID.randomUUID();
        CompoundTag tag = new CompoundTag();
        // The unrelated key stays in the tag, so read must look only at keys under the prefix.
        tag.putString("unrelated", "kept");
        assertTrue(ChallengeUnitIdentity.bind(tag, unit(id)));
        assertEquals(Optional.of(unit(id)), ChallengeUnitIdentity.read(tag, id));
        assertEquals(Optional.empty(), ChallengeUnitIdentity.read(tag, UUID.randomUUID()));
        // Binding the same identity again succeeds. A different identity for the same unit is
        // refused, and the stored one is kept.
        assertTrue(ChallengeUnitIdentity.bind(tag, unit(id)));
        assertFalse(ChallengeUnitIdentity.bind(tag, new ChallengeUnitIdentity(UUID.randomUUID(), P, M, id)));
        assertEquals(Optional.of(unit(id)), ChallengeUnitIdentity.read(tag, id), "not overwritten");

        // read accepts only the exact prefixed key set: an extra prefixed key, or a changed schema
        // value, makes it empty.
        tag.putString(ChallengeUnitIdentity.PREFIX + "extra", "x");
        assertEquals(Optional.empty(), ChallengeUnitIdentity.read(tag, id), "extra prefixed key");
        tag.remove(ChallengeUnitIdentity.PREFIX + "extra");
        tag.putString(ChallengeUnitIdentity.PREFIX + "schema", "2");
        assertEquals(Optional.empty(), ChallengeUnitIdentity.read(tag, id));

        // A single junk key under the prefix still counts as a marker, so bind refuses and the tag
        // keeps only that key.
        CompoundTag partial = new CompoundTag();
        partial.putString(ChallengeUnitIdentity.PREFIX + "session", "junk");
        assertTrue(ChallengeUnitIdentity.hasMarker(partial));
        assertFalse(ChallengeUnitIdentity.bind(partial, unit(id)), "corrupt marker is not overwritten");
        assertEquals(Set.of(ChallengeUnitIdentity.PREFIX + "session"), partial.getAllKeys());
    }

    @Test
    void ledgerReserveRefusals() {
        var empty = new ChallengeExpenseLedger(S, P, M, new HashMap<>());
        UUID a = UUID.randomUUID();
        // reserve(unit, cost, balance): a cost of 4 from a balance of 10 leaves 6. The result
        // holds a new ledger, and the original keeps no receipt.
        var reserved = empty.reserve(unit(a), 4, 10);
        assertEquals(RESERVED, reserved.status());
        assertEquals(6, reserved.balance());
        assertTrue(empty.receipts().isEmpty(), "original ledger unchanged");
        var ledger = reserved.ledger();
        // Repeating the same reservation is UNCHANGED, another cost for the same unit is CONFLICT,
        // and a unit whose first id is not S is DENIED.
        assertEquals(UNCHANGED, ledger.reserve(unit(a), 4, 6).status());
        assertEquals(CONFLICT, ledger.reserve(unit(a), 5, 6).status());
        assertEquals(DENIED, ledger.reserve(new ChallengeUnitIdentity(UUID.randomUUID(), P, M, a), 4, 6).status());
        // A cost of 7 against a balance of 6 is NO_FUNDS, and the same ledger object comes back.
        var poor = ledger.reserve(unit(UUID.randomUUID()), 7, 6);
        assertEquals(NO_FUNDS, poor.status());
        assertSame(ledger, poor.ledger());
        // A negative balance or a negative cost throws.
        assertThrows(IllegalArgumentException.class, () -> ledger.reserve(unit(a), 1, -1));
        assertThrows(IllegalArgumentException.class, () -> ledger.reserve(unit(a), -1, 1));
        var full = new HashMap<UUID, ChallengeExpenseLedger.Receipt>();
        // Twelve receipts fill the ledger. A further reservation is CAPACITY even at cost 0, and
        // building a ledger with thirteen receipts throws.
        for (int i = 0; i < 12; i++) full.put(UUID.randomUUID(), new ChallengeExpenseLedger.Receipt(1, Outcome.SPAWNED));
        var capped = new ChallengeExpenseLedger(S, P, M, full);
        assertEquals(CAPACITY, capped.reserve(unit(UUID.randomUUID()), 0, 5).status());
        full.put(UUID.randomUUID(), new ChallengeExpenseLedger.Receipt(1, Outcome.SPAWNED));
        assertThrows(IllegalArgumentException.class, () -> new ChallengeExpenseLedger(S, P, M, full));
    }

    @Test
    void ledgerSettleFinalAndDefersOverflow() {
        UUID a = UUID.randomUUID();
        var ledger = new ChallengeExpenseLedger(S, P, M, new HashMap<>()).reserve(unit(a), 4, 10).ledger();
        // settle(unit, spawned, balance): after reserving 4 from 10, a spawn keeps the balance at
        // 6, while a failed spawn refunds the 4 and returns 10.
        var spawned = ledger.settle(unit(a), true, 6);
        assertEquals(SPAWNED, spawned.status());
        assertEquals(6, spawned.balance());
        assertEquals(UNCHANGED, spawned.ledger().settle(unit(a), true, 6).status());
        assertEquals(CONFLICT, spawned.ledger().settle(unit(a), false, 6).status());
        var refunded = ledger.settle(unit(a), false, 6);
        assertEquals(REFUNDED, refunded.status());
        assertEquals(10, refunded.balance());
        assertEquals(DENIED, ledger.settle(unit(UUID.randomUUID()), true, 6).status());

        // Refunding 4 onto MAX_VALUE - 2 would overflow int. The refund is deferred instead: the
        // status is REFUND_PENDING, the balance is unchanged and the receipt is marked REFUND_DUE.
        var due = ledger.settle(unit(a), false, Integer.MAX_VALUE - 2);
        assertEquals(REFUND_PENDING, due.status());
        assertEquals(Integer.MAX_VALUE - 2, due.balance());
        assertEquals(Outcome.REFUND_DUE, due.ledger().receipts().get(a).outcome());
        // A second try at MAX_VALUE - 1 still overflows, and the same ledger comes back.
        var again = due.ledger().settle(unit(a), false, Integer.MAX_VALUE - 1);
        assertEquals(REFUND_PENDING, again.status());
        assertSame(due.ledger(), again.ledger());
        assertEquals(CONFLICT, due.ledger().settle(unit(a), true, 0).status());
        // Once the balance has room, 100 + 4 = 104 pays the deferred refund.
        var paid = due.ledger().settle(unit(a), false, 100);
        assertEquals(REFUNDED, paid.status());
        assertEquals(104, paid.balance());
    }

    @Test
    void ledgerReadRejectsAnyDeviation() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        // A ledger with one reserved and one spawned receipt must round-trip through save and
        // read.
        var ledger = new ChallengeExpenseLedger(S, P, M, new HashMap<>()).reserve(unit(a), 4, 10).ledger()
                .reserve(unit(b), 0, 6).ledger().settle(unit(b), true, 6).ledger();
        assertEquals(Optional.of(ledger), ChallengeExpenseLedger.read(ledger.save()));
        // Unit0 is the receipts map's first key, so save writes units in the map's iteration
        // order.
        assertEquals(ledger.receipts().keySet().iterator().next(), ledger.save().getUUID("Unit0"));

        // Each edit overwrites one key with a string value. Every edit must make read return
        // empty, whether or not the text looks like a number.
        String[][] edits = {{"Version", "2"}, {"Count", "3"}, {"Count", "13"}, {"Cost0", "-5"},
                {"Cost0", "007"}, {"Cost0", "x"}, {"Outcome0", "LOST"}, {"Extra", "1"}};
        for (String[] edit : edits) {
            CompoundTag tag = ledger.save();
            tag.putString(edit[0], edit[1]);
            assertTrue(ChallengeExpenseLedger.read(tag).isEmpty(), edit[0] + "=" + edit[1]);
        }
        CompoundTag duplicate = ledger.save();
        // Two slots naming the same unit are rejected, as are a missing Mind key and a null tag.
        duplicate.putUUID("Unit1", duplicate.getUUID("Unit0"));
        assertTrue(ChallengeExpenseLedger.read(duplicate).isEmpty());
        CompoundTag noMind = ledger.save();
        noMind.remove("Mind");
        assertTrue(ChallengeExpenseLedger.read(noMind).isEmpty());
        assertTrue(ChallengeExpenseLedger.read(null).isEmpty());
    }
}
