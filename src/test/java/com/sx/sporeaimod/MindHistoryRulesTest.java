/*
 * Tests MindCompactionSource.select on in-memory entry lists, MindCompactionSummary parsing on
 * hand-built JSON, and MindMemoryImportRules plans on small archives, with no files or server. The
 * journal helper numbers entries 1..n from alternating kind/text arguments. select wraps those
 * entries in a Snapshot with no parts whose throughSequence is the list size, feeds them through a
 * visitor lambda, and always passes epoch "e" with progress fence 2. The shared BATCH covers
 * sequences 3 to 5, and summary claims are checked against it.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sx.sporeaimod.MindCompactionSource.Cursor;
import com.sx.sporeaimod.MindCompactionSource.Fragment;
import com.sx.sporeaimod.MindCompactionSource.Selection;
import com.sx.sporeaimod.MindDialogueJournal.Entry;
import com.sx.sporeaimod.MindDialogueJournal.Kind;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Rules under compaction and import: batch selection, strict summary parsing, import plan refusals. */
class MindHistoryRulesTest {
    /**
     * These random ids only label snapshots and batches.
     */
    static final MindDialogueJournal.Key KEY = new MindDialogueJournal.Key(UUID.randomUUID(), UUID.randomUUID());

    /**
     * retain is how many newest utterances stay out, threshold is how many old ones are needed
     * before a batch forms, and bytes is the batch budget.
     */
    static Selection select(List<Entry> journal, Cursor head, int retain, int threshold, int bytes) throws IOException {
        var snapshot = new MindDialogueJournal.Snapshot(KEY, List.of(), journal.size());
        return MindCompactionSource.select(snapshot, c -> journal.forEach(c), "e",
                new MindCompactionSource.Progress("e", 2, head), retain, threshold, bytes);
    }

    static List<Entry> journal(Object... kindsAndTexts) {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < kindsAndTexts.length; i += 2) {
            // i / 2 + 1 gives each pair its sequence: the first pair is 1, the seventh is 7; all
            // share epochMillis 1000.
            entries.add(new Entry(UUID.randomUUID(), i / 2 + 1, 1000, 0, (Kind) kindsAndTexts[i], (String) kindsAndTexts[i + 1]));
        }
        return entries;
    }

    static List<Long> seqs(Selection selection) {
        return selection.batch().fragments().stream().map(Fragment::sequence).toList();
    }

    @Test
    void selectionCountsOnlyOldDialogueAfterFenceAndHead() throws IOException {
        // Fence after 2: entry 1 and the marker do not count; the newest line is retained.
        List<Entry> j = journal(Kind.PLAYER, "before", Kind.IMPORT_MARKER, "{}", Kind.PLAYER, "p3", Kind.HIVE, "h4",
                Kind.COMPACTION_BOUNDARY, "{}", Kind.LEGACY_PLAYER, "p6", Kind.HIVE, "h7");
        // After fence 2, entries 3, 4 and 6 are old utterances, 5 is a boundary marker and 7 is
        // retained; 3 is below threshold 4, so the selection waits.
        Selection waiting = select(j, null, 1, 4, 1024);
        assertEquals(MindCompactionSource.Status.WAITING, waiting.status());
        assertEquals(3, waiting.oldUtterances());
        assertNull(waiting.batch());
        Selection ready = select(j, null, 1, 3, 1024);
        assertEquals(List.of(3L, 4L, 6L), seqs(ready));
        // The hint runs from cursor 3:0 to 7:0, the retained entry, written as sequence:offset.
        assertEquals("3:0-7:0", ready.batch().sourceHint());
        // Entry 6 came from LEGACY_PLAYER, so its fragment is marked legacy.
        assertTrue(ready.batch().fragments().get(2).legacy());
        // Summaries already reach entry 5: only 6 waits, and the batch starts at the head.
        Selection rest = select(j, new Cursor(5, 0), 1, 1, 1024);
        assertEquals(List.of(6L), seqs(rest));
        assertEquals(new Cursor(5, 0), rest.batch().from());
        // A head at 9 is beyond the last sequence, 7.
        assertEquals(MindCompactionSource.Status.PROGRESS_AHEAD, select(j, new Cursor(9, 0), 1, 1, 1024).status());
        var snapshot = new MindDialogueJournal.Snapshot(KEY, List.of(), j.size());
        // The current epoch "new" differs from the progress epoch "e".
        assertEquals(MindCompactionSource.Status.EPOCH_CHANGED, MindCompactionSource.select(snapshot, c -> j.forEach(c),
                "new", new MindCompactionSource.Progress("e", 2, null), 1, 1, 1024).status());
    }

    @Test
    void batchEndsAtTheByteBudgetAndSlicesOnlyAnUtteranceTooLongAlone() throws IOException {
        // Entries 1 and 2 sit before the fence; 3 and 4 are 400 bytes each; 5 is 600 "é", or 1200
        // UTF-8 bytes, too large for a 1024 budget on its own.
        List<Entry> j = journal(Kind.PLAYER, "-", Kind.PLAYER, "-", Kind.PLAYER, "x".repeat(400), Kind.HIVE, "y".repeat(400),
                Kind.PLAYER, "é".repeat(600), Kind.HIVE, "z");
        Selection first = select(j, null, 0, 1, 1024);
        // Adding entry 5 to 3 and 4 would overrun the budget, so the batch stops at Cursor(5, 0).
        assertEquals(List.of(3L, 4L), seqs(first));
        assertEquals(new Cursor(5, 0), first.batch().to());
        Selection sliced = select(j, first.batch().to(), 0, 1, 1024);
        Fragment part = sliced.batch().fragments().get(0);
        int cut = sliced.batch().to().utf8Offset();
        assertEquals(List.of(5L), seqs(sliced));
        // An even cut between 800 and 1200 lands between two-byte "é" characters, never inside
        // one.
        assertTrue(cut > 800 && cut < 1200 && cut % 2 == 0, "cut on a code point: " + cut);
        assertEquals("é".repeat(cut / 2), part.text());
        assertTrue(MindCompactionSource.rowBytes(List.of(part)) <= 1024);
        Selection resumed = select(j, sliced.batch().to(), 0, 1, 1024);
        assertEquals(List.of(5L, 6L), seqs(resumed));
        // The resumed fragment of entry 5 starts at the cut, and entry 6 also fits.
        assertEquals(cut, resumed.batch().fragments().get(0).utf8Start());
        assertEquals(new Cursor(7, 0), resumed.batch().to());
    }

    /**
     * Sequences 3 and 5 are PLAYER and 4 is HIVE; the batch ends at Cursor(5, 4), partway into
     * entry 5.
     */
    static final MindCompactionSource.Batch BATCH = new MindCompactionSource.Batch(KEY,
            new MindCompactionBoundaryRules.Boundary(MindCompactionBoundaryRules.Status.READY, "e", 2), new Cursor(3, 0),
            new Cursor(5, 4), List.of(new Fragment(UUID.randomUUID(), 3, 1000, 0, "PLAYER", false, 0, 5, 5, "hello"),
            new Fragment(UUID.randomUUID(), 4, 1000, 0, "HIVE", false, 0, 3, 3, "hey"),
            new Fragment(UUID.randomUUID(), 5, 1000, 0, "PLAYER", false, 0, 4, 9, "long")), "3:0-5:4", "id");

    static String summary(String facts, String uncertain) {
        return "{\"facts\":[" + facts + "],\"promises\":[],\"open\":[],\"uncertain\":[" + uncertain + "]}";
    }

    static String item(String text, String speaker, String sources) {
        return "{\"text\":\"" + text + "\",\"speaker\":\"" + speaker + "\",\"sources\":[" + sources + "]}";
    }

    /**
     * Builds a response in the chat completion shape: choices[0].message.content plus
     * finish_reason.
     */
    static String body(String content, String finish) {
        JsonObject message = new JsonObject();
        message.addProperty("content", content);
        JsonObject choice = new JsonObject();
        choice.add("message", message);
        choice.addProperty("finish_reason", finish);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject root = new JsonObject();
        root.add("choices", choices);
        return root.toString();
    }

    @Test
    void summaryIsAcceptedOnlyInItsStrictShape() {
        // The fact is MIXED because it cites PLAYER entry 3 and HIVE entry 4; the ```json fence
        // around the content is stripped on parsing.
        String good = summary(item("met", "MIXED", "3,4"), item("half", "PLAYER", "5"));
        assertEquals(List.of(new MindCompactionSummary.Claim("facts", "MIXED", "met", List.of(3L, 4L)),
                new MindCompactionSummary.Claim("uncertain", "PLAYER", "half", List.of(5L))),
                MindCompactionSummary.parseResponse(body("```json\n" + good + "\n```", "stop"), BATCH).claims());
        // In order: a missing array, an extra top-level key, an extra item key, source 9 outside
        // the batch, a repeated source, a fractional source, no sources, blank text, HIVE for a
        // PLAYER entry, PLAYER for mixed sources, entry 5 as a fact (which the good case accepts
        // under uncertain), 513-character text, nine facts, and five 500-character facts.
        List<String> bad = List.of(
                summary("", "").replace(",\"open\":[]", ""),
                summary("", "").replace("}", ",\"notes\":[]}"),
                summary(item("x", "PLAYER", "3").replace("}", ",\"why\":1}"), ""),
                summary(item("x", "PLAYER", "9"), ""),
                summary(item("x", "PLAYER", "3,3"), ""),
                summary(item("x", "PLAYER", "3.5"), ""),
                summary(item("x", "PLAYER", ""), ""),
                summary(item(" ", "PLAYER", "3"), ""),
                summary(item("x", "HIVE", "3"), ""),
                summary(item("x", "PLAYER", "3,4"), ""),
                summary(item("x", "PLAYER", "5"), ""),
                summary(item("x".repeat(513), "PLAYER", "3"), ""),
                summary(String.join(",", Collections.nCopies(9, item("x", "PLAYER", "3"))), ""),
                summary(String.join(",", Collections.nCopies(5, item("x".repeat(500), "PLAYER", "3"))), ""));
        for (String content : bad) {
            assertThrows(IllegalArgumentException.class, () -> MindCompactionSummary.parseContent(content, BATCH), content);
        }
        // Content that would otherwise pass is refused when finish_reason is "length".
        assertThrows(IllegalArgumentException.class, () -> MindCompactionSummary.parseResponse(body(good, "length"), BATCH));
    }

    static void refused(String reason, Executable plan) {
        assertEquals(reason, assertThrows(MindMemoryFailure.class, plan).reason());
    }

    @Test
    void importPlanRefusesBadSelectionsEmptyImportsAndOverflowAndKeepsOnlyItsOwnVoice() {
        UUID mind = UUID.randomUUID();
        var merge = MindMemoryImportRules.Mode.MERGE;
        var replace = MindMemoryImportRules.Mode.REPLACE;
        var now = new MindMemoryArchive(mind, "Mira", "", "p1", List.of("Likes red"),
                List.of(new MindMemoryArchive.Turn("PLAYER", "now")));
        // "likes  RED " matches the current "Likes red" apart from case and spacing, and the blank
        // fact is dropped in both modes.
        var other = new MindMemoryArchive(UUID.randomUUID(), "Old", "", "p1", List.of("likes  RED ", "keeps a cat", " "),
                List.of(new MindMemoryArchive.Turn("HIVE", "old voice")));
        assertEquals(List.of("keeps a cat"), MindMemoryImportRules.candidates(now, other, merge));
        // REPLACE keeps the near-duplicate, trimmed at the ends with its inner double space
        // intact, so indices 0 and 1 are both valid here.
        assertEquals(List.of("likes  RED", "keeps a cat"), MindMemoryImportRules.candidates(now, other, replace));
        // MERGE has one candidate, so index 1 is out of range; a repeated index is refused too.
        refused("invalid_selection", () -> MindMemoryImportRules.plan(now, other, merge, false, List.of(1), 12));
        refused("invalid_selection", () -> MindMemoryImportRules.plan(now, other, replace, false, List.of(0, 0), 12));
        // The other mind's HIVE turn is not taken, so asking only for conversation selects
        // nothing.
        refused("nothing_selected", () -> MindMemoryImportRules.plan(now, other, merge, true, List.of(), 12));
        // One existing fact plus one merged fact exceeds a capacity of 1, while REPLACE below fits
        // because it drops the existing fact.
        refused("capacity", () -> MindMemoryImportRules.plan(now, other, merge, false, List.of(0), 1));
        assertEquals(List.of("keeps a cat"),
                MindMemoryImportRules.plan(now, other, replace, false, List.of(1), 1).archive().longTerm());
        var own = new MindMemoryArchive(mind, "Mira", "", "p1", List.of(), List.of(new MindMemoryArchive.Turn("HIVE", "mine")));
        var plan = MindMemoryImportRules.plan(now, own, merge, true, List.of(), 12);
        // The same mind's own HIVE turn is kept and ordered before the current conversation.
        assertEquals(List.of("mine", "now"), plan.archive().conversation().stream().map(MindMemoryArchive.Turn::message).toList());
        var renamed = new MindMemoryArchive(mind, "Mira", "", "p2", List.of(), own.conversation());
        // Changing only the fourth field from p1 to p2 means the same turn is no longer taken.
        refused("nothing_selected", () -> MindMemoryImportRules.plan(now, renamed, merge, true, List.of(), 12));
    }
}
