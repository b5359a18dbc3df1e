/*
 * Keeps, per world, the recorded challenge sessions and the unit IDs planned for each, in sorted
 * maps keyed by session id and persisted as NBT under NAME. load checks the stored tag strictly:
 * any malformed part marks the data unavailable and clears both maps, and save then writes the raw
 * loaded tag back unchanged. checkpoint and record add sessions, and flush writes to disk and
 * compares the file with the current state. retireEmpty and archiveSettled remove finished
 * records, the latter only after the cleanup archive is written. ownsCleanup asks whether a unit
 * belongs to a recorded or archived session. While unavailable, every query is empty and every
 * mutation returns false.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.IOUtilities;

/** Durable recovery records and planned unit intents for challenge sessions. */
public final class ChallengeRecoverySavedData extends SavedData {
    /**
     * Serves as both the data storage key and the file name data/NAME.dat that flush reads back.
     */
    private static final String NAME = "spore_ai_challenge_recovery";
    /**
     * Enforced on load and when adding a new session id; replacing an existing id does not count
     * against it.
     */
    private static final int MAX_RECORDS = 256;

    private final Map<UUID, ChallengeWaveSession> records = new TreeMap<>();
    /**
     * Session id to planned unit IDs; load only accepts entries whose session is in records, and
     * each set holds at most 12 units.
     */
    private final Map<UUID, Set<UUID>> intents = new TreeMap<>();
    /**
     * Copy of the tag as loaded, returned verbatim by save when the load was rejected, so
     * malformed stored data is kept rather than overwritten.
     */
    private CompoundTag preserved;
    private boolean available = true;

    /**
     * Returns the level's shared instance, built empty by the constructor or decoded through load
     * from the stored tag.
     */
    public static ChallengeRecoverySavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new Factory<>(
                ChallengeRecoverySavedData::new, ChallengeRecoverySavedData::load), NAME);
    }

    public static ChallengeRecoverySavedData load(CompoundTag tag, HolderLookup.Provider ignored) {
        ChallengeRecoverySavedData data = new ChallengeRecoverySavedData();
        // Copied before any check so that even rejected input can be written back untouched.
        data.preserved = tag.copy();
        try {
            // Version "1" has only Records; version "2" also has Intents; any other version, or
            // any missing or extra top-level key, rejects the whole tag.
            boolean legacy = "1".equals(tag.getString("Version"));
            if (!legacy && !"2".equals(tag.getString("Version"))) throw new IllegalArgumentException();
            if (!tag.getAllKeys().equals(legacy ? Set.of("Version","Records") : Set.of("Version","Records","Intents")) || !tag.contains("Records", Tag.TAG_COMPOUND)) throw new IllegalArgumentException();
            CompoundTag records = tag.getCompound("Records");
            if (records.getAllKeys().size() > MAX_RECORDS) throw new IllegalArgumentException();
            for (String key : records.getAllKeys()) {
                // UUID.fromString throws IllegalArgumentException on bad text, which the catch
                // below handles; the round trip also rejects non-canonical spellings such as
                // uppercase hex.
                UUID id = UUID.fromString(key);
                if (!id.toString().equals(key) || !records.contains(key, Tag.TAG_COMPOUND)) throw new IllegalArgumentException();
                ChallengeWaveSession session = ChallengeWaveSession.readRecovery(records.getCompound(key)).orElseThrow(IllegalArgumentException::new);
                // The session decoded under a key must carry that same id.
                if (!id.equals(session.id())) throw new IllegalArgumentException();
                data.records.put(id, session);
            }
            // Records are read first because each intents key must name a session already in
            // data.records.
            if (!legacy) {
                if (!tag.contains("Intents", Tag.TAG_COMPOUND)) throw new IllegalArgumentException();
                CompoundTag intents = tag.getCompound("Intents");
                for (String key : intents.getAllKeys()) {
                    UUID id = UUID.fromString(key);
                    if (!id.toString().equals(key) || !data.records.containsKey(id) || !intents.contains(key, Tag.TAG_COMPOUND)) throw new IllegalArgumentException();
                    CompoundTag encoded = intents.getCompound(key);
                    // parseInt throws NumberFormatException, a subclass of
                    // IllegalArgumentException, for a missing or non-numeric Count, so that case
                    // also lands in the catch.
                    int count = Integer.parseInt(encoded.getString("Count"));
                    // Count must be 0 to 12, written canonically (no sign or leading zeros), and
                    // the tag must hold exactly Count plus Unit0 to Unit(count-1); for count 2
                    // that is three keys: Count, Unit0, Unit1.
                    if (count < 0 || count > 12 || !Integer.toString(count).equals(encoded.getString("Count")) || encoded.getAllKeys().size() != count + 1) throw new IllegalArgumentException();
                    Set<UUID> units = new TreeSet<>();
                    for (int index = 0; index < count; index++) {
                        // TreeSet.add returns false on a repeated UUID, so duplicates reject the
                        // tag.
                        if (!encoded.hasUUID("Unit" + index) || !units.add(encoded.getUUID("Unit" + index))) throw new IllegalArgumentException();
                    }
                    data.intents.put(id, units);
                }
            }
        } catch (IllegalArgumentException malformed) {
            // A single bad entry discards everything, leaving only preserved for save.
            data.available = false;
            data.records.clear();
            data.intents.clear();
        }
        if (data.available) {
            // Marking dirty after a good load makes the next save rewrite the data in the version
            // 2 layout, including data read as version 1.
            data.setDirty();
        }
        return data;
    }

    List<ChallengeWaveSession> recoverySessions() { return available ? List.copyOf(records.values()) : List.of(); }
    /**
     * Adds or refreshes a session and merges the planned units into its intent set; returns false
     * without changing anything if any check fails.
     */
    boolean checkpoint(ChallengeWaveSession session, Collection<UUID> planned, boolean allowUpdate) {
        if (!available || session == null || planned == null) return false;
        ChallengeWaveSession current = records.get(session.id());
        // An existing record is replaced only when allowUpdate is set and the player and mind ids
        // are unchanged.
        if (current != null && (!allowUpdate || !current.playerId().equals(session.playerId()) || !current.mindId().equals(session.mindId()))) return false;
        if (current == null && records.size() >= MAX_RECORDS) return false;
        // The new set is the union of old and new planned units, so a checkpoint never shrinks a
        // session's intents.
        Set<UUID> units = new TreeSet<>(intents.getOrDefault(session.id(), Set.of()));
        for (UUID unit : planned) {
            if (unit == null) return false;
            units.add(unit);
        }
        // Same limit of 12 that load enforces, so whatever is saved here can be loaded again.
        if (units.size() > 12) return false;
        // The session is round-tripped through its recovery encoding; the decoded copy is stored
        // instead of the live object, and a session whose encoding does not read back is refused.
        Optional<ChallengeWaveSession> snapshot = ChallengeWaveSession.readRecovery(session.saveRecovery());
        if (snapshot.isEmpty()) return false;
        records.put(session.id(), snapshot.get());
        intents.put(session.id(), units);
        setDirty();
        return true;
    }
    /** Saves this data to disk and verifies that the written copy matches the current state. */
    boolean flush(ServerLevel level) {
        if (!available) return false;
        try {
            // Writes all dirty data, then waits for the asynchronous IO worker so the file exists
            // before it is read below.
            level.getDataStorage().save();
            IOUtilities.waitUntilIOWorkerComplete();
            Path path = level.getServer().getWorldPath(LevelResource.ROOT).resolve("data").resolve(NAME + ".dat");
            // force(true) pushes the file's content and metadata to the storage device before the
            // check.
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            // Reads the file back with a byte quota and compares its "data" subtag with a fresh
            // encoding of the current state; any difference returns false.
            CompoundTag disk = NbtIo.readCompressed(path, NbtAccounter.create(2_097_152L));
            return disk.getCompound("data").equals(save(new CompoundTag(), level.registryAccess()));
        } catch (IOException unavailable) {
            LogUtils.getLogger().warn("SporeAI challenge checkpoint could not be verified; insertion denied", unavailable);
            return false;
        }
    }
    /**
     * Stores an ended session only once; it never overwrites an existing record.
     */
    boolean record(ChallengeWaveSession session) {
        if (!available || session == null || session.end() == null) return false;
        CompoundTag encoded = session.saveRecovery();
        Optional<ChallengeWaveSession> copy = ChallengeWaveSession.readRecovery(encoded);
        if (copy.isEmpty()) return false;
        ChallengeWaveSession existing = records.get(session.id());
        // A repeat call for a stored id succeeds only if the stored encoding equals the new one.
        if (existing != null) return existing.saveRecovery().equals(encoded);
        if (records.size() >= MAX_RECORDS) return false;
        records.put(session.id(), copy.get());
        setDirty();
        return true;
    }
    /** Removes a completed recovery record without expenses, spawned units or planned units. */
    boolean retireEmpty(ChallengeExpenseLedger ledger) {
        // Only for ledgers without receipts; sessions that have receipts go through
        // archiveSettled.
        if (!available || ledger == null || !ledger.receipts().isEmpty()) return false;
        ChallengeWaveSession session = records.get(ledger.sessionId());
        // Also requires a matching ended record with nothing spawned, no cleanup units and no
        // planned units, so nothing that could still need cleanup is dropped.
        if (session == null || session.end() == null || !session.playerId().equals(ledger.playerId()) || !session.mindId().equals(ledger.mindId())
                || session.totalSpawned() != 0 || !session.cleanup().units().isEmpty() || !intents.getOrDefault(session.id(), Set.of()).isEmpty()) return false;
        records.remove(session.id());
        intents.remove(session.id());
        setDirty();
        return true;
    }
    private static java.nio.file.Path archiveRoot(ServerLevel level) { return level.getServer().getWorldPath(LevelResource.ROOT).resolve("data/spore_ai_challenge_archive"); }
    /** Stores a cleanup archive entry before the settled recovery record is removed. */
    boolean archiveSettled(ServerLevel level, ChallengeExpenseLedger ledger) {
        if (!available || ledger == null || ledger.receipts().isEmpty()) return false;
        ChallengeWaveSession session = records.get(ledger.sessionId());
        if (session == null || session.end() == null || !session.playerId().equals(ledger.playerId()) || !session.mindId().equals(ledger.mindId())) return false;
        // A receipt still RESERVED or REFUND_DUE means money is unsettled, so the record is kept.
        if (ledger.receipts().values().stream().anyMatch(state -> state.outcome() == ChallengeExpenseLedger.Outcome.RESERVED || state.outcome() == ChallengeExpenseLedger.Outcome.REFUND_DUE)) return false;
        Set<UUID> terminal = ledger.receipts().keySet();
        // Every cleanup unit and every planned unit must have a receipt; those receipt keys become
        // the archive's set of owned units.
        if (!terminal.containsAll(session.cleanup().units()) || !terminal.containsAll(intents.getOrDefault(session.id(), Set.of()))) return false;
        ChallengeCleanupArchive.Entry entry = new ChallengeCleanupArchive.Entry(session.id(), session.playerId(), session.mindId(), terminal);
        // The archive is written before removal; if the write fails the record stays, so ownership
        // can still be resolved from records.
        if (!ChallengeCleanupArchive.store(archiveRoot(level), entry)) { LogUtils.getLogger().warn("SporeAI challenge cleanup archive write failed; retaining recovery record {}", session.id()); return false; }
        records.remove(session.id());
        intents.remove(session.id());
        setDirty();
        return true;
    }
    /** Whether a recovery record or the cleanup archive claims this unit. */
    boolean ownsCleanup(ServerLevel level, ChallengeUnitIdentity identity) { return available && identity != null && (ownsCleanup(identity) || ChallengeCleanupArchive.read(archiveRoot(level), identity.sessionId()).filter(entry -> entry.owns(identity)).isPresent()); }
    /**
     * A unit is owned when its session is recorded with the same player and mind and the unit is
     * either a cleanup unit or a planned intent.
     */
    boolean ownsCleanup(ChallengeUnitIdentity identity) {
        if (!available || identity == null) return false;
        ChallengeWaveSession session = records.get(identity.sessionId());
        return session != null && session.playerId().equals(identity.playerId()) && session.mindId().equals(identity.mindId())
                && (session.cleanup().units().contains(identity.unitId()) || intents.getOrDefault(identity.sessionId(), Set.of()).contains(identity.unitId()));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider ignored) {
        // The passed tag is ignored, and a copy of the raw loaded tag is returned.
        if (!available) return preserved.copy();
        tag.putString("Version", "2");
        CompoundTag records = new CompoundTag();
        CompoundTag intents = new CompoundTag();
        this.records.forEach((id, session) -> records.put(id.toString(), session.saveRecovery()));
        // Unit indices follow the TreeSet's UUID order, and Count is stored as text to match what
        // load parses.
        this.intents.forEach((id, units) -> { CompoundTag encoded = new CompoundTag(); encoded.putString("Count", Integer.toString(units.size())); int index = 0; for (UUID unit : units) encoded.putUUID("Unit" + index++, unit); intents.put(id.toString(), encoded); });
        tag.put("Records", records);
        tag.put("Intents", intents);
        return tag;
    }
}
