/*
 * One world's dialogue storage: the journal under its root, the write queue that fills it, and a
 * reader thread that pages through it for the history browser. Records and compaction snapshots
 * go through the write queue, so a snapshot sees every record queued before it, and a journal
 * still empty is first seeded with the mind's remembered turns (MindDialogueArchive). A History
 * does not wait for the queue: it captures what is on disk (a torn last line of a write in
 * progress is left out), then pages raw records through MindDialogueHistory, or summaries and
 * their source records through MindHistoricalSummaryCatalog, one bounded step per call on the
 * reader thread. Every page reports the capture's cutoff, the queue's state and how complete
 * earlier sessions left the journal (MindArchiveCoverage over the session markers).
 */
package com.sx.sporeaimod;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class MindDialogueRepository {
    /** Segments roll over at 4 MiB. */
    static final long SEGMENT_BYTES = 4L * 1024 * 1024;
    /** Open histories at once; MindHistoryServer allows as many jobs. */
    static final int MAX_HISTORIES = 16;
    private static final int CAPTURE_BYTES = 262_144;
    private static final int PAGE_BYTES = 262_144;

    /** A journal snapshot taken in order with the writes; visit replays it. */
    public record Snapshot(MindDialogueJournal.Snapshot journal) {}

    /**
     * phase is capturing, reading or done; entries are at most 8. scanned and bytes add up the
     * records and bytes read so far, cutoff is the last sequence the capture verified and
     * ignoredTailBytes the torn tail it left out.
     */
    public record HistoryPage(String phase, List<MindDialogueJournal.Entry> entries, long scanned, long bytes,
                              long cutoff, long ignoredTailBytes, MindDialogueWriteQueue.Status queue,
                              int historicalWarnings, boolean coverageIncomplete) {
        public HistoryPage { entries = List.copyOf(entries); }
    }

    public record SummaryPage(HistoryPage coverage, MindHistoricalSummaryCatalog.Page summaries) {}

    public record SourcePage(HistoryPage coverage, MindHistoricalSummaryCatalog.Originals originals) {}

    @FunctionalInterface
    private interface Work<T> { T run() throws IOException; }

    private final MindDialogueJournal journal;
    private final MindDialogueWriteQueue writes;
    private final ThreadPoolExecutor readers;
    private final AtomicInteger histories = new AtomicInteger();

    /** The journal lives in root, the session markers in root/sessions. */
    MindDialogueRepository(Path root) {
        journal = new MindDialogueJournal(root, SEGMENT_BYTES);
        writes = new MindDialogueWriteQueue(root.resolve("sessions"), 256);
        readers = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(64), r -> {
            Thread thread = new Thread(r, "sporeai-dialogue-reader");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Queues one record, seeding an empty journal first; false when it was dropped. */
    boolean record(MindDialogueJournal.Key key, List<MindDialogueArchive.Seed> seeds, MindDialogueJournal.Kind kind,
                   String text, long nowMillis, long revision) {
        return writes.submit(() -> {
            MindDialogueArchive.seed(journal, key, seeds, nowMillis);
            journal.append(key, UUID.randomUUID(), kind, text, nowMillis, revision);
        });
    }

    public CompletableFuture<Snapshot> snapshot(MindDialogueJournal.Key key, List<MindDialogueArchive.Seed> seeds,
                                                long nowMillis) {
        List<MindDialogueArchive.Seed> copy = List.copyOf(seeds);
        return writes.call(() -> {
            MindDialogueArchive.seed(journal, key, copy, nowMillis);
            return new Snapshot(journal.snapshot(key));
        });
    }

    public void visit(Snapshot snapshot, Consumer<MindDialogueJournal.Entry> visitor) throws IOException {
        journal.visit(snapshot.journal(), visitor);
    }

    /**
     * Opens on the reader thread. A history finished after its job was given up is closed at once,
     * so none is left counted open.
     */
    public CompletableFuture<History> openHistory(MindDialogueJournal.Key key, MindDialogueHistory.Query query,
                                                  BooleanSupplier cancelled) {
        CompletableFuture<History> result = new CompletableFuture<>();
        if (histories.incrementAndGet() > MAX_HISTORIES) {
            histories.decrementAndGet();
            result.completeExceptionally(new IOException("too many open dialogue histories"));
            return result;
        }
        try {
            readers.execute(() -> {
                History history;
                try {
                    history = new History(key, query, cancelled);
                } catch (Exception error) {
                    histories.decrementAndGet();
                    result.completeExceptionally(error);
                    return;
                }
                if (!result.complete(history)) history.close();
            });
        } catch (RejectedExecutionException full) {
            histories.decrementAndGet();
            result.completeExceptionally(new RejectedExecutionException("too many dialogue reads queued"));
        }
        return result;
    }

    /** Finishes the queued writes (up to waitMillis) and closes the session marker. */
    void close(long waitMillis) {
        readers.shutdownNow();
        writes.close(waitMillis);
    }

    /** One browser request over one captured journal; at most one step runs at a time. */
    public final class History {
        private final MindDialogueHistory.Query query;
        private final BooleanSupplier cancelled;
        private final MindArchiveCoverage.Result coverage;
        private MindDialogueJournal.Capture capture;
        private MindDialogueJournal.CaptureResult captured;
        private MindDialogueHistory raw;
        private MindHistoricalSummaryCatalog catalog;
        private MindHistoricalSummaryCatalog.SourceRead source;
        private long verified;
        private long scanned;
        private long bytes;
        private boolean running;
        private boolean closed;

        private History(MindDialogueJournal.Key key, MindDialogueHistory.Query query, BooleanSupplier cancelled)
                throws IOException {
            this.query = query;
            this.cancelled = cancelled;
            coverage = MindArchiveCoverage.read(writes.markers(), writes.marker(), 1024, cancelled);
            capture = journal.capture(key, cancelled);
        }

        /** Raw records: capture steps first, then pages of up to 8 matching records. */
        public CompletableFuture<HistoryPage> step() {
            return run(() -> {
                if (captured == null) {
                    capture();
                    return page("capturing", List.of());
                }
                // Nothing was on disk, so there is no journal directory to open a cursor in.
                if (captured.snapshot().throughSequence() == 0L) return page("done", List.of());
                if (raw == null) raw = new MindDialogueHistory(journal.openCursor(captured.snapshot()), query);
                MindDialogueHistory.Page page = raw.next(8, 256, PAGE_BYTES, cancelled);
                scanned += page.scanned();
                bytes += page.bytes();
                return page(page.done() ? "done" : "reading", page.entries());
            });
        }

        /** Summaries of the captured journal, read from the summary store under summariesRoot. */
        public CompletableFuture<SummaryPage> summaryStep(Path summariesRoot) {
            return run(() -> {
                source = null;
                if (captured == null) {
                    capture();
                    return new SummaryPage(page("capturing", List.of()),
                            new MindHistoricalSummaryCatalog.Page(List.of(), List.of(), 0, false));
                }
                MindDialogueJournal.Snapshot snapshot = captured.snapshot();
                if (catalog == null) catalog = new MindHistoricalSummaryCatalog(summariesRoot, snapshot,
                        () -> journal.openCursor(snapshot), query);
                MindHistoricalSummaryCatalog.Page page = catalog.step(cancelled);
                scanned += page.scannedRecords();
                return new SummaryPage(page(page.done() ? "done" : "reading", List.of()), page);
            });
        }

        /** row of the last summary page opens its sources; -1 continues the sources already open. */
        public CompletableFuture<SourcePage> sourceStep(int row) {
            return run(() -> {
                if (catalog == null) throw new IOException("no summary page");
                if (row >= 0) source = catalog.sources(row);
                else if (source == null) throw new IOException("no summary sources open");
                MindHistoricalSummaryCatalog.Originals originals = source.step(cancelled);
                scanned += originals.scannedRecords();
                if (originals.done()) source = null;
                return new SourcePage(page(originals.done() ? "done" : "reading", originals.entries()), originals);
            });
        }

        /** Safe from any thread; a step still running releases the files when it ends. */
        public void close() {
            synchronized (this) {
                if (closed) return;
                closed = true;
                if (running) return;
            }
            release();
        }

        private void capture() throws IOException {
            MindDialogueJournal.CaptureProgress progress = capture.step(CAPTURE_BYTES, cancelled);
            bytes += progress.bytes();
            verified = progress.throughSequence();
            if (progress.done()) {
                captured = capture.result();
                verified = captured.snapshot().throughSequence();
                capture.close();
                capture = null;
            }
        }

        private HistoryPage page(String phase, List<MindDialogueJournal.Entry> entries) {
            return new HistoryPage(phase, entries, scanned, bytes, verified,
                    captured == null ? 0L : captured.ignoredTailBytes(), writes.status(),
                    coverage.warnings(), coverage.incomplete());
        }

        private <T> CompletableFuture<T> run(Work<T> work) {
            return CompletableFuture.supplyAsync(() -> {
                synchronized (this) {
                    if (closed) throw new CompletionException(new InterruptedIOException("dialogue history closed"));
                    if (running) throw new CompletionException(new IOException("dialogue history step running"));
                    running = true;
                }
                try {
                    return work.run();
                } catch (IOException error) {
                    throw new CompletionException(error);
                } finally {
                    boolean release;
                    synchronized (this) {
                        running = false;
                        release = closed;
                    }
                    if (release) release();
                }
            }, readers);
        }

        private void release() {
            try {
                if (capture != null) capture.close();
            } catch (IOException ignored) {
            }
            try {
                if (raw != null) raw.close();
            } catch (IOException ignored) {
            }
            if (catalog != null) catalog.close();
            capture = null;
            raw = null;
            catalog = null;
            source = null;
            histories.decrementAndGet();
        }
    }
}
