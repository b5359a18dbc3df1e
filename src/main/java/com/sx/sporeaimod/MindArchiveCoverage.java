/*
 * Scans a directory for session-*.json marker files other than the one named by current, and
 * counts markers that are unreadable, malformed, or that record a session that did not close
 * cleanly or left omitted or pending work. read checks for cancellation before the scan, between
 * files and after it. Cancellation comes from the supplier or from the thread's interrupt flag,
 * and surfaces as InterruptedIOException. Result.incomplete is true when the scan stops early: a
 * symlinked root, the file limit being reached, or a listing error. In each of those cases the
 * warnings counted so far are still returned.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public final class MindArchiveCoverage {
    public record Result(int warnings, boolean incomplete) {}
    private MindArchiveCoverage() {}
    private static void check(java.util.function.BooleanSupplier cancelled) throws java.io.InterruptedIOException {
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new java.io.InterruptedIOException("coverage cancelled");
        }
    }
    /**
     * The limit must be 1 to 1024 and caps how many non-current markers are opened, not how many
     * are counted.
     */
    public static Result read(Path root, String current, int limit, java.util.function.BooleanSupplier cancelled) throws IOException {
        if (limit < 1 || limit > 1024) {
            throw new IllegalArgumentException("coverage limit");
        }
        check(cancelled);
        // A symlinked root is never followed; it is reported as incomplete rather than as clean.
        if (Files.isSymbolicLink(root)) {
            return new Result(0, true);
        }
        // A missing directory has nothing to check, so it yields a complete result with zero
        // warnings.
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return new Result(0, false);
        }
        int inspected = 0;
        int warnings = 0;
        try (var stream = Files.newDirectoryStream(root, "session-*.json")) {
            for (Path file : stream) {
                check(cancelled);
                // The current session is matched by exact file name and does not use up any of the
                // limit.
                if (file.getFileName().toString().equals(current)) continue;
                // Post-increment means that with limit 2, the third non-current file returns
                // incomplete before it is opened.
                if (inspected++ >= limit) {
                    return new Result(warnings, true);
                }
                // Any marker that is unreadable, malformed or not cleanly closed counts as a warning.
                try {
                    if (Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                        throw new IOException("invalid marker");
                    }
                    byte[] raw;
                    try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
                        // Reading at most 1025 bytes is enough to tell that a file exceeds 1024
                        // without reading all of it.
                        raw = input.readNBytes(1025);
                    }
                    if (raw.length > 1024) throw new IOException("large marker");
                    JsonObject value = JsonParser.parseString(MindHistoryWire.text(raw)).getAsJsonObject();
                    // The key set must match exactly, so a missing or extra key is a shape error.
                    if (!value.keySet().equals(java.util.Set.of("v", "started", "closed", "omitted", "pending"))
                            || !value.get("closed").getAsJsonPrimitive().isBoolean()) {
                        throw new IOException("marker shape");
                    }
                    for (String key : java.util.List.of("v", "started", "omitted", "pending")) {
                        if (!value.get(key).getAsJsonPrimitive().isNumber()) {
                            throw new IOException("marker number");
                        }
                    }
                    // longValueExact throws ArithmeticException on fractions or values beyond
                    // long; the catch below turns that into a warning.
                    long version = value.get("v").getAsBigDecimal().longValueExact();
                    long started = value.get("started").getAsBigDecimal().longValueExact();
                    long omitted = value.get("omitted").getAsBigDecimal().longValueExact();
                    long pending = value.get("pending").getAsBigDecimal().longValueExact();
                    // A marker that parses still warns unless it has version 1, is closed, and has
                    // zero omitted and zero pending.
                    if (version != 1L || started < 0L || omitted < 0L || pending < 0L
                            || !value.get("closed").getAsBoolean() || omitted > 0L || pending > 0L) {
                        warnings++;
                    }
                } catch (IOException | RuntimeException invalid) {
                    warnings++;
                }
            }
        } catch (java.nio.file.DirectoryIteratorException | IOException unreadable) {
            // InterruptedIOException from the check inside the loop is an IOException and lands
            // here; re-checking rethrows it so cancellation is not reported as an incomplete
            // result.
            check(cancelled);
            return new Result(warnings, true);
        }
        check(cancelled);
        return new Result(warnings, false);
    }
}
