/*
 * Writes dialogue records to the journal on one background thread, in the order they were
 * submitted, so the server thread never waits for a forced disk write. The queue is bounded: a
 * record that finds it full is dropped and counted as omitted, and so is one whose write fails.
 * Each queue is one server session and leaves a session-*.json marker beside the journal: it is
 * written open when the queue starts and rewritten when it closes with the records that were
 * omitted or still pending then. A marker left open by a crash, or closed with losses, is what
 * MindArchiveCoverage later reports as a gap in the journal's coverage.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class MindDialogueWriteQueue {
    /**
     * pending counts records accepted but not yet written; omitted counts every record that will
     * never reach the journal (dropped on a full queue, or failed, which failed counts apart).
     * markerFailed means this session's marker could not be written, so its coverage is unknown.
     */
    public record Status(int pending, long written, long failed, long omitted, boolean closed,
                         boolean markerFailed) {}

    /** One unit of journal work run on the writer thread. */
    @FunctionalInterface
    interface Write { void run() throws IOException; }

    private final Path markers;
    private final String marker;
    private final long started = System.currentTimeMillis();
    private final ThreadPoolExecutor writer;
    private final AtomicInteger pending = new AtomicInteger();
    private final AtomicLong written = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong omitted = new AtomicLong();
    private volatile boolean closed;
    private volatile boolean markerFailed;

    MindDialogueWriteQueue(Path markers, int capacity) {
        this.markers = markers;
        this.marker = "session-" + UUID.randomUUID() + ".json";
        writer = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(capacity), r -> {
            Thread thread = new Thread(r, "sporeai-dialogue-writer");
            thread.setDaemon(true);
            return thread;
        });
        writeMarker(false, 0L, 0);
    }

    /** File name of this session's marker, the one MindArchiveCoverage must skip. */
    String marker() { return marker; }

    Path markers() { return markers; }

    /** Queues one record; false when it was dropped (queue full or closed) and counted omitted. */
    boolean submit(Write write) {
        if (closed) { omitted.incrementAndGet(); return false; }
        pending.incrementAndGet();
        try {
            writer.execute(() -> {
                try {
                    write.run();
                    written.incrementAndGet();
                } catch (IOException | RuntimeException error) {
                    failed.incrementAndGet();
                    omitted.incrementAndGet();
                } finally {
                    pending.decrementAndGet();
                }
            });
            return true;
        } catch (RejectedExecutionException full) {
            pending.decrementAndGet();
            omitted.incrementAndGet();
            return false;
        }
    }

    /**
     * Runs a read after every record queued before it, so its result sees them. A full queue
     * fails the future rather than dropping anything.
     */
    <T> CompletableFuture<T> call(Callable<T> read) {
        CompletableFuture<T> result = new CompletableFuture<>();
        try {
            writer.execute(() -> {
                try {
                    result.complete(read.call());
                } catch (Exception error) {
                    result.completeExceptionally(error);
                }
            });
        } catch (RejectedExecutionException full) {
            result.completeExceptionally(new RejectedExecutionException("too many dialogue writes queued"));
        }
        return result;
    }

    Status status() {
        return new Status(pending.get(), written.get(), failed.get(), omitted.get(), closed, markerFailed);
    }

    /**
     * Stops taking records, lets the queued ones finish for up to waitMillis, and closes the
     * marker with what was lost; records still unwritten at that point are its pending count.
     */
    void close(long waitMillis) {
        if (closed) return;
        closed = true;
        writer.shutdown();
        try {
            if (!writer.awaitTermination(waitMillis, TimeUnit.MILLISECONDS)) {
                writer.shutdownNow();
                writer.awaitTermination(1, TimeUnit.SECONDS);
            }
        } catch (InterruptedException interrupted) {
            writer.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // Records shutdownNow removed never ran, so they are still counted in pending; a write it
        // interrupted ended as failed and is already in omitted.
        writeMarker(true, omitted.get(), pending.get());
    }

    /** Written whole to a temporary file and moved over the marker, so a reader never sees half. */
    private void writeMarker(boolean done, long lost, int left) {
        JsonObject json = new JsonObject();
        json.addProperty("v", 1);
        json.addProperty("started", started);
        json.addProperty("closed", done);
        json.addProperty("omitted", lost);
        json.addProperty("pending", left);
        try {
            if (Files.isSymbolicLink(markers)) throw new IOException("symbolic marker folder");
            Files.createDirectories(markers);
            Path target = markers.resolve(marker);
            if (Files.isSymbolicLink(target)) throw new IOException("symbolic marker");
            Path temp = Files.createTempFile(markers, "marker", ".tmp");
            try {
                Files.write(temp, json.toString().getBytes(StandardCharsets.UTF_8));
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(temp);
            }
        } catch (IOException | RuntimeException error) {
            markerFailed = true;
        }
    }
}
