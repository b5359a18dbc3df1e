/*
 * Stores each mind-and-player conversation as an append-only chain of numbered JSON-line segment
 * files under root/player/mind, where every line carries a contiguous sequence number and a
 * SHA-256 over its own canonical JSON. Appends go through a cached per-key State, rebuilt when
 * absent by scanning every segment and truncating an unfinished tail, and roll to a new segment
 * when the current one would pass segmentBytes. Readers first take a Snapshot of segment names and
 * lengths, then either visit it in one pass through scan or page through it with a Cursor under
 * entry and byte budgets. A Capture builds such a snapshot step by step from what is already on
 * disk, without creating directories, and tolerates a torn final line. Every line read is
 * re-checked by decode, so a wrong identity, order or checksum always surfaces as an IOException.
 */
package com.sx.sporeaimod;

import java.util.Objects;

/** Bounded binary-text-file append-only mind transcripts with JSON records and exact validation. */
public final class MindDialogueJournal {
    /**
     * Limit on the UTF-8 length of an entry's text, enforced by validate both when appending and
     * when decoding.
     */
    public static final int MAX_TEXT_BYTES = 64 * 1024;
    /**
     * Limit on one stored line without its newline; scan and Cursor throw on reaching it, so a
     * file with no newlines cannot grow the line buffer without bound.
     */
    public static final int MAX_LINE_BYTES = 512 * 1024;
    /**
     * One Gson instance serves both encode and the checksum recomputation in decode, so both sides
     * serialize a record the same way.
     */
    private static final com.google.gson.Gson JSON = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();
    /**
     * The exact field set: decode rejects a record with any unknown, repeated or missing name.
     */
    private static final java.util.Set<String> FIELDS = java.util.Set.of(
        "v", "mind", "player", "id", "seq", "at", "revision", "kind", "text", "sha256");
    /**
     * Stored by name() and read back with valueOf, so renaming a constant makes existing records
     * unreadable; only the two LEGACY kinds may carry -1 for time or revision.
     */
    public enum Kind { PLAYER, HIVE, LEGACY_PLAYER, LEGACY_HIVE, ARCHIVE_START, IMPORT_MARKER, COMPACTION_BOUNDARY }
    /**
     * Names one journal: its directory is root/player/mind and every stored line repeats both
     * UUIDs.
     */
    public record Key(java.util.UUID mind, java.util.UUID player) {
        public Key { java.util.Objects.requireNonNull(mind); java.util.Objects.requireNonNull(player); } }
    /**
     * Sequence starts at 1 and runs without gaps across all segments of a key; record equality
     * over all six fields drives the retry check in append.
     */
    public record Entry(java.util.UUID id, long sequence, long epochMillis,
        long personalityRevision, Kind kind, String text) { }
    /**
     * A segment file name with the byte length to read from it; that length is fixed when the
     * snapshot is taken, so later appends past it are not read.
     */
    public record Part(String name, long bytes) { }
    /**
     * throughSequence is the last sequence the parts must contain; readers throw unless the
     * entries end exactly there, except for a capturing cursor.
     */
    public record Snapshot(Key key, java.util.List<Part> parts, long throughSequence) {
        public Snapshot { java.util.Objects.requireNonNull(key); parts = java.util.List.copyOf(parts); } }
    private final java.nio.file.Path root;
    private final long segmentBytes;
    /**
     * segment is the index of the file receiving appends, sequence the last number assigned (0 for
     * an empty journal), and last the newest entry or null.
     */
    private record State(long segment, long sequence, Entry last) { }
    /**
     * completeBytes is the offset just past the last newline read; partial is true when bytes
     * without a newline follow it.
     */
    private record Scan(long nextSequence, Entry last, long completeBytes, boolean partial) { }
    // Least-recently-used cache of per-key journal state, bounded to 256 keys.
    private final java.util.Map<Key, State> states =
        new java.util.LinkedHashMap<>(16, 0.75F, true) {
            // Eviction only drops cached state; state() rebuilds an evicted key by rescanning its
            // files.
            @Override protected boolean removeEldestEntry(java.util.Map.Entry<Key, State> e) {
                return this.size() > 256;
            } };

    public MindDialogueJournal(java.nio.file.Path root, long segmentBytes) {
        this.root = java.util.Objects.requireNonNull(root).toAbsolutePath().normalize();
        // Accepted segment sizes run from 256 bytes to 64 MiB.
        if (segmentBytes < 256 || segmentBytes > 67108864L)
            throw new IllegalArgumentException("segment size");
        this.segmentBytes = segmentBytes; }

    /**
     * Creates root/player/mind as needed and returns it, refusing a symbolic root and any step
     * that is a link, not a directory, or resolves outside the real root.
     */
    private java.nio.file.Path directory(Key key) throws java.io.IOException {
        if (java.nio.file.Files.isSymbolicLink(root)) throw new java.io.IOException("symbolic journal root");
        java.nio.file.Files.createDirectories(root);
        // The root is resolved to its real path first so the startsWith test compares real paths
        // on both sides.
        java.nio.file.Path base = root.toRealPath(); java.nio.file.Path current = base;
        for (String part : java.util.List.of(key.player().toString(), key.mind().toString())) {
            current = current.resolve(part);
            if (!java.nio.file.Files.exists(current, java.nio.file.LinkOption.NOFOLLOW_LINKS))
                java.nio.file.Files.createDirectory(current);
            // Checked after creation as well, so a link or file already sitting at the name is
            // refused rather than reused.
            if (java.nio.file.Files.isSymbolicLink(current)
                || !java.nio.file.Files.isDirectory(current, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                || !current.toRealPath().startsWith(base))
                throw new java.io.IOException("invalid journal directory"); }
        return current; }

    /**
     * Twenty zero-padded digits make lexical order match numeric order; segment 3 becomes
     * journal-00000000000000000003.jsonl.
     */
    private static String name(long segment) {
        return java.lang.String.format(java.util.Locale.ROOT, "journal-%020d.jsonl", segment); }

    /**
     * Accepts only canonical segment names; a path that does not exist yet passes, so append can
     * create it, but an existing link or non-regular file is refused.
     */
    private static java.nio.file.Path file(java.nio.file.Path dir, String name) throws java.io.IOException {
        if (name == null || !name.matches("journal-[0-9]{20}\\.jsonl"))
            throw new java.io.IOException("invalid journal part");
        java.nio.file.Path p = dir.resolve(name);
        if (java.nio.file.Files.exists(p, java.nio.file.LinkOption.NOFOLLOW_LINKS)
            && (java.nio.file.Files.isSymbolicLink(p)
                || !java.nio.file.Files.isRegularFile(p, java.nio.file.LinkOption.NOFOLLOW_LINKS)))
            throw new java.io.IOException("invalid journal file");
        return p; }

    /**
     * Lists the key's segments in order and demands they run from 0 without gaps.
     */
    private static java.util.List<java.nio.file.Path> parts(java.nio.file.Path dir)
        throws java.io.IOException {
        java.util.ArrayList<java.nio.file.Path> result = new java.util.ArrayList<>();
        try (java.nio.file.DirectoryStream<java.nio.file.Path> files =
            java.nio.file.Files.newDirectoryStream(dir, "journal-*.jsonl")) {
            for (java.nio.file.Path p : files) { file(dir, p.getFileName().toString()); result.add(p); } }
        // With names sorted, index i must hold name(i); files 0 and 2 without 1 fail at index 1 as
        // a missing segment.
        result.sort(java.util.Comparator.comparing(path -> path.getFileName().toString()));
        for (int i = 0; i < result.size(); i++) {
            if (!result.get(i).getFileName().toString().equals(name(i)))
                throw new java.io.IOException("missing journal segment"); }
        return result; }

    /**
     * Returns cached state or rebuilds it by scanning every segment in order, carrying the
     * expected sequence from one file into the next.
     */
    private State state(Key key, java.nio.file.Path dir) throws java.io.IOException {
        State cached = states.get(key);
        if (cached != null) return cached;
        java.util.List<java.nio.file.Path> files = parts(dir);
        long next = 1; Entry last = null;
        for (int i = 0; i < files.size(); i++) {
            java.nio.file.Path p = files.get(i); long length = java.nio.file.Files.size(p);
            Scan scan = scan(key, p, length, next, entry -> { });
            // Only the last segment may end in a torn line; it is cut back to completeBytes so the
            // next append starts on a line boundary.
            if (scan.partial()) {
                if (i != files.size() - 1) throw new java.io.IOException("unfinished non-tail segment");
                try (java.nio.channels.FileChannel channel = java.nio.channels.FileChannel.open(p,
                    java.nio.file.StandardOpenOption.WRITE,
                    java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    channel.truncate(scan.completeBytes()); channel.force(true); } }
            next = scan.nextSequence(); if (scan.last() != null) last = scan.last(); }
        // With two records in segment 0 and one in segment 1, next ends at 4, giving State(1, 3,
        // third entry); an empty directory gives State(0, 0, null).
        State state = new State(Math.max(0, files.size() - 1), next - 1, last);
        states.put(key, state); return state; }

    /**
     * Writes one record and forces it to disk before updating the cache; the cache is only trusted
     * inside these synchronized methods.
     */
    public synchronized Entry append(Key key, java.util.UUID id, Kind kind, String text,
        long epochMillis, long revision) throws java.io.IOException {
        java.util.Objects.requireNonNull(key); java.util.Objects.requireNonNull(id);
        validate(kind, text, epochMillis, revision); java.nio.file.Path dir = directory(key);
        State current = state(key, dir);
        // A repeated id is compared only with the newest entry: identical content returns that
        // entry without writing, changed content is refused, and a match with an older entry is
        // not detected here.
        if (current.last() != null && current.last().id().equals(id)) {
            Entry retry = new Entry(id, current.sequence(), epochMillis, revision, kind, text);
            if (!retry.equals(current.last())) throw new java.io.IOException("record id reused with changed content");
            return current.last(); }
        // addExact turns a sequence overflow into an ArithmeticException instead of wrapping to a
        // negative number.
        Entry entry = new Entry(id, Math.addExact(current.sequence(), 1), epochMillis, revision, kind, text);
        byte[] encoded = encode(key, entry); long segment = current.segment();
        java.nio.file.Path target = file(dir, name(segment));
        long size = java.nio.file.Files.exists(target, java.nio.file.LinkOption.NOFOLLOW_LINKS) ? java.nio.file.Files.size(target) : 0;
        // With segmentBytes 256, a file of 200 bytes and an 80-byte record, 280 exceeds 256, so
        // the record starts segment+1; a non-empty test lets a record larger than a segment still
        // go into an empty file.
        if (size > 0 && size + encoded.length > segmentBytes) {
            segment = Math.addExact(segment, 1); target = file(dir, name(segment)); size = 0; }
        // Writing at an explicit position instead of append mode fixes the offset that a failed
        // write is rolled back to.
        long before = size;
        try (java.nio.channels.FileChannel channel = java.nio.channels.FileChannel.open(target,
            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE,
            java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            channel.position(before); java.nio.ByteBuffer bytes = java.nio.ByteBuffer.wrap(encoded);
            try {
                while (bytes.hasRemaining()) channel.write(bytes);
                channel.force(true);
            } catch (java.io.IOException error) {
                try {
                    channel.truncate(before);
                    channel.force(true);
                } catch (java.io.IOException rollback) {
                    error.addSuppressed(rollback); }
                throw error; } }
        catch (java.io.IOException error) { states.remove(key); throw error; }
        // The cache now points at the possibly new segment and the entry just written, which later
        // retries compare against.
        states.put(key, new State(segment, entry.sequence(), entry)); return entry; }

    public synchronized Snapshot snapshot(Key key) throws java.io.IOException {
        // state() runs before the listing, so a torn tail is already truncated and every listed
        // size ends on a line boundary.
        java.nio.file.Path dir = directory(key); State current = state(key, dir);
        java.util.ArrayList<Part> result = new java.util.ArrayList<>();
        for (java.nio.file.Path p : parts(dir)) result.add(new Part(p.getFileName().toString(), java.nio.file.Files.size(p)));
        return new Snapshot(key, result, current.sequence()); }

    /**
     * Replays a snapshot in one pass, reading each part only up to its recorded size and handing
     * entries to the visitor in sequence order.
     */
    public void visit(Snapshot snapshot, java.util.function.Consumer<Entry> visitor)
        throws java.io.IOException {
        java.util.Objects.requireNonNull(visitor); java.nio.file.Path dir = directory(snapshot.key());
        long next = 1;
        for (int i = 0; i < snapshot.parts().size(); i++) {
            Part part = snapshot.parts().get(i);
            if (!name(i).equals(part.name()) || part.bytes() < 0)
                throw new java.io.IOException("invalid snapshot segment");
            Scan scan = scan(snapshot.key(), file(dir, part.name()), part.bytes(), next, visitor);
            // A recorded size that ends mid-line means the snapshot does not match the file, so it
            // fails rather than skipping bytes.
            if (scan.partial()) throw new java.io.IOException("incomplete snapshot"); next = scan.nextSequence(); }
        if (next - 1 != snapshot.throughSequence()) throw new java.io.IOException("snapshot sequence mismatch"); }

    /**
     * ignoredTailBytes counts the unterminated bytes left out of the final part.
     */
    public record CaptureResult(Snapshot snapshot, long ignoredTailBytes) { }
    /**
     * bytes is what one step consumed, throughSequence the last sequence verified so far, and done
     * whether the result is ready.
     */
    public record CaptureProgress(long bytes, long throughSequence, boolean done) { }
    /**
     * Reads the interrupt flag without clearing it, so the thread stays marked after the
     * exception.
     */
    private static void checkHistoryCancelled(java.util.function.BooleanSupplier cancelled)
        throws java.io.InterruptedIOException {
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted())
            throw new java.io.InterruptedIOException("history capture cancelled"); }
    /**
     * Lists existing segments without creating any directory or truncating anything; a missing
     * journal yields an empty capture whose result is ready at once.
     */
    public synchronized Capture capture(
        Key key, java.util.function.BooleanSupplier cancelled)
        throws java.io.IOException {
        java.util.Objects.requireNonNull(key);
        java.util.Objects.requireNonNull(cancelled);
        checkHistoryCancelled(cancelled);
        java.nio.file.Path dir = existingDirectoryOrNull(key);
        java.util.ArrayList<Part> captured = new java.util.ArrayList<>();
        if (dir != null) try (java.nio.file.DirectoryStream<java.nio.file.Path> stream =
            java.nio.file.Files.newDirectoryStream(dir, "journal-*.jsonl")) {
            for (java.nio.file.Path path : stream) {
                checkHistoryCancelled(cancelled);
                // At most 100000 segments are listed, the same bound the cursor enforces.
                if (captured.size() >= 100000) throw new java.io.IOException("history segment limit");
                java.nio.file.Path checked = file(dir, path.getFileName().toString());
                captured.add(new Part(path.getFileName().toString(), java.nio.file.Files.size(checked))); } }
        // Directory stream order is unspecified, so parts are sorted before the contiguity check.
        captured.sort(java.util.Comparator.comparing(Part::name));
        for (int index = 0; index < captured.size(); index++) {
            checkHistoryCancelled(cancelled);
            if (!name(index).equals(captured.get(index).name()))
                throw new java.io.IOException("missing journal segment"); }
        checkHistoryCancelled(cancelled);
        return new Capture(key, captured); }

    /**
     * Verifies a captured listing in bounded steps; call step until done, then result() returns a
     * snapshot whose tail length stops at the last complete line.
     */
    public final class Capture implements AutoCloseable {
        private final Key key;
        private final java.util.List<Part> parts;
        private final Cursor cursor;
        private CaptureResult result;
        private boolean closed;

        private Capture(Key key, java.util.List<Part> parts) throws java.io.IOException {
            this.key = key;
            this.parts = java.util.List.copyOf(parts);
            if (parts.isEmpty()) {
                cursor = null;
                result = new CaptureResult(new Snapshot(key, java.util.List.of(), 0), 0);
            } else cursor = new Cursor(new Snapshot(key, parts, Long.MAX_VALUE), true); }

        /**
         * Each call checks up to 128 records within byteBudget; entries are only verified and then
         * dropped, and once done further calls return the finished progress without reading.
         */
        public CaptureProgress step(int byteBudget, java.util.function.BooleanSupplier cancelled)
            throws java.io.IOException {
            if (byteBudget < 1 || byteBudget > 1048576)
                throw new IllegalArgumentException("capture byte budget");
            Objects.requireNonNull(cancelled);
            if (closed) throw new java.io.IOException("history capture closed");
            try {
                checkHistoryCancelled(cancelled);
                if (result != null) return new CaptureProgress(0, result.snapshot().throughSequence(), true);
                ReadBatch batch = cursor.read(128, byteBudget, cancelled);
                if (batch.done()) {
                    java.util.ArrayList<Part> committed = new java.util.ArrayList<>(parts);
                    int last = committed.size() - 1;
                    Part tail = committed.get(last);
                    // A 1000-byte tail ending in 40 bytes with no newline is committed as 960
                    // bytes, so later readers of the snapshot never meet the torn line.
                    committed.set(last, new Part(tail.name(), tail.bytes() - cursor.ignoredTailBytes));
                    result = new CaptureResult(
                        new Snapshot(key, committed, cursor.next - 1), cursor.ignoredTailBytes);
                    cursor.close(); }
                return new CaptureProgress(batch.bytes(), cursor.next - 1, result != null);
            } catch (java.io.IOException | RuntimeException error) {
                try { close(); } catch (java.io.IOException closing) { error.addSuppressed(closing); }
                throw error; } }

        public CaptureResult result() {
            if (result == null) throw new IllegalStateException("history capture incomplete"); return result; }
        @Override public void close() throws java.io.IOException {
            // Closing does not clear a finished result, so result() still works after close.
            closed = true; if (cursor != null) cursor.close(); } }

    /**
     * The cursor throws on read if the journal directory is missing or the snapshot's contents do
     * not end at its throughSequence.
     */
    public Cursor openCursor(Snapshot snapshot) throws java.io.IOException {
        return new Cursor(snapshot); }

    private java.nio.file.Path existingDirectory(Key key) throws java.io.IOException {
        java.nio.file.Path dir = existingDirectoryOrNull(key);
        if (dir == null) throw new java.io.IOException("missing journal directory");
        return dir; }

    /**
     * Like directory but never creates anything: returns null when the root or either level is
     * absent and throws for links, non-directories or paths escaping the real root.
     */
    private java.nio.file.Path existingDirectoryOrNull(Key key) throws java.io.IOException {
        if (java.nio.file.Files.notExists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS))
            return null;
        if (java.nio.file.Files.isSymbolicLink(root)
            || !java.nio.file.Files.isDirectory(root, java.nio.file.LinkOption.NOFOLLOW_LINKS))
            throw new java.io.IOException("unsafe journal root");
        java.nio.file.Path base = root.toRealPath(); java.nio.file.Path dir = base;
        for (String name : java.util.List.of(key.player().toString(), key.mind().toString())) {
            dir = dir.resolve(name);
            if (java.nio.file.Files.notExists(dir, java.nio.file.LinkOption.NOFOLLOW_LINKS))
                return null;
            if (java.nio.file.Files.isSymbolicLink(dir)
                || !java.nio.file.Files.isDirectory(dir, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                || !dir.toRealPath().startsWith(base))
                throw new java.io.IOException("missing or unsafe journal directory"); }
        return dir; }

    /**
     * entries may be empty when a byte budget ends mid-line; done is set only once every part has
     * been consumed and checked.
     */
    public record ReadBatch(java.util.List<Entry> entries, long bytes, boolean done) {
        public ReadBatch { entries = java.util.List.copyOf(entries); } }
    /**
     * Stateful incremental reader: it keeps its part index, file offset, expected sequence and any
     * partial line between read calls.
     */
    public final class Cursor implements AutoCloseable {
        private final Snapshot snapshot;
        private final java.nio.file.Path directory;
        private final boolean capturing;
        private final java.nio.ByteBuffer input = java.nio.ByteBuffer.allocate(4096);
        private final java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        /**
         * offset is the position in the current part of the next byte to consume, and next is the
         * sequence the next record must carry.
         */
        private int part; private long offset; private long next = 1; private long ignoredTailBytes;
        private java.nio.channels.FileChannel channel; private boolean closed; private boolean done;

        private Cursor(Snapshot snapshot) throws java.io.IOException {
            this(snapshot, false); }

        private Cursor(Snapshot snapshot, boolean capturing) throws java.io.IOException {
            this.capturing = capturing;
            this.snapshot = java.util.Objects.requireNonNull(snapshot);
            directory = existingDirectory(snapshot.key());
            // An empty buffer forces the first read to load from the file.
            input.limit(0);
            if (snapshot.throughSequence() < 0 || snapshot.parts().size() > 100000)
                throw new java.io.IOException("invalid or oversized journal snapshot");
            for (int i = 0; i < snapshot.parts().size(); i++) {
                Part p = snapshot.parts().get(i);
                if (!name(i).equals(p.name()) || p.bytes() < 0)
                    throw new java.io.IOException("invalid cursor segment"); } }

        /**
         * Stops at maxEntries records, at byteBudget consumed bytes, or at the end of the
         * snapshot, whichever comes first; any failure closes the cursor.
         */
        public ReadBatch read(int maxEntries, int byteBudget,
            java.util.function.BooleanSupplier cancelled) throws java.io.IOException {
            if (maxEntries < 1 || maxEntries > 128
                || byteBudget < 1 || byteBudget > 1048576)
                throw new IllegalArgumentException("history read budget");
            java.util.Objects.requireNonNull(cancelled);
            if (closed) throw new java.io.IOException("history cursor closed");
            java.util.ArrayList<Entry> rows = new java.util.ArrayList<>(); long bytes = 0;
            try {
                checkCancelled(cancelled);
                // The directory is re-resolved on every read, so a replaced or removed journal
                // directory stops the cursor.
                if (!directory.equals(existingDirectory(snapshot.key())))
                    throw new java.io.IOException("journal directory changed");
                while (!done && rows.size() < maxEntries && bytes < byteBudget) {
                    checkCancelled(cancelled);
                    if (part == snapshot.parts().size()) {
                        // A non-capturing cursor must end exactly at throughSequence; a snapshot
                        // claiming more records than the files hold fails here.
                        if (line.size() != 0 || (!capturing && next - 1 != snapshot.throughSequence()))
                            throw new java.io.IOException("snapshot sequence mismatch");
                        done = true; break; }
                    Part current = snapshot.parts().get(part);
                    if (channel == null) {
                        channel = java.nio.channels.FileChannel.open(file(directory, current.name()),
                            java.nio.file.StandardOpenOption.READ, java.nio.file.LinkOption.NOFOLLOW_LINKS);
                        // A file shorter than its recorded length means it was truncated after the
                        // snapshot, so reading stops.
                        if (channel.size() < current.bytes())
                            throw new java.io.IOException("journal became shorter"); }
                    if (offset == current.bytes()) {
                        if (line.size() != 0) {
                            // A torn line is tolerated only at the end of the last part of a
                            // capture, where its length becomes ignoredTailBytes.
                            if (!capturing || part != snapshot.parts().size() - 1)
                                throw new java.io.IOException("incomplete snapshot record");
                            ignoredTailBytes = line.size();
                            line.reset(); }
                        channel.close(); channel = null; input.clear(); input.limit(0);
                        offset = 0; ++part; continue; }
                    if (!input.hasRemaining()) {
                        input.clear();
                        // The refill is capped by both the part's remaining length and the
                        // remaining budget, so no bytes past the snapshot size or beyond the
                        // budget are buffered.
                        input.limit((int) Math.min(input.capacity(),
                            Math.min(current.bytes() - offset, byteBudget - bytes)));
                        // The channel is positioned at offset on each refill because bytes left in
                        // the buffer from a previous call were counted only when consumed.
                        channel.position(offset);
                        int count = channel.read(input);
                        if (count <= 0) throw new java.io.IOException("journal became shorter");
                        input.flip(); }
                    while (input.hasRemaining() && rows.size() < maxEntries
                        && bytes < byteBudget) {
                        int b = java.lang.Byte.toUnsignedInt(input.get());
                        ++offset; ++bytes;
                        if (b == '\n') {
                            Entry entry = decode(snapshot.key(), line.toByteArray());
                            // The second test stops a file holding more records than the
                            // snapshot's throughSequence.
                            if (entry.sequence() != next || next > snapshot.throughSequence())
                                throw new java.io.IOException("journal sequence gap");
                            rows.add(entry); ++next; line.reset();
                        } else {
                            if (line.size() >= MAX_LINE_BYTES)
                                throw new java.io.IOException("oversized journal record");
                            line.write(b); } } }
                return new ReadBatch(rows, bytes, done);
            } catch (java.io.IOException | RuntimeException error) {
                try { close(); } catch (java.io.IOException closing) { error.addSuppressed(closing); }
                throw error; } }

        private void checkCancelled(java.util.function.BooleanSupplier cancelled)
            throws java.io.InterruptedIOException {
            if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted())
                throw new java.io.InterruptedIOException("history read cancelled"); }

        /**
         * Safe to call repeatedly; the channel field is cleared before closing so a failing close
         * is not retried on the same channel.
         */
        @Override public void close() throws java.io.IOException {
            closed = true; line.reset(); input.clear(); input.limit(0);
            if (channel != null) { java.nio.channels.FileChannel open = channel;
                channel = null; open.close(); } } }

    /**
     * Reads exactly limit bytes, decoding each newline-terminated line and demanding sequences
     * from next upward; a file shorter than limit throws.
     */
    private static Scan scan(Key key, java.nio.file.Path file, long limit, long next,
        java.util.function.Consumer<Entry> visitor) throws java.io.IOException {
        long consumed = 0, complete = 0; Entry last = null;
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        try (java.io.BufferedInputStream input = new java.io.BufferedInputStream(
            java.nio.file.Files.newInputStream(file, java.nio.file.LinkOption.NOFOLLOW_LINKS))) {
            while (consumed < limit) {
                int b = input.read();
                if (b < 0) throw new java.io.IOException("journal became shorter");
                ++consumed;
                if (b == '\n') {
                    Entry entry = decode(key, line.toByteArray());
                    if (entry.sequence() != next) throw new java.io.IOException("journal sequence gap");
                    visitor.accept(entry); last = entry; ++next; complete = consumed; line.reset();
                } else {
                    if (line.size() >= MAX_LINE_BYTES)
                        throw new java.io.IOException("oversized journal record");
                    line.write(b); } } }
        // For a 300-byte limit whose last newline is at byte 250, completeBytes is 250 and partial
        // is true.
        return new Scan(next, last, complete, line.size() != 0); }

    /**
     * time and revision must be at least 0, or -1 for legacy kinds only; text must be non-blank
     * and within MAX_TEXT_BYTES in UTF-8.
     */
    private static void validate(Kind kind, String text, long time, long revision) {
        java.util.Objects.requireNonNull(kind); java.util.Objects.requireNonNull(text);
        boolean legacy = kind == Kind.LEGACY_PLAYER || kind == Kind.LEGACY_HIVE;
        if (text.isBlank() || text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > MAX_TEXT_BYTES
            || revision < -1 || time < -1 || (revision == -1 && !legacy) || (time == -1 && !legacy))
            throw new IllegalArgumentException("invalid dialogue record");
        // A strict UTF-8 encoder reports unpaired surrogates, which getBytes would silently
        // replace.
        try { java.nio.charset.StandardCharsets.UTF_8.newEncoder()
            .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
            .encode(java.nio.CharBuffer.wrap(text)); }
        catch (java.nio.charset.CharacterCodingException e) { throw new IllegalArgumentException("invalid unicode", e); } }

    /**
     * Builds the record without the checksum in a fixed field order; both encode and decode hash
     * this form.
     */
    private static com.google.gson.JsonObject json(Key key, Entry entry) {
        com.google.gson.JsonObject j = new com.google.gson.JsonObject();
        j.addProperty("v", 1); j.addProperty("mind", key.mind().toString());
        j.addProperty("player", key.player().toString()); j.addProperty("id", entry.id().toString());
        j.addProperty("seq", entry.sequence()); j.addProperty("at", entry.epochMillis());
        j.addProperty("revision", entry.personalityRevision());
        j.addProperty("kind", entry.kind().name()); j.addProperty("text", entry.text()); return j; }

    private static String hash(String value) {
        try { return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256")
            .digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8))); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); } }

    /**
     * The checksum is the hex SHA-256 of the JSON without the sha256 field, then that field is
     * appended and a newline ends the line.
     */
    static byte[] encode(Key key, Entry entry) {
        com.google.gson.JsonObject j = json(key, entry); j.addProperty("sha256", hash(JSON.toJson(j)));
        return (JSON.toJson(j) + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8); }

    /**
     * Parses one line strictly and rebuilds the entry; malformed bytes, JSON, fields, identity or
     * checksum all become IOException.
     */
    private static Entry decode(Key key, byte[] bytes) throws java.io.IOException {
        try {
            String text = java.nio.charset.StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(bytes)).toString();
            java.util.Map<String, String> values = new java.util.HashMap<>();
            try (com.google.gson.stream.JsonReader reader =
                new com.google.gson.stream.JsonReader(new java.io.StringReader(text))) {
                reader.setLenient(false); reader.beginObject();
                while (reader.hasNext()) {
                    String field = reader.nextName();
                    if (!FIELDS.contains(field) || values.containsKey(field))
                        throw new java.io.IOException("invalid record fields");
                    // Numeric fields must be JSON numbers and all others JSON strings, so a quoted
                    // sequence or a numeric id is refused.
                    boolean number = java.util.Set.of("v", "seq", "at", "revision")
                        .contains(field);
                    if (reader.peek() != (number ? com.google.gson.stream.JsonToken.NUMBER
                        : com.google.gson.stream.JsonToken.STRING))
                        throw new java.io.IOException("invalid record type");
                    String value = reader.nextString();
                    // Only plain integers pass: "12" and "-1" are accepted; "012", "1.0", "1e3"
                    // and "+1" are refused.
                    if (number && !value.matches("-?(0|[1-9][0-9]*)"))
                        throw new java.io.IOException("invalid record number");
                    values.put(field, value); }
                reader.endObject();
                // Nothing but the end of the input may follow the object, and every field of
                // FIELDS must have been seen.
                if (reader.peek() != com.google.gson.stream.JsonToken.END_DOCUMENT
                    || !values.keySet().equals(FIELDS))
                    throw new java.io.IOException("incomplete record"); }
            // The record must name this journal's own mind and player, so a file copied into
            // another key's directory fails.
            if (!"1".equals(values.get("v"))
                || !key.mind().toString().equals(values.get("mind"))
                || !key.player().toString().equals(values.get("player")))
                throw new java.io.IOException("wrong journal identity");
            Entry entry = new Entry(
                java.util.UUID.fromString(values.get("id")),
                Long.parseLong(values.get("seq")),
                Long.parseLong(values.get("at")),
                Long.parseLong(values.get("revision")), Kind.valueOf(values.get("kind")),
                values.get("text"));
            validate(entry.kind(), entry.text(), entry.epochMillis(), entry.personalityRevision());
            // The hash is recomputed from the parsed values rather than the raw line, so field
            // order in the file does not matter but every value must re-serialize to the hashed
            // form.
            if (entry.sequence() < 1
                || !hash(JSON.toJson(json(key, entry))).equals(values.get("sha256")))
                throw new java.io.IOException("journal checksum mismatch");
            return entry;
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new java.io.IOException("corrupt dialogue record", e); } }
}
