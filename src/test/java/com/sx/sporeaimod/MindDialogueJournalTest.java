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

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.MindDialogueJournal.Entry;
import com.sx.sporeaimod.MindDialogueJournal.Key;
import com.sx.sporeaimod.MindDialogueJournal.Kind;
import com.sx.sporeaimod.MindDialogueJournal.Snapshot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MindDialogueJournalTest {
    static final Key KEY = new Key(UUID.randomUUID(), UUID.randomUUID());
    @TempDir Path root;

    MindDialogueJournal journal(long segmentBytes) { return new MindDialogueJournal(root, segmentBytes); }
    Path dir() { return root.resolve(KEY.player().toString()).resolve(KEY.mind().toString()); }
    Path segment(int i) { return dir().resolve(String.format("journal-%020d.jsonl", i)); }

    static Entry append(MindDialogueJournal journal, String text) throws IOException {
        return journal.append(KEY, UUID.randomUUID(), Kind.PLAYER, text, 1000, 1);
    }

    static List<Entry> visit(MindDialogueJournal journal, Snapshot snapshot) throws IOException {
        List<Entry> seen = new ArrayList<>();
        journal.visit(snapshot, seen::add);
        return seen;
    }

    @Test
    void appendsNumberEntriesAndARetryOfTheNewestIdWritesNothing() throws IOException {
        var journal = journal(1 << 20);
        UUID id = UUID.randomUUID();
        Entry first = append(journal, "hello");
        Entry second = journal.append(KEY, id, Kind.HIVE, "hi", 1001, 2);
        assertEquals(List.of(1L, 2L), List.of(first.sequence(), second.sequence()));
        long size = Files.size(segment(0));
        assertEquals(second, journal.append(KEY, id, Kind.HIVE, "hi", 1001, 2));
        assertEquals(size, Files.size(segment(0)));
        assertThrows(IOException.class, () -> journal.append(KEY, id, Kind.HIVE, "changed", 1001, 2));
        Snapshot snapshot = journal.snapshot(KEY);
        assertEquals(2, snapshot.throughSequence());
        assertEquals(List.of(first, second), visit(journal, snapshot));
        assertEquals(List.of(first, second), visit(journal(1 << 20), snapshot), "a fresh instance reads it too");
    }

    @Test
    void recordsRollToANewSegmentWhenTheCurrentOneWouldOverflow() throws IOException {
        var journal = journal(256);
        Entry first = append(journal, "a");
        assertTrue(Files.size(segment(0)) > 256, "an oversized record still goes into an empty file");
        Entry second = append(journal, "b");
        assertTrue(Files.exists(segment(1)));
        assertEquals(List.of(first, second), visit(journal, journal.snapshot(KEY)));
        assertEquals(3, append(journal(256), "c").sequence(), "state rebuilt across segments");
        assertTrue(Files.exists(segment(2)));
    }

    @Test
    void validationRefusesBadTextTimesAndRevisions() throws IOException {
        var journal = journal(256);
        UUID id = UUID.randomUUID();
        assertThrows(IllegalArgumentException.class, () -> journal.append(KEY, id, Kind.PLAYER, " \n", 0, 0));
        assertThrows(IllegalArgumentException.class, () -> journal.append(KEY, id, Kind.PLAYER, "x", -1, 0));
        assertThrows(IllegalArgumentException.class, () -> journal.append(KEY, id, Kind.HIVE, "x", 0, -1));
        assertThrows(IllegalArgumentException.class, () -> journal.append(KEY, id, Kind.PLAYER, "x", -2, 0));
        assertThrows(IllegalArgumentException.class, () -> journal.append(KEY, id, Kind.PLAYER, "a\uD800b", 0, 0));
        assertThrows(IllegalArgumentException.class,
                () -> journal.append(KEY, id, Kind.PLAYER, "é".repeat(MindDialogueJournal.MAX_TEXT_BYTES / 2 + 1), 0, 0));
        assertEquals(-1, journal.append(KEY, id, Kind.LEGACY_HIVE, "old", -1, -1).epochMillis());
        assertThrows(IllegalArgumentException.class, () -> journal(255));
        assertThrows(IllegalArgumentException.class, () -> journal(67_108_865L));
    }

    @Test
    void aTornTailIsCutBackBeforeTheNextAppend() throws IOException {
        append(journal(1 << 20), "one");
        long complete = Files.size(segment(0));
        Files.write(segment(0), "{\"v\":1,".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        var reopened = journal(1 << 20);
        Entry two = append(reopened, "two");
        assertEquals(2, two.sequence());
        assertEquals(complete + MindDialogueJournal.encode(KEY, two).length, Files.size(segment(0)));
        assertEquals(2, visit(reopened, reopened.snapshot(KEY)).size());
    }

    @Test
    void damagedOrMisplacedJournalsFailToLoad() throws IOException {
        var journal = journal(256);
        append(journal, "alpha");
        append(journal, "beta");
        String line = Files.readString(segment(0));
        Files.writeString(segment(0), line.replace("alpha", "alphx"));
        assertThrows(IOException.class, () -> journal(256).snapshot(KEY), "checksum");
        Files.writeString(segment(0), line.replace("\"seq\":1,", "\"seq\":\"1\","));
        assertThrows(IOException.class, () -> journal(256).snapshot(KEY), "quoted number keeps the hash but not the type");
        Files.writeString(segment(0), line.replace("\"v\":1,", "\"v\":1,\"extra\":\"x\","));
        assertThrows(IOException.class, () -> journal(256).snapshot(KEY), "unknown field");
        Files.writeString(segment(0), line);
        Files.move(segment(1), segment(2));
        assertThrows(IOException.class, () -> journal(256).snapshot(KEY), "missing segment");
        Files.delete(segment(2));

        var other = new Key(UUID.randomUUID(), KEY.player());
        Path otherDir = dir().resolveSibling(other.mind().toString());
        Files.createDirectories(otherDir);
        Files.copy(segment(0), otherDir.resolve(segment(0).getFileName()));
        assertThrows(IOException.class, () -> journal(256).snapshot(other), "record names another mind");
    }

    @Test
    void fieldOrderDoesNotMatterBecauseTheHashIsOverParsedValues() throws IOException {
        Entry entry = append(journal(1 << 20), "order");
        JsonObject parsed = JsonParser.parseString(Files.readString(segment(0))).getAsJsonObject();
        JsonObject reordered = new JsonObject();
        reordered.add("sha256", parsed.get("sha256"));
        parsed.entrySet().stream().filter(e -> !e.getKey().equals("sha256")).toList().reversed()
                .forEach(e -> reordered.add(e.getKey(), e.getValue()));
        Files.writeString(segment(0), reordered + "\n");
        var fresh = journal(1 << 20);
        assertEquals(List.of(entry), visit(fresh, fresh.snapshot(KEY)));
    }

    @Test
    void visitDemandsTheSnapshotsExactSequenceAndLengths() throws IOException {
        var journal = journal(1 << 20);
        append(journal, "one");
        Snapshot snapshot = journal.snapshot(KEY);
        append(journal, "two");
        assertEquals(1, visit(journal, snapshot).size(), "later appends are not read");
        var claimsMore = new Snapshot(KEY, snapshot.parts(), 2);
        assertThrows(IOException.class, () -> visit(journal, claimsMore));
        var midLine = new Snapshot(KEY, List.of(new MindDialogueJournal.Part(snapshot.parts().get(0).name(),
                snapshot.parts().get(0).bytes() + 5)), 1);
        assertThrows(IOException.class, () -> visit(journal, midLine));
        var misnamed = new Snapshot(KEY, List.of(new MindDialogueJournal.Part(segment(1).getFileName().toString(),
                snapshot.parts().get(0).bytes())), 1);
        assertThrows(IOException.class, () -> visit(journal, misnamed));
    }

    @Test
    void cursorPagesByEntriesAndBytesAndKeepsItsPlace() throws IOException {
        var journal = journal(300);
        List<Entry> written = new ArrayList<>();
        for (String text : List.of("a", "b", "c")) written.add(append(journal, text));
        Snapshot snapshot = journal.snapshot(KEY);
        append(journal, "d");
        try (var cursor = journal.openCursor(snapshot)) {
            var tiny = cursor.read(128, 10, () -> false);
            assertEquals(List.of(), tiny.entries());
            assertEquals(10, tiny.bytes());
            assertFalse(tiny.done());
            var two = cursor.read(2, 1 << 20, () -> false);
            assertEquals(written.subList(0, 2), two.entries());
            var rest = cursor.read(128, 1 << 20, () -> false);
            assertEquals(written.subList(2, 3), rest.entries());
            assertTrue(rest.done());
            assertThrows(IllegalArgumentException.class, () -> cursor.read(129, 1, () -> false));
        }
    }

    @Test
    void cursorFailsAndClosesOnCancellationOrAShortenedFile() throws IOException {
        var journal = journal(1 << 20);
        append(journal, "one");
        append(journal, "two");
        Snapshot snapshot = journal.snapshot(KEY);
        var cancelled = journal.openCursor(snapshot);
        assertThrows(InterruptedIOException.class, () -> cancelled.read(1, 100, () -> true));
        assertThrows(IOException.class, () -> cancelled.read(1, 100, () -> false), "closed after failure");
        var cursor = journal.openCursor(snapshot);
        try (var channel = java.nio.channels.FileChannel.open(segment(0), StandardOpenOption.WRITE)) {
            channel.truncate(Files.size(segment(0)) - 3);
        }
        assertThrows(IOException.class, () -> cursor.read(128, 1 << 20, () -> false));
    }

    @Test
    void captureToleratesATornTailWithoutTouchingTheFiles() throws IOException {
        var journal = journal(1 << 20);
        var missing = new Key(UUID.randomUUID(), UUID.randomUUID());
        try (var empty = journal.capture(missing, () -> false)) {
            assertEquals(0, empty.result().snapshot().throughSequence());
        }
        assertFalse(Files.exists(root.resolve(missing.player().toString())), "capture creates nothing");

        Entry one = append(journal, "one");
        append(journal, "two");
        long complete = Files.size(segment(0));
        Files.write(segment(0), "{\"torn".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        try (var capture = journal.capture(KEY, () -> false)) {
            assertThrows(IllegalStateException.class, capture::result);
            MindDialogueJournal.CaptureProgress progress;
            do progress = capture.step(50, () -> false); while (!progress.done());
            var result = capture.result();
            assertEquals(6, result.ignoredTailBytes());
            assertEquals(2, result.snapshot().throughSequence());
            assertEquals(complete, result.snapshot().parts().get(0).bytes());
            assertEquals(complete + 6, Files.size(segment(0)), "the torn line is left on disk");
            assertEquals(one, visit(journal, result.snapshot()).get(0));
        }
    }

    @Test
    void aTornLineIsToleratedOnlyAtTheVeryEnd() throws IOException {
        var journal = journal(256);
        append(journal, "a");
        append(journal, "b");
        Files.write(segment(0), "{".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        assertThrows(IOException.class, () -> journal(256).snapshot(KEY));
        try (var capture = journal.capture(KEY, () -> false)) {
            assertThrows(IOException.class, () -> capture.step(1 << 20, () -> false));
        }
    }

    @Test
    void aSymbolicRootIsRefused() throws IOException {
        Path real = Files.createDirectory(root.resolve("real"));
        Path link = Files.createSymbolicLink(root.resolve("link"), real);
        var journal = new MindDialogueJournal(link, 1 << 20);
        assertThrows(IOException.class, () -> journal.append(KEY, UUID.randomUUID(), Kind.PLAYER, "x", 0, 0));
    }
}
