/*
 * One player's text memory of one mind as it can leave the game and come back: the mind it was
 * taken from, its name and export time, a stamp of the personality it was spoken under, the
 * long-term facts and the recent conversation, oldest turn first. contentStamp hashes what the
 * memory says (mind, personality stamp, facts and turns, not name or time), so two snapshots of
 * unchanged memory share it.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record MindMemoryArchive(UUID sourceMindId, String sourceName, String exportedAt, String personalityStamp,
                                List<String> longTerm, List<Turn> conversation) {
    /** speaker is PLAYER for the player's turns; any other value is the mind's. */
    public record Turn(String speaker, String message) {
        public Turn {
            speaker = speaker == null ? "" : speaker;
            message = message == null ? "" : message;
        }
    }

    public MindMemoryArchive {
        Objects.requireNonNull(sourceMindId);
        sourceName = sourceName == null ? "" : sourceName;
        exportedAt = exportedAt == null ? "" : exportedAt;
        personalityStamp = personalityStamp == null ? "" : personalityStamp;
        longTerm = List.copyOf(longTerm);
        conversation = List.copyOf(conversation);
    }

    public String contentStamp() {
        JsonObject json = new JsonObject();
        json.addProperty("mind", sourceMindId.toString());
        json.addProperty("personality", personalityStamp);
        JsonArray facts = new JsonArray();
        longTerm.forEach(facts::add);
        json.add("longTerm", facts);
        JsonArray turns = new JsonArray();
        for (Turn turn : conversation) {
            JsonObject t = new JsonObject();
            t.addProperty("speaker", turn.speaker());
            t.addProperty("message", turn.message());
            turns.add(t);
        }
        json.add("conversation", turns);
        return hash(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Lower-case hex SHA-256. */
    public static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
