/*
 * Stores the level-1 summaries of each (mind, player) key, one folder per memory epoch:
 * dir/<player>/<mind>/<epoch>@<fence>/summary-NNNNNNNNNNNNNNNNNNNN.json. Summaries of an epoch form
 * one unbroken chain: the first starts just after the fence and each next one starts where the
 * previous ended, so the last one's end is the head from which the next batch is cut. Files are
 * written whole through a temporary file and an atomic move, and each carries a SHA-256 over its
 * own canonical JSON; a file that does not check out makes reads fail with an IOException.
 */
package com.sx.sporeaimod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Each instance works under one root folder. The public reads and Prepared.publish all lock this
 * instance, so within one store a head read and the write that extends it cannot interleave with
 * another publish or read.
 */
public final class MindCompactionSummaryStore {
    /**
     * The same serializer builds the text that is hashed in writeJson and re-serialized in
     * readJson. Changing its settings, such as HTML escaping, may change that text and make
     * existing files fail their checksum.
     */
    static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * These allowed values, like SPEAKERS, are enforced only when claims are read back;
     * claims(List) writes whatever it is given.
     */
    private static final Set<String> CATEGORIES = Set.of("facts", "promises", "open", "uncertain");
    private static final Set<String> SPEAKERS = Set.of("PLAYER", "HIVE", "MIXED");
    private final Path dir;

    public record Metadata(long generatedAt, String language, String model, long personalityRevision) {
        /**
         * Null language or model become empty strings, so metadata(JsonObject, Metadata) always
         * writes string properties.
         */
        public Metadata { language = Objects.requireNonNullElse(language, ""); model = Objects.requireNonNullElse(model, ""); }
    }

    /** cursor is where the next summary must start; count the number of stored summaries. */
    public record State(MindCompactionSource.Cursor cursor, int count) {
    }

    /** id is the batch hash; index the position in the epoch's chain. */
    public record Stored(String id, int index, MindCompactionSource.Cursor from, MindCompactionSource.Cursor to,
                         String sourceHint, MindCompactionSummary summary, Metadata metadata) {
    }

    public MindCompactionSummaryStore(Path dir) {
        // The root is made absolute and normalized once; every scope path resolves under it.
        this.dir = Objects.requireNonNull(dir).toAbsolutePath().normalize();
    }

    /** Folder of one key's epoch; nothing is created. */
    static Path scope(Path dir, MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary) {
        // Only a READY boundary with a valid epoch and a non-negative fence names a folder.
        // Anything else throws an unchecked IllegalArgumentException, which reaches callers of
        // state, recent and all unwrapped.
        if (boundary.status() != MindCompactionBoundaryRules.Status.READY || !MindCompactionBoundaryRules.validEpoch(boundary.epoch())
                || boundary.afterSequence() < 0) throw new IllegalArgumentException("summary scope");
        // Gives dir/<player>/<mind>/<epoch>@<fence>; for example, fence 41 ends the path in
        // "<epoch>@41".
        return dir.resolve(key.player().toString()).resolve(key.mind().toString())
                .resolve(boundary.epoch() + "@" + boundary.afterSequence());
    }

    static MindCompactionSource.Cursor start(MindCompactionBoundaryRules.Boundary boundary) {
        // The chain begins at the first record after the fence, at byte offset 0. For example,
        // fence 41 gives cursor 42:0.
        return new MindCompactionSource.Cursor(boundary.afterSequence() + 1, 0);
    }

    private static String name(int index) {
        // Zero-padding to 20 digits makes name order equal numeric order; for example, index 7
        // gives summary-00000000000000000007.json.
        return String.format(Locale.ROOT, "summary-%020d.json", index);
    }

    /** Counts files named prefix + 20 digits + .json and demands they run 0..n-1. */
    static int count(Path folder, String prefix) throws IOException {
        // A missing folder means no summaries yet, but a file or link sitting in its place fails.
        if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) {
            if (Files.exists(folder, LinkOption.NOFOLLOW_LINKS)) throw new IOException("summary folder");
            return 0;
        }
        List<String> names = new ArrayList<>();
        // The glob only narrows the listing. Any match that is not exactly prefix plus 20 digits,
        // or is not a regular file, fails the whole count instead of being skipped. Temporary
        // ".tmp-" files never match.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, prefix + "*.json")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                if (!name.matches(java.util.regex.Pattern.quote(prefix) + "[0-9]{20}\\.json")
                        || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException("summary file name");
                names.add(name);
            }
        }
        Collections.sort(names);
        // After sorting, position i must hold index i. Files 0, 1 and 3 put index 3 at position 2
        // and fail as "missing summary file".
        for (int i = 0; i < names.size(); i++) {
            if (!names.get(i).equals(prefix + String.format(Locale.ROOT, "%020d.json", i)))
                throw new IOException("missing summary file");
        }
        return names.size();
    }

    static JsonObject readJson(Path file) throws IOException {
        // The size is checked before the file is read into memory; the limit is 256 KiB.
        if (Files.size(file) > 256 * 1024) throw new IOException("summary file size");
        try {
            JsonObject object = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // The checksum was computed before sha256 was appended, so removing it restores the
            // signed property order. Re-serializing must reproduce the hashed text byte for byte.
            JsonElement sum = object.remove("sha256");
            if (sum == null || !sum.getAsString().equals(MindCompactionSource.sha256(JSON.toJson(object).getBytes(StandardCharsets.UTF_8))))
                throw new IOException("summary checksum");
            return object;
        } catch (RuntimeException invalid) {
            throw new IOException("corrupt summary file", invalid);
        }
    }

    /** Writes a new file atomically; an existing file is never replaced. */
    static void writeJson(Path folder, String name, JsonObject object) throws IOException {
        Files.createDirectories(folder);
        Path target = folder.resolve(name);
        // A name that is already taken fails before anything is written. This is how publish
        // refuses to overwrite summary number count.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) throw new IOException("summary file exists");
        // The hash covers the object without its sha256 property, and the caller's object is left
        // unchanged by signing a deep copy.
        JsonObject signed = object.deepCopy();
        signed.addProperty("sha256", MindCompactionSource.sha256(JSON.toJson(object).getBytes(StandardCharsets.UTF_8)));
        // A unique temporary name in the same folder keeps the move within one directory, and the
        // ".tmp-" prefix keeps it out of count's glob.
        Path temp = folder.resolve(".tmp-" + UUID.randomUUID());
        try {
            Files.writeString(temp, JSON.toJson(signed), StandardCharsets.UTF_8);
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the partial file.
            Files.deleteIfExists(temp);
        }
    }

    static String cursor(MindCompactionSource.Cursor cursor) {
        // Written as "sequence:offset", for example "42:0".
        return cursor.sequence() + ":" + cursor.utf8Offset();
    }

    static MindCompactionSource.Cursor cursor(String text) {
        // Exactly one colon is required, so "1:2:3" is rejected. Non-numeric parts throw
        // NumberFormatException, which is also an IllegalArgumentException.
        String[] parts = text.split(":", -1);
        if (parts.length != 2) throw new IllegalArgumentException("summary cursor");
        return new MindCompactionSource.Cursor(Long.parseLong(parts[0]), Integer.parseInt(parts[1]));
    }

    static JsonArray claims(List<MindCompactionSummary.Claim> claims) {
        JsonArray array = new JsonArray();
        for (MindCompactionSummary.Claim claim : claims) {
            JsonObject item = new JsonObject();
            item.addProperty("category", claim.category());
            item.addProperty("speaker", claim.speaker());
            item.addProperty("text", claim.text());
            JsonArray sources = new JsonArray();
            claim.sources().forEach(sources::add);
            item.add("sources", sources);
            array.add(item);
        }
        return array;
    }

    /** Reads stored claims back with the bounds every summary keeps: at most 8, 512 and 2048 bytes. */
    static List<MindCompactionSummary.Claim> claims(JsonArray array) {
        List<MindCompactionSummary.Claim> claims = new ArrayList<>();
        int total = 0;
        for (JsonElement value : array) {
            JsonObject item = value.getAsJsonObject();
            List<Long> sources = new ArrayList<>();
            // A missing key or a wrong JSON type throws a RuntimeException, which read wraps as an
            // IOException.
            for (JsonElement source : item.getAsJsonArray("sources")) sources.add(source.getAsLong());
            MindCompactionSummary.Claim claim = new MindCompactionSummary.Claim(item.get("category").getAsString(),
                    item.get("speaker").getAsString(), item.get("text").getAsString(), sources);
            int bytes = claim.text().getBytes(StandardCharsets.UTF_8).length;
            // Bytes are summed before the claim is validated. Four claims of 512 bytes reach 2048
            // and pass; one more byte anywhere fails at the end.
            total += bytes;
            if (!CATEGORIES.contains(claim.category()) || !SPEAKERS.contains(claim.speaker()) || claim.text().isBlank()
                    || bytes > 512 || sources.isEmpty() || sources.stream().anyMatch(s -> s < 1)
                    || sources.stream().distinct().count() != sources.size())
                throw new IllegalArgumentException("stored claim");
            claims.add(claim);
        }
        // The count and total are checked only after every claim has parsed, so a ninth valid
        // claim fails here.
        if (claims.size() > 8 || total > 2048) throw new IllegalArgumentException("stored claims");
        return claims;
    }

    static void metadata(JsonObject object, Metadata metadata) {
        object.addProperty("generatedAt", metadata.generatedAt());
        object.addProperty("language", metadata.language());
        object.addProperty("model", metadata.model());
        // The personality revision is stored under the key "revision".
        object.addProperty("revision", metadata.personalityRevision());
    }

    static Metadata metadata(JsonObject object) {
        return new Metadata(object.get("generatedAt").getAsLong(), object.get("language").getAsString(),
                object.get("model").getAsString(), object.get("revision").getAsLong());
    }

    /** Identity fields every summary file of a scope repeats, so a file copied elsewhere fails. */
    static void scopeFields(JsonObject object, MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary) {
        // checkScope accepts only version 1, so a new format would need both methods changed
        // together.
        object.addProperty("v", 1);
        object.addProperty("mind", key.mind().toString());
        object.addProperty("player", key.player().toString());
        object.addProperty("epoch", boundary.epoch());
        object.addProperty("fence", boundary.afterSequence());
    }

    static void checkScope(JsonObject object, MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary) {
        if (object.get("v").getAsInt() != 1 || !key.mind().toString().equals(object.get("mind").getAsString())
                || !key.player().toString().equals(object.get("player").getAsString())
                || !boundary.epoch().equals(object.get("epoch").getAsString())
                || object.get("fence").getAsLong() != boundary.afterSequence())
            throw new IllegalArgumentException("summary scope");
    }

    private Stored read(Path folder, int index, MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary)
            throws IOException {
        // The checksum is verified before any field is trusted; the semantic checks follow.
        JsonObject object = readJson(folder.resolve(name(index)));
        try {
            checkScope(object, key, boundary);
            String id = object.get("id").getAsString();
            MindCompactionSource.Cursor from = cursor(object.get("from").getAsString());
            MindCompactionSource.Cursor to = cursor(object.get("to").getAsString());
            // The id must be 64 lowercase hex digits and the level 1. The range must move strictly
            // forward and start after the fence. Linking to neighbouring files is left to the
            // callers.
            if (!id.matches("[0-9a-f]{64}") || object.get("level").getAsInt() != 1
                    || MindCompactionSource.compare(to, from) <= 0 || from.sequence() <= boundary.afterSequence())
                throw new IllegalArgumentException("summary range");
            return new Stored(id, index, from, to, object.get("hint").getAsString(),
                    new MindCompactionSummary(claims(object.getAsJsonArray("claims"))), metadata(object));
        } catch (RuntimeException invalid) {
            throw new IOException("invalid summary file", invalid);
        }
    }

    public synchronized State state(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary) throws IOException {
        Path folder = scope(dir, key, boundary);
        int count = count(folder, "summary-");
        if (count == 0) return new State(start(boundary), 0);
        // Only the newest file is read. Its end becomes the head, and earlier files are checked
        // only by name.
        return new State(read(folder, count - 1, key, boundary).to(), count);
    }

    /** Up to limit summaries, newest first. */
    public synchronized List<Stored> recent(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary, int limit)
            throws IOException {
        Path folder = scope(dir, key, boundary);
        int count = count(folder, "summary-");
        List<Stored> result = new ArrayList<>();
        // Walks from the newest file back. For example, count 5 and limit 2 read indices 4 and 3.
        // A limit of zero or less reads nothing.
        for (int index = count - 1; index >= Math.max(0, count - limit); index--) {
            Stored stored = read(folder, index, key, boundary);
            // Because the list is newest first, each older summary's end must equal the start of
            // the one added before it.
            if (!result.isEmpty() && !stored.to().equals(result.get(result.size() - 1).from()))
                throw new IOException("summary chain broken");
            result.add(stored);
        }
        return result;
    }

    /** Every summary of the scope in chain order, checked for continuity from the fence. */
    public synchronized List<Stored> all(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary,
                                         BooleanSupplier cancelled) throws IOException {
        Path folder = scope(dir, key, boundary);
        int count = count(folder, "summary-");
        List<Stored> result = new ArrayList<>();
        // Continuity is checked from the fence, so the first file must start exactly at
        // start(boundary).
        MindCompactionSource.Cursor expected = start(boundary);
        for (int index = 0; index < count; index++) {
            // Cancellation is checked before each file and ends the read with
            // InterruptedIOException. The interrupt flag is left set.
            if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("summary read cancelled");
            Stored stored = read(folder, index, key, boundary);
            if (!stored.from().equals(expected)) throw new IOException("summary chain broken");
            expected = stored.to();
            result.add(stored);
        }
        return result;
    }

    /** A summary ready to be stored, written only if still fresh and still the continuation of the head. */
    public Prepared prepare(MindCompactionSource.Batch batch, MindCompactionSummary summary, Metadata metadata) {
        // No I/O happens here; freshness and continuity are checked only when publish runs.
        return new Prepared(batch, summary, metadata);
    }

    public final class Prepared implements MindCompactionExecution.Publication {
        private final MindCompactionSource.Batch batch;
        private final MindCompactionSummary summary;
        private final Metadata metadata;

        private Prepared(MindCompactionSource.Batch batch, MindCompactionSummary summary, Metadata metadata) {
            this.batch = Objects.requireNonNull(batch);
            this.summary = Objects.requireNonNull(summary);
            this.metadata = Objects.requireNonNull(metadata);
        }

        @Override
        public boolean publish(BooleanSupplier fresh) throws IOException {
            // Locking the outer store makes the head read and the write one step with respect to
            // every other method of this instance.
            synchronized (MindCompactionSummaryStore.this) {
                if (!fresh.getAsBoolean()) return false;
                State state = state(batch.key(), batch.boundary());
                // If another summary already moved the head past batch.from(), this batch is stale
                // and is dropped without writing.
                if (!state.cursor().equals(batch.from())) return false;
                JsonObject object = new JsonObject();
                scopeFields(object, batch.key(), batch.boundary());
                object.addProperty("id", batch.sha256());
                object.addProperty("level", 1);
                object.addProperty("from", cursor(batch.from()));
                object.addProperty("to", cursor(batch.to()));
                object.addProperty("hint", batch.sourceHint());
                object.add("claims", claims(summary.claims()));
                metadata(object, metadata);
                // The new file takes the next free index; for example, three stored summaries give
                // summary-00000000000000000003.json.
                writeJson(scope(dir, batch.key(), batch.boundary()), name(state.count()), object);
                return true;
            }
        }
    }
}
