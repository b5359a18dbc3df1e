/*
 * Walks a journal snapshot up to its cutoff sequence and lists, epoch by epoch, the stored
 * summaries that the query matches, one bounded page per call. The first step calls scan the
 * journal from a cursor and record each compaction fence, and later calls load each epoch's
 * summary index and page through its history rows. The rows shown by the last page can then be
 * opened with sources, which returns a SourceRead that streams the original dialogue entries a
 * summary claim refers to. Only one SourceRead is open at a time, and every new page closes it.
 * Any failure closes the whole catalog.
 */
package com.sx.sporeaimod;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

// Read-only cutoff view stepping historical summaries in bounded pages.
public final class MindHistoricalSummaryCatalog implements AutoCloseable {
    /**
     * Supplies a fresh journal cursor both for the initial fence scan and for each SourceRead, so
     * each read starts at the journal head.
     */
    @FunctionalInterface
    public interface CursorFactory {
        MindDialogueJournal.Cursor open() throws IOException;
    }
    public record Row(MindCompactionBoundaryRules.Boundary boundary, MindSummaryHierarchy.HistoryRow summary) {}

    /**
     * Each page carries the warnings gathered so far, not just the new ones; scannedRecords is
     * non-zero only on fence-scan pages.
     */
    public record Page(List<Row> rows, List<String> warnings, int scannedRecords, boolean done) {
        public Page {
            rows = List.copyOf(rows);
            warnings = List.copyOf(warnings);
        }
    }

    public record Originals(List<MindDialogueJournal.Entry> entries, int scannedRecords, boolean done) {
        public Originals {
            entries = List.copyOf(entries);
        }
    }
    private final MindDialogueJournal.Snapshot snapshot;
    private final CursorFactory cursors;
    private final MindSummaryHierarchy hierarchy;
    private final MindDialogueHistory.Query query;
    /**
     * Fence starts in journal order, seeded with a legacy fence at sequence 0; epoch indexes into
     * this list.
     */
    private final List<MindCompactionBoundaryRules.Fence> fences = new ArrayList<>();
    /**
     * Insertion-ordered and deduplicated, so each warning code appears once, in the order first
     * raised.
     */
    private final Set<String> warnings = new LinkedHashSet<>();
    private final Set<SourceRead> sources = new HashSet<>();
    private MindDialogueJournal.Cursor scanner;
    /**
     * Sequence of the last scanned entry, checked against each new entry so journal gaps are
     * rejected.
     */
    private long sequence;
    private int epoch;
    private boolean scanned;
    private boolean closed;
    /**
     * Kept after an epoch's history is exhausted, so rows from that epoch's last page can still
     * open sources until the next epoch starts.
     */
    private MindSummaryHierarchy.Index index;
    private MindSummaryHierarchy.Index.History history;
    private MindCompactionBoundaryRules.Boundary boundary;
    /**
     * Rows of the latest page; sources(row) indexes into this and step clears it first, which
     * expires old row numbers.
     */
    private List<Row> visible = List.of();

    public MindHistoricalSummaryCatalog(Path root, MindDialogueJournal.Snapshot snapshot, CursorFactory cursors,
                                        MindDialogueHistory.Query query) throws IOException {
        this.snapshot = Objects.requireNonNull(snapshot);
        this.cursors = Objects.requireNonNull(cursors);
        this.query = Objects.requireNonNull(query);
        // Long.MAX_VALUE is rejected too, as later code derives ranges from the cutoff.
        if (snapshot.throughSequence() < 0L || snapshot.throughSequence() == Long.MAX_VALUE) {
            throw new IllegalArgumentException("historical cutoff");
        }
        hierarchy = new MindSummaryHierarchy(root);
        // A cutoff of 0 means there are no entries to scan, so no scanner cursor is opened.
        scanned = snapshot.throughSequence() == 0L;
        if (!scanned) scanner = cursors.open();
        fences.add(new MindCompactionBoundaryRules.Fence(0L, MindCompactionBoundaryRules.LEGACY_EPOCH, true));
    }

    /**
     * Called before work and again after a summary page is built, so a cancel raised mid-read
     * still discards that page.
     */
    private void check(BooleanSupplier cancelled) throws IOException {
        if (closed) throw new IOException("historical catalog closed");
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("historical catalog cancelled");
        }
    }

    public Page step(BooleanSupplier cancelled) throws IOException {
        try {
            check(cancelled);
            visible = List.of();
            // Iterates a copy because SourceRead.close removes itself from sources.
            for (SourceRead source : List.copyOf(sources)) source.close();
            if (!scanned) {
                // Fence scan reads at most 128 entries or 65536 bytes per call and always returns
                // done=false, even on its last batch.
                MindDialogueJournal.ReadBatch batch = scanner.read(128, 65536, cancelled);
                for (MindDialogueJournal.Entry entry : batch.entries()) {
                    // Sequences must run 1, 2, 3, ... with no gaps; the pre-increment compares
                    // against the next expected value.
                    if (entry.sequence() != ++sequence) throw new IOException("historical epoch sequence gap");
                    MindCompactionBoundaryRules.Fence fence = MindCompactionBoundaryRules.fence(entry);
                    if (fence == null) continue;
                    // Together with the seeded legacy fence this allows up to 10,001 epochs before
                    // the scan fails.
                    if (fences.size() >= 10_001) throw new IOException("historical epoch limit");
                    fences.add(fence);
                    // An invalid fence is still kept so it splits the epochs; its epoch is skipped
                    // later.
                    if (!fence.valid()) warnings.add("SUMMARY_SCOPE_INVALID");
                }
                if (batch.done()) {
                    // The scan must end exactly at the snapshot cutoff, otherwise the fences may
                    // not match the captured history.
                    if (sequence != snapshot.throughSequence()) throw new IOException("historical cutoff mismatch");
                    scanned = true;
                    scanner.close();
                    scanner = null;
                }
                return new Page(List.of(), List.copyOf(warnings), batch.entries().size(), false);
            }
            if (history == null) {
                index = null;
                if (epoch >= fences.size()) return new Page(List.of(), List.copyOf(warnings), 0, true);
                MindCompactionBoundaryRules.Fence fence = fences.get(epoch);
                // Each epoch ends one before the next fence starts, and the last epoch ends at the
                // snapshot cutoff; fences at 0, 50, 120 with cutoff 200 give epochs ending at 49,
                // 119 and 200.
                long cutoff = epoch + 1 < fences.size() ? fences.get(epoch + 1).sequence() - 1L
                        : snapshot.throughSequence();
                epoch++;
                // Skipped epochs still return a page, with done set only if that was the last
                // fence.
                if (!fence.valid()) return new Page(List.of(), List.copyOf(warnings), 0, epoch >= fences.size());
                boundary = new MindCompactionBoundaryRules.Boundary(MindCompactionBoundaryRules.Status.READY,
                        fence.epoch(), fence.sequence());
                // If the merged hierarchy fails to load, the raw summaries are tried instead. If
                // both fail, the epoch is skipped with a warning. Cancellation is always rethrown.
                try {
                    index = hierarchy.load(snapshot.key(), boundary, cancelled);
                } catch (InterruptedIOException e) {
                    throw e;
                } catch (IOException malformedParent) {
                    warnings.add("SUMMARY_MERGE_INVALID");
                    try {
                        index = hierarchy.loadRaw(snapshot.key(), boundary, cancelled);
                    } catch (InterruptedIOException e) {
                        throw e;
                    } catch (IOException malformedRaw) {
                        warnings.add("SUMMARY_SCOPE_INVALID");
                        return new Page(List.of(), List.copyOf(warnings), 0, epoch >= fences.size());
                    }
                }
                history = index.history(cutoff, query);
            }
            // Fetches the next history page; the arguments 8 and 16 are passed to history.next
            // unchanged.
            MindSummaryHierarchy.HistoryPage batch = history.next(8, 16, cancelled);
            ArrayList<Row> rows = new ArrayList<>();
            for (MindSummaryHierarchy.HistoryRow row : batch.rows()) rows.add(new Row(boundary, row));
            visible = List.copyOf(rows);
            if (batch.done()) {
                history.close();
                history = null;
            }
            check(cancelled);
            // done only once the current history is closed and no fences remain.
            return new Page(visible, List.copyOf(warnings), 0, history == null && epoch >= fences.size());
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    public SourceRead sources(int row) throws IOException {
        check(() -> false);
        // Row numbers refer only to the latest page; rows from an earlier step, or after the final
        // done page, are rejected.
        if (row < 0 || row >= visible.size() || index == null) throw new IOException("historical row expired");
        // Closes any earlier SourceRead, so at most one source read is open.
        for (SourceRead source : List.copyOf(sources)) source.close();
        MindSummaryHierarchy.HistoryRow selected = visible.get(row).summary();
        MindSummaryHierarchy.Index.Sources refs = index.sources(selected.id(), selected.claimIndex());
        try {
            SourceRead source = new SourceRead(refs, cursors.open());
            sources.add(source);
            return source;
        } catch (IOException | RuntimeException e) {
            // The reference iterator is closed here because no SourceRead took ownership of it.
            refs.close();
            throw e;
        }
    }

    /**
     * Walks a fresh journal cursor forward, keeping only entries whose sequences a summary claim
     * references; each step yields a batch of them.
     */
    public final class SourceRead implements AutoCloseable {
        private final MindSummaryHierarchy.Index.Sources refs;
        private final MindDialogueJournal.Cursor raw;
        private final Deque<Long> wanted = new ArrayDeque<>();
        private boolean ended;
        private boolean refsDone;
        /**
         * Sequence of the last raw entry read; new references must lie after it.
         */
        private long lastRead;

        private SourceRead(MindSummaryHierarchy.Index.Sources refs, MindDialogueJournal.Cursor raw) {
            this.refs = refs;
            this.raw = raw;
        }
        /**
         * Fetches a new page of references only once the previous ones are all found. Reads then
         * stop after 8 matched entries, 128 scanned entries or 65536 bytes.
         */
        public Originals step(BooleanSupplier cancelled) throws IOException {
            if (ended) throw new IOException("historical sources closed");
            try {
                check(cancelled);
                ArrayList<MindDialogueJournal.Entry> entries = new ArrayList<>();
                int count = 0;
                int bytes = 0;
                if (wanted.isEmpty() && !refsDone) {
                    MindSummaryHierarchy.SourcePage page = refs.next(8, 16, cancelled);
                    wanted.addAll(page.sequences());
                    refsDone = page.done();
                    for (long ref : wanted) {
                        // References at or before the cursor position can no longer be reached,
                        // and ones past the cutoff lie outside the snapshot.
                        if (ref <= lastRead || ref > snapshot.throughSequence()) {
                            throw new IOException("source outside captured history");
                        }
                    }
                }
                while (!wanted.isEmpty() && entries.size() < 8 && count < 128 && bytes < 65_536) {
                    check(cancelled);
                    // Reads one entry at a time with the remaining byte budget, so the limits are
                    // checked after every entry.
                    MindDialogueJournal.ReadBatch page = raw.read(1, 65_536 - bytes, cancelled);
                    bytes += page.bytes();
                    for (MindDialogueJournal.Entry entry : page.entries()) {
                        count++;
                        lastRead = entry.sequence();
                        // Passing the wanted sequence without matching it means the referenced
                        // entry is absent from the journal.
                        if (lastRead > wanted.peekFirst()) throw new IOException("missing historical source");
                        // Entries before the wanted sequence are skipped but still count toward
                        // the scanned total.
                        if (lastRead != wanted.peekFirst()) continue;
                        switch (entry.kind()) {
                            case PLAYER, HIVE, LEGACY_PLAYER, LEGACY_HIVE -> {
                                wanted.removeFirst();
                                entries.add(entry);
                            }
                            default -> throw new IOException("source is not dialogue");
                        }
                    }
                    // Journal ended while references were still pending.
                    if (page.done() && !wanted.isEmpty()) throw new IOException("source beyond journal end");
                }
                // Reaching done closes the reader, so a further step throws.
                boolean done = refsDone && wanted.isEmpty();
                if (done) close();
                return new Originals(entries, count, done);
            } catch (IOException | RuntimeException e) {
                close();
                throw e;
            }
        }

        @Override
        public void close() {
            // Idempotent; also called from step's failure path and from the catalog's close.
            if (ended) return;
            ended = true;
            refs.close();
            try {
                raw.close();
            } catch (IOException ignored) {
            }
            wanted.clear();
            sources.remove(this);
        }
    }

    /**
     * Idempotent; after it, step and sources throw through check.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        for (SourceRead source : List.copyOf(sources)) source.close();
        if (scanner != null) try {
            scanner.close();
        } catch (IOException ignored) {
        }
        if (history != null) history.close();
        scanner = null;
        history = null;
        index = null;
        visible = List.of();
        fences.clear();
    }
}
