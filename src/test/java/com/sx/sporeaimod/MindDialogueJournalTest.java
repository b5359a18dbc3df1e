/*
 * Exercises MindDialogueJournal on a temporary directory. Appends are numbered and return the
 * earlier entry on an identical retry, records spill into numbered segment files past a byte
 * limit, and damaged files are refused on load. Snapshots fix exactly what visit, cursors and
 * captures may read. Each test gets a fresh @TempDir root but shares one KEY, so a second journal
 * built on the same root must rebuild its state from the files the first one wrote. The path
 * helpers let tests corrupt, truncate, move or copy those files directly.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.sx.sporeaimod.MindDialogueJournal.Entry;
import com.sx.sporeaimod.MindDialogueJournal.Key;
import com.sx.sporeaimod.MindDialogueJournal.Kind;
import com.sx.sporeaimod.MindDialogueJournal.Snapshot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class MindDialogueJournalTest {
    /**
     * 1 << 20 is 1,048,576 bytes: a few short records all stay in segment 0, and as a read budget
     * it never limits a cursor or capture step.
     */
    static final int BIG = 1 << 20;
    /**
     * The constructor takes the mind id first and the player id second, as the sibling-directory
     * case in damagedJournalsFailToLoad shows.
     */
    static final Key KEY = new Key(UUID.randomUUID(), UUID.randomUUID());
    @TempDir Path root;

    /**
     * The byte limit is passed straight through; the constructor refuses 255 and 67,108,865, so
     * 256 is the smallest limit these tests use.
     */
    MindDialogueJournal journal(long segmentBytes) { return new MindDialogueJournal(root, segmentBytes); }
    /**
     * Journals live under root/<player>/<mind>/, and the tests depend on that layout.
     */
    Path dir() { return root.resolve(KEY.player().toString()).resolve(KEY.mind().toString()); }
    /**
     * Segment numbers are zero-padded to 20 digits, e.g. segment(2) is
     * journal-00000000000000000002.jsonl, so lexical and numeric order agree.
     */
    Path segment(int i) { return dir().resolve(String.format("journal-%020d.jsonl", i)); }

    static void invalid(Executable code) { assertThrows(IllegalArgumentException.class, code); }
    static void fails(Executable code, String... why) { assertThrows(IOException.class, code, String.join("", why)); }
    /**
     * A new journal with 256-byte segments is built per call, so the load checks run against
     * whatever is currently on disk.
     */
    void failsToLoad(Key key, String why) { fails(() -> journal(256).snapshot(key), why); }

    /**
     * Each call uses a fresh random id, so it is never a retry; kind PLAYER, epochMillis 1000 and
     * a final value of 1 are fixed.
     */
    static Entry append(MindDialogueJournal journal, String text) throws IOException {
        return journal.append(KEY, UUID.randomUUID(), Kind.PLAYER, text, 1000, 1);
    }

    static List<Entry> visit(MindDialogueJournal journal, Snapshot snapshot) throws IOException {
        List<Entry> seen = new ArrayList<>();
        journal.visit(snapshot, seen::add);
        return seen;
    }

    @Test
    void appendNumbersEntriesAndRetryWritesNothing() throws IOException {
        var journal = journal(BIG);
        UUID id = UUID.randomUUID();
        Entry first = append(journal, "hello");
        Entry second = journal.append(KEY, id, Kind.HIVE, "hi", 1001, 2);
        assertEquals(List.of(1L, 2L), List.of(first.sequence(), second.sequence()));
        long size = Files.size(segment(0));
        // Repeating the same id with identical fields returns the stored entry and leaves the file
        // size unchanged.
        assertEquals(second, journal.append(KEY, id, Kind.HIVE, "hi", 1001, 2));
        assertEquals(size, Files.size(segment(0)));
        // The same id with different text is refused as an IOException rather than written as a
        // new entry.
        fails(() -> journal.append(KEY, id, Kind.HIVE, "changed", 1001, 2));
        Snapshot snapshot = journal.snapshot(KEY);
        assertEquals(List.of(first, second), visit(journal, snapshot));
    }

    @Test
    void recordsRollToNewSegmentOnOverflow() throws IOException {
        var journal = journal(256);
        Entry first = append(journal, "a");
        // One record is already over 256 bytes, yet it is written to the empty segment 0 rather
        // than refused.
        assertTrue(Files.size(segment(0)) > 256, "oversized record in an empty file");
        // Segment 0 is already past the limit, so this record starts segment 1.
        Entry second = append(journal, "b");
        assertTrue(Files.exists(segment(1)));
        assertEquals(List.of(first, second), visit(journal, journal.snapshot(KEY)));
        // A fresh journal scans both segments, continues at sequence 3, and writes it to a new
        // segment 2.
        assertEquals(3, append(journal(256), "c").sequence(), "state rebuilt across segments");
        assertTrue(Files.exists(segment(2)));
    }

    @Test
    void validationRefusesBadRecords() throws IOException {
        var journal = journal(256);
        UUID id = UUID.randomUUID();
        // Whitespace-only text is refused.
        invalid(() -> journal.append(KEY, id, Kind.PLAYER, " \n", 0, 0));
        invalid(() -> journal.append(KEY, id, Kind.PLAYER, "x", -1, 0));
        // A negative value in the last argument is refused for HIVE as well as for PLAYER.
        invalid(() -> journal.append(KEY, id, Kind.HIVE, "x", 0, -1));
        invalid(() -> journal.append(KEY, id, Kind.PLAYER, "x", -2, 0));
        invalid(() -> journal.append(KEY, id, Kind.PLAYER, "a\uD800b", 0, 0));
        assertThrows(IllegalArgumentException.class,
                () -> journal.append(KEY, id, Kind.PLAYER, "é".repeat(MindDialogueJournal.MAX_TEXT_BYTES / 2 + 1), 0, 0));
        // LEGACY_HIVE accepts -1 for both numbers and keeps -1 as the epochMillis.
        assertEquals(-1, journal.append(KEY, id, Kind.LEGACY_HIVE, "old", -1, -1).epochMillis());
        invalid(() -> journal(255));
        // 67,108,865 is 64 MiB plus one byte.
        invalid(() -> journal(67_108_865L));
    }

    @Test
    void tornTailCutBeforeAppend() throws IOException {
        append(journal(BIG), "one");
        long complete = Files.size(segment(0));
        // A half-written record with no trailing newline imitates a write cut off mid-line.
        Files.write(segment(0), "{\"v\":1,".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        var reopened = journal(BIG);
        Entry two = append(reopened, "two");
        assertEquals(2, two.sequence());
        // The torn bytes were cut off before the append, so the file is exactly the complete line
        // plus the new encoded record.
        assertEquals(complete + MindDialogueJournal.encode(KEY, two).length, Files.size(segment(0)));
        assertEquals(2, visit(reopened, reopened.snapshot(KEY)).size());
    }

    @Test
    void damagedJournalsFailToLoad() throws IOException {
        var journal = journal(256);
        append(journal, "alpha");
        append(journal, "beta");
        String line = Files.readString(segment(0));
        // The text changes but the stored checksum does not, so the line no longer matches it.
        Files.writeString(segment(0), line.replace("alpha", "alphx"));
        failsToLoad(KEY, "checksum");
        Files.writeString(segment(0), line.replace("\"seq\":1,", "\"seq\":\"1\","));
        failsToLoad(KEY, "quoted number");
        Files.writeString(segment(0), line.replace("\"v\":1,", "\"v\":1,\"extra\":\"x\","));
        failsToLoad(KEY, "unknown field");
        Files.writeString(segment(0), line);
        // Renaming segment 1 to 2 leaves a gap in the numbering.
        Files.move(segment(1), segment(2));
        failsToLoad(KEY, "missing segment");
        // Deleting segment 2 leaves segment 0 as the only, valid file again, which is then copied
        // under another mind.
        Files.delete(segment(2));

        // A random mind with the same player puts its directory beside dir(); the copied records
        // still carry KEY's mind.
        var other = new Key(UUID.randomUUID(), KEY.player());
        Path otherDir = dir().resolveSibling(other.mind().toString());
        Files.createDirectories(otherDir);
        Files.copy(segment(0), otherDir.resolve(segment(0).getFileName()));
        failsToLoad(other, "record names another mind");
    }

    @Test
    void visitDemandsExactSnapshot() throws IOException {
        var journal = journal(BIG);
        append(journal, "one");
        Snapshot snapshot = journal.snapshot(KEY);
        append(journal, "two");
        // The snapshot was taken at sequence 1, so the entry appended later is not read.
        assertEquals(1, visit(journal, snapshot).size(), "later appends are not read");
        var claimsMore = new Snapshot(KEY, snapshot.parts(), 2);
        fails(() -> visit(journal, claimsMore));
        // A part length 5 bytes past the first line's end stops inside the second record.
        var midLine = new Snapshot(KEY, List.of(new MindDialogueJournal.Part(snapshot.parts().get(0).name(),
                snapshot.parts().get(0).bytes() + 5)), 1);
        fails(() -> visit(journal, midLine));
        // The snapshot names segment 1, which does not exist at this point.
        var misnamed = new Snapshot(KEY, List.of(new MindDialogueJournal.Part(segment(1).getFileName().toString(),
                snapshot.parts().get(0).bytes())), 1);
        fails(() -> visit(journal, misnamed));
    }

    @Test
    void cursorPagesByEntriesAndBytes() throws IOException {
        var journal = journal(300);
        List<Entry> written = new ArrayList<>();
        for (String text : List.of("a", "b", "c")) written.add(append(journal, text));
        Snapshot snapshot = journal.snapshot(KEY);
        append(journal, "d");
        try (var cursor = journal.openCursor(snapshot)) {
            // Arguments are entry limit, byte budget and cancel check; 10 bytes fit no record, so
            // nothing is returned and the next read starts from the first entry again.
            var tiny = cursor.read(128, 10, () -> false);
            assertEquals(List.of(), tiny.entries());
            assertEquals(10, tiny.bytes());
            assertFalse(tiny.done());
            var two = cursor.read(2, BIG, () -> false);
            assertEquals(written.subList(0, 2), two.entries());
            // Only the three snapshot entries come back; "d" was appended after the snapshot.
            var rest = cursor.read(128, BIG, () -> false);
            assertEquals(written.subList(2, 3), rest.entries());
            assertTrue(rest.done());
            // 129 entries is refused, so 128 is the largest per-read entry count.
            invalid(() -> cursor.read(129, 1, () -> false));
        }
    }

    @Test
    void cursorClosesOnCancelOrShortFile() throws IOException {
        var journal = journal(BIG);
        append(journal, "one");
        append(journal, "two");
        Snapshot snapshot = journal.snapshot(KEY);
        var cancelled = journal.openCursor(snapshot);
        // A cancel check that answers true aborts the read with InterruptedIOException.
        assertThrows(InterruptedIOException.class, () -> cancelled.read(1, 100, () -> true));
        // After the cancel, the same cursor only fails.
        fails(() -> cancelled.read(1, 100, () -> false));
        var cursor = journal.openCursor(snapshot);
        try (var channel = java.nio.channels.FileChannel.open(segment(0), StandardOpenOption.WRITE)) {
            // Cutting 3 bytes leaves the file shorter than the snapshot recorded, so the read
            // fails.
            channel.truncate(Files.size(segment(0)) - 3);
        }
        fails(() -> cursor.read(128, BIG, () -> false));
    }

    @Test
    void captureToleratesTornTail() throws IOException {
        var journal = journal(BIG);
        var missing = new Key(UUID.randomUUID(), UUID.randomUUID());
        // A key with no files gives a snapshot through sequence 0.
        try (var empty = journal.capture(missing, () -> false)) {
            assertEquals(0, empty.result().snapshot().throughSequence());
        }
        assertFalse(Files.exists(root.resolve(missing.player().toString())), "capture creates nothing");

        Entry one = append(journal, "one");
        append(journal, "two");
        long complete = Files.size(segment(0));
        // The appended text {"torn is 6 bytes, matching ignoredTailBytes below.
        Files.write(segment(0), "{\"torn".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        try (var capture = journal.capture(KEY, () -> false)) {
            // result() before the steps report done throws IllegalStateException.
            assertThrows(IllegalStateException.class, capture::result);
            MindDialogueJournal.CaptureProgress progress;
            // A 50-byte budget per step forces several steps over the two records.
            do progress = capture.step(50, () -> false); while (!progress.done());
            var result = capture.result();
            assertEquals(6, result.ignoredTailBytes());
            assertEquals(2, result.snapshot().throughSequence());
            // The part length stops at the last complete line and excludes the torn bytes.
            assertEquals(complete, result.snapshot().parts().get(0).bytes());
            assertEquals(complete + 6, Files.size(segment(0)), "the torn line is left on disk");
            assertEquals(one, visit(journal, result.snapshot()).get(0));
        }
    }

    @Test
    void tornLineOnlyAtTheEnd() throws IOException {
        var journal = journal(256);
        append(journal, "a");
        append(journal, "b");
        // The torn byte goes into segment 0 while segment 1 exists, so it is not at the journal's
        // end.
        Files.write(segment(0), "{".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        failsToLoad(KEY, "torn non-tail segment");
        try (var capture = journal.capture(KEY, () -> false)) {
            fails(() -> capture.step(BIG, () -> false));
        }
    }

    @Test
    void aSymbolicRootIsRefused() throws IOException {
        Path real = Files.createDirectory(root.resolve("real"));
        Path link = Files.createSymbolicLink(root.resolve("link"), real);
        // The root itself is a symbolic link to a real directory, and the append is refused with
        // an IOException.
        var journal = new MindDialogueJournal(link, BIG);
        fails(() -> journal.append(KEY, UUID.randomUUID(), Kind.PLAYER, "x", 0, 0));
    }
}
