/*
 * JSON forms of the memory screen's exchange and of memory files. An archive is an object with its
 * version, mind, name, export time, personality stamp, facts and turns; a review carries the loaded
 * archive, the recent flag, the chosen candidate indexes and the content stamp of the memory it was
 * reviewed against; a reply carries its kind, a status key, the skipped mind turns of a preview and
 * an optional state. Parsing is strict: unknown, missing or mistyped fields are refused. A review
 * must fit a client-to-server payload, so one over MAX_REVIEW bytes fails as "too_large".
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class MindMemoryWire {
    /**
     * Measured in UTF-8 bytes, not characters, so a name of ten two-byte characters adds 20. The
     * encoder throws MindMemoryFailure("too_large") over this limit, while the decoder throws
     * IllegalArgumentException("review size").
     */
    public static final int MAX_REVIEW = 30_000;
    /**
     * Only encodeReply checks this limit; decodeReply takes input of any length.
     */
    public static final int MAX_REPLY = 1_048_576;

    /** The memory as the server holds it, how many facts it may keep and what the player may do. */
    public record State(MindMemoryArchive archive, int capacity, boolean editable, boolean persistent) {}

    /** kind 1 is a preview, 2 the state after an import, 3 a commit not applied, 0 any other reply. */
    public record Reply(int kind, String message, State state, int skippedHiveTurns) {}

    public record Review(MindMemoryArchive incoming, boolean recent, List<Integer> indexes, String contentStamp) {
        /**
         * The compact constructor copies the caller's list, so later changes to that list do not
         * reach the review. List.copyOf also refuses a null list or a null index.
         */
        public Review { indexes = List.copyOf(indexes); }
    }

    /**
     * Compared with equals against the whole key set, so one missing key or one extra key refuses
     * the archive.
     */
    private static final Set<String> ARCHIVE_FIELDS = Set.of("v", "mind", "name", "exportedAt", "personality",
            "longTerm", "conversation");

    private MindMemoryWire() {}

    public static byte[] encodeReview(Review review) {
        JsonObject json = new JsonObject();
        // The archive goes out in the same form a memory file uses, so decodeReview reuses the
        // archive parser.
        json.add("archive", archive(review.incoming()));
        json.addProperty("recent", review.recent());
        JsonArray indexes = new JsonArray();
        review.indexes().forEach(indexes::add);
        json.add("indexes", indexes);
        json.addProperty("stamp", review.contentStamp());
        // The size is checked only after the full JSON is built, because the archive text decides
        // the length.
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_REVIEW) throw new MindMemoryFailure("too_large");
        return bytes;
    }

    /** Any malformed review is an IllegalArgumentException. */
    static Review decodeReview(byte[] bytes) {
        // Checked before any parsing, so oversized input never reaches Gson.
        if (bytes.length > MAX_REVIEW) throw new IllegalArgumentException("review size");
        try {
            JsonObject json = object(bytes, Set.of("archive", "recent", "indexes", "stamp"));
            ArrayList<Integer> indexes = new ArrayList<>();
            // The key-set check in object guarantees "indexes" exists. A non-array value throws a
            // ClassCastException, which is wrapped below.
            for (JsonElement index : json.getAsJsonArray("indexes")) {
                var value = index.getAsJsonPrimitive();
                if (!value.isNumber()) throw new IllegalArgumentException("indexes");
                // intValueExact refuses a nonzero fraction or a value outside int: 1.5 and
                // 3000000000 both throw ArithmeticException. 2.0 is read as 2. Negative indexes
                // are not refused here.
                indexes.add(value.getAsBigDecimal().intValueExact());
            }
            return new Review(archive(json.getAsJsonObject("archive")), bool(json, "recent"), indexes,
                    string(json, "stamp"));
        } catch (IllegalArgumentException invalid) {
            throw invalid;
        } catch (RuntimeException malformed) {
            throw new IllegalArgumentException("malformed review", malformed);
        }
    }

    static byte[] encodeReply(Reply reply) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", reply.kind());
        json.addProperty("message", reply.message());
        // Always written, even when zero, because the reply key set requires it.
        json.addProperty("skipped", reply.skippedHiveTurns());
        // A null state leaves out the "state" key entirely, which is the three-key form
        // decodeReply accepts.
        if (reply.state() != null) {
            JsonObject state = new JsonObject();
            state.add("archive", archive(reply.state().archive()));
            state.addProperty("capacity", reply.state().capacity());
            state.addProperty("editable", reply.state().editable());
            state.addProperty("persistent", reply.state().persistent());
            json.add("state", state);
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        // An oversized reply throws IllegalArgumentException rather than MindMemoryFailure.
        if (bytes.length > MAX_REPLY) throw new IllegalArgumentException("reply size");
        return bytes;
    }

    static Reply decodeReply(byte[] bytes) {
        // Errors are not wrapped here: parse and cast failures reach the caller as thrown.
        JsonObject json = JsonParser.parseString(MindHistoryWire.text(bytes)).getAsJsonObject();
        // Exactly two key sets are valid, with or without "state"; any other combination is
        // refused.
        if (!json.keySet().equals(Set.of("kind", "message", "skipped"))
                && !json.keySet().equals(Set.of("kind", "message", "skipped", "state")))
            throw new IllegalArgumentException("reply fields");
        State state = null;
        if (json.has("state")) {
            JsonObject s = json.getAsJsonObject("state");
            if (!s.keySet().equals(Set.of("archive", "capacity", "editable", "persistent")))
                throw new IllegalArgumentException("state fields");
            state = new State(archive(s.getAsJsonObject("archive")), s.getAsJsonPrimitive("capacity").getAsInt(),
                    bool(s, "editable"), bool(s, "persistent"));
        }
        return new Reply(json.getAsJsonPrimitive("kind").getAsInt(), string(json, "message"), state,
                json.getAsJsonPrimitive("skipped").getAsInt());
    }

    static JsonObject archive(MindMemoryArchive archive) {
        JsonObject json = new JsonObject();
        // Always writes version 1, the only version the archive parser accepts.
        json.addProperty("v", 1);
        json.addProperty("mind", archive.sourceMindId().toString());
        json.addProperty("name", archive.sourceName());
        json.addProperty("exportedAt", archive.exportedAt());
        json.addProperty("personality", archive.personalityStamp());
        JsonArray facts = new JsonArray();
        archive.longTerm().forEach(facts::add);
        json.add("longTerm", facts);
        JsonArray turns = new JsonArray();
        for (MindMemoryArchive.Turn turn : archive.conversation()) {
            JsonObject t = new JsonObject();
            t.addProperty("speaker", turn.speaker());
            t.addProperty("message", turn.message());
            turns.add(t);
        }
        json.add("conversation", turns);
        return json;
    }

    static MindMemoryArchive archive(JsonObject json) {
        // The key check runs first, so "v" is known to be present before it is read.
        if (!json.keySet().equals(ARCHIVE_FIELDS) || json.getAsJsonPrimitive("v").getAsInt() != 1)
            throw new IllegalArgumentException("archive fields");
        ArrayList<String> facts = new ArrayList<>();
        // Each fact must be a JSON string. A number or boolean is refused, and an object or array
        // fails the getAsJsonPrimitive cast.
        for (JsonElement fact : json.getAsJsonArray("longTerm")) {
            var value = fact.getAsJsonPrimitive();
            if (!value.isString()) throw new IllegalArgumentException("longTerm");
            facts.add(value.getAsString());
        }
        ArrayList<MindMemoryArchive.Turn> turns = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("conversation")) {
            JsonObject turn = element.getAsJsonObject();
            // Each turn must carry exactly "speaker" and "message"; an extra key refuses the
            // archive.
            if (!turn.keySet().equals(Set.of("speaker", "message"))) throw new IllegalArgumentException("turn fields");
            turns.add(new MindMemoryArchive.Turn(string(turn, "speaker"), string(turn, "message")));
        }
        // UUID.fromString rejects a malformed mind id with its own IllegalArgumentException.
        return new MindMemoryArchive(UUID.fromString(string(json, "mind")), string(json, "name"),
                string(json, "exportedAt"), string(json, "personality"), facts, turns);
    }

    private static JsonObject object(byte[] bytes, Set<String> fields) {
        JsonObject json = JsonParser.parseString(MindHistoryWire.text(bytes)).getAsJsonObject();
        if (!json.keySet().equals(fields)) throw new IllegalArgumentException("fields");
        return json;
    }

    /**
     * The key must exist, because a missing key makes getAsJsonPrimitive return null and the next
     * line then throws NullPointerException. Callers therefore check the key set first.
     */
    static String string(JsonObject json, String key) {
        var value = json.getAsJsonPrimitive(key);
        if (!value.isString()) throw new IllegalArgumentException(key);
        return value.getAsString();
    }

    /**
     * Only a real JSON boolean passes; the string "true" or the number 1 is refused.
     */
    private static boolean bool(JsonObject json, String key) {
        var value = json.getAsJsonPrimitive(key);
        if (!value.isBoolean()) throw new IllegalArgumentException(key);
        return value.getAsBoolean();
    }
}
