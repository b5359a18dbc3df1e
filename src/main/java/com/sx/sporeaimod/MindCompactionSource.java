/*
 * Chooses the next batch of old dialogue to summarise. A journal snapshot is replayed once; the
 * dialogue after the epoch fence is split into the retained tail (the newest utterances, which
 * stay in the prompt as they are) and the old part before it. Once the old part not yet covered by
 * stored summaries reaches the threshold, a batch is cut from the summary head onward: whole
 * utterances while the row JSON fits the byte budget, and a UTF-8 slice (fragment) of an utterance
 * too long to fit on its own. Cursors address a byte offset inside one entry's text.
 */
package com.sx.sporeaimod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.HexFormat;
import java.util.UUID;
import java.util.function.Consumer;

public final class MindCompactionSource {
    /** The model request refuses row JSON above this size, so batches never exceed it. */
    private static final int MAX_ROW_BYTES = 8 * 1024;
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();

    public enum Status { WAITING, READY, EPOCH_CHANGED, PROGRESS_AHEAD }

    /** Position before byte utf8Offset of the text of entry sequence; (n + 1, 0) ends entry n. */
    public record Cursor(long sequence, int utf8Offset) {
        public Cursor {
            if (sequence < 0 || utf8Offset < 0) throw new IllegalArgumentException("cursor");
        }
    }

    /** epoch and afterSequence name the boundary; head is how far stored summaries reach. */
    public record Progress(String epoch, long afterSequence, Cursor head) {
    }

    /** One row of a batch: bytes utf8Start..utf8End of an utterance of originalUtf8Bytes bytes. */
    public record Fragment(UUID id, long sequence, long epochMillis, long revision, String speaker,
                           boolean legacy, int utf8Start, int utf8End, int originalUtf8Bytes, String text) {
    }

    /**
     * Rows from..to under one key and boundary. sourceHint labels the covered journal range for
     * people (empty for merges, whose rows are not journal entries); sha256 is the batch identity.
     */
    public record Batch(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary,
                        Cursor from, Cursor to, List<Fragment> fragments, String sourceHint, String sha256) {
        public Batch {
            fragments = List.copyOf(fragments);
        }
    }

    /** batch is null unless status is READY; oldUtterances counts old dialogue not yet summarised. */
    public record Selection(Batch batch, Status status, int oldUtterances) {
    }

    @FunctionalInterface
    public interface Replay {
        void visit(Consumer<MindDialogueJournal.Entry> visitor) throws IOException;
    }

    private MindCompactionSource() {
    }

    static boolean dialogue(MindDialogueJournal.Kind kind) {
        return switch (kind) {
            case PLAYER, HIVE, LEGACY_PLAYER, LEGACY_HIVE -> true;
            default -> false;
        };
    }

    static String speaker(MindDialogueJournal.Kind kind) {
        return kind == MindDialogueJournal.Kind.PLAYER || kind == MindDialogueJournal.Kind.LEGACY_PLAYER ? "PLAYER" : "HIVE";
    }

    public static Selection select(MindDialogueJournal.Snapshot snapshot, Replay replay, String epoch, Progress progress,
                                   int retain, int threshold, int bytes) throws IOException {
        if (retain < 0 || threshold < 1 || bytes < 1) throw new IllegalArgumentException("selection limits");
        if (!progress.epoch().equals(epoch)) return new Selection(null, Status.EPOCH_CHANGED, 0);
        Cursor end = new Cursor(snapshot.throughSequence() + 1, 0);
        Cursor start = new Cursor(progress.afterSequence() + 1, 0);
        Cursor head = progress.head() == null || compare(progress.head(), start) < 0
                ? start : progress.head();
        if (compare(head, end) > 0) return new Selection(null, Status.PROGRESS_AHEAD, 0);
        List<MindDialogueJournal.Entry> spoken = new ArrayList<>();
        replay.visit(entry -> {
            if (entry.sequence() > progress.afterSequence() && dialogue(entry.kind())) spoken.add(entry);
        });
        List<MindDialogueJournal.Entry> old = spoken.subList(0, Math.max(0, spoken.size() - retain));
        // Old utterances that end after the head still wait for a summary, a partly covered one included.
        List<MindDialogueJournal.Entry> pending = new ArrayList<>();
        for (MindDialogueJournal.Entry entry : old) {
            if (compare(new Cursor(entry.sequence() + 1, 0), head) > 0) pending.add(entry);
        }
        if (pending.size() < threshold) return new Selection(null, Status.WAITING, pending.size());
        int budget = Math.min(bytes, MAX_ROW_BYTES);
        List<Fragment> fragments = new ArrayList<>();
        // A batch starts at the head, so stored summaries cover the epoch without gaps even where
        // markers sit between utterances.
        Cursor from = head;
        Cursor to = null;
        for (MindDialogueJournal.Entry entry : pending) {
            byte[] utf8 = entry.text().getBytes(StandardCharsets.UTF_8);
            int offset = entry.sequence() == head.sequence() ? Math.min(head.utf8Offset(), utf8.length) : 0;
            Fragment whole = fragment(entry, utf8, offset, utf8.length);
            fragments.add(whole);
            if (rowBytes(fragments) <= budget) {
                to = new Cursor(entry.sequence() + 1, 0);
                continue;
            }
            fragments.remove(fragments.size() - 1);
            // Only an utterance that cannot fit even alone is sliced; otherwise it opens the next batch.
            if (!fragments.isEmpty()) break;
            int cut = slice(entry, utf8, offset, budget);
            if (cut <= offset) break;
            fragments.add(fragment(entry, utf8, offset, cut));
            to = new Cursor(entry.sequence(), cut);
            break;
        }
        if (fragments.isEmpty()) return new Selection(null, Status.WAITING, pending.size());
        MindCompactionBoundaryRules.Boundary boundary = new MindCompactionBoundaryRules.Boundary(
                MindCompactionBoundaryRules.Status.READY, epoch, progress.afterSequence());
        String hint = from.sequence() + ":" + from.utf8Offset() + "-" + to.sequence() + ":" + to.utf8Offset();
        return new Selection(new Batch(snapshot.key(), boundary, from, to, fragments, hint,
                identity(snapshot.key(), boundary, from, to, fragments)), Status.READY, pending.size());
    }

    private static Fragment fragment(MindDialogueJournal.Entry entry, byte[] utf8, int start, int end) {
        String text = new String(utf8, start, end - start, StandardCharsets.UTF_8);
        MindDialogueJournal.Kind kind = entry.kind();
        boolean legacy = kind == MindDialogueJournal.Kind.LEGACY_PLAYER || kind == MindDialogueJournal.Kind.LEGACY_HIVE;
        return new Fragment(entry.id(), entry.sequence(), entry.epochMillis(), entry.personalityRevision(),
                speaker(kind), legacy, start, end, utf8.length, text);
    }

    /** Largest end on a code point boundary whose single-row JSON fits the budget; start if none. */
    private static int slice(MindDialogueJournal.Entry entry, byte[] utf8, int start, int budget) {
        int low = start, high = utf8.length;
        while (low < high) {
            int mid = boundary(utf8, low + (high - low + 1) / 2, low);
            boolean step = mid == low;
            if (step) mid = next(utf8, low);
            if (mid > high) break;
            if (rowBytes(List.of(fragment(entry, utf8, start, mid))) <= budget) low = mid;
            else if (step) break;
            else high = mid - 1;
        }
        return low;
    }

    /** Moves index back to the start of the code point it falls in, not below floor. */
    private static int boundary(byte[] utf8, int index, int floor) {
        while (index > floor && index < utf8.length && (utf8[index] & 0xC0) == 0x80) index--;
        return index;
    }

    private static int next(byte[] utf8, int index) {
        index++;
        while (index < utf8.length && (utf8[index] & 0xC0) == 0x80) index++;
        return index;
    }

    /** UTF-8 size of the rows as the model request serialises them. */
    static int rowBytes(List<Fragment> fragments) {
        JsonArray rows = new JsonArray();
        for (Fragment f : fragments) {
            JsonObject row = new JsonObject();
            row.addProperty("seq", f.sequence());
            row.addProperty("speaker", f.speaker());
            row.addProperty("text", f.text());
            if (f.legacy()) row.addProperty("legacy", true);
            if (f.utf8Start() > 0 || f.utf8End() < f.originalUtf8Bytes()) {
                JsonArray slice = new JsonArray();
                slice.add(f.utf8Start());
                slice.add(f.utf8End());
                slice.add(f.originalUtf8Bytes());
                row.add("fragment", slice);
            }
            rows.add(row);
        }
        JsonObject root = new JsonObject();
        root.add("rows", rows);
        return JSON.toJson(root).getBytes(StandardCharsets.UTF_8).length;
    }

    private static String identity(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary,
                                   Cursor from, Cursor to, List<Fragment> fragments) {
        JsonObject identity = new JsonObject();
        identity.addProperty("mind", key.mind().toString());
        identity.addProperty("player", key.player().toString());
        identity.addProperty("epoch", boundary.epoch());
        identity.addProperty("fence", boundary.afterSequence());
        identity.addProperty("level", 1);
        identity.addProperty("from", from.sequence() + ":" + from.utf8Offset());
        identity.addProperty("to", to.sequence() + ":" + to.utf8Offset());
        JsonArray rows = new JsonArray();
        for (Fragment f : fragments) {
            JsonObject row = new JsonObject();
            row.addProperty("id", f.id().toString());
            row.addProperty("seq", f.sequence());
            row.addProperty("start", f.utf8Start());
            row.addProperty("end", f.utf8End());
            row.addProperty("text", sha256(f.text().getBytes(StandardCharsets.UTF_8)));
            rows.add(row);
        }
        identity.add("rows", rows);
        return sha256(JSON.toJson(identity).getBytes(StandardCharsets.UTF_8));
    }

    static int compare(Cursor left, Cursor right) {
        int order = Long.compare(left.sequence(), right.sequence());
        return order == 0 ? Integer.compare(left.utf8Offset(), right.utf8Offset()) : order;
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
