/*
 * A validated summary of one batch: claims filed under facts, promises, open or uncertain, each
 * with its speaker and the batch rows it cites. parseResponse takes a chat-completions body and
 * reads the message content; parseContent checks that content against the batch: exactly the four
 * arrays, at most 8 claims of at most 512 UTF-8 bytes and 2048 bytes in all, distinct sources that
 * are rows of the batch, a speaker that matches the cited rows, and claims citing a fragment (a
 * slice of a longer utterance) only under uncertain. Anything else throws IllegalArgumentException.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The two parsers form one chain: parseResponse unwraps the provider envelope and passes the inner
 * object to parseContent. parseContent indexes the batch rows by sequence and builds one Claim per
 * array item, walking the categories in a fixed order. Every Gson access fault is rethrown as
 * IllegalArgumentException. That way execute needs one catch to report INVALID_RESPONSE.
 */
public record MindCompactionSummary(List<Claim> claims) {
    private static final List<String> CATEGORIES = List.of("facts", "promises", "open", "uncertain");
    private static final Set<String> ITEM_FIELDS = Set.of("text", "speaker", "sources");

    public MindCompactionSummary {
        // List.copyOf leaves the claims unmodifiable and throws NullPointerException on a null
        // list or null element.
        claims = List.copyOf(claims);
    }

    public record Claim(String category, String speaker, String text, List<Long> sources) {
        public Claim {
            sources = List.copyOf(sources);
        }
    }

    /** Reads choices[0].message.content of a provider body and parses it; a cut-off reply is refused. */
    public static MindCompactionSummary parseResponse(String providerBody, MindCompactionSource.Batch batch) {
        JsonObject body;
        try {
            body = JsonParser.parseString(providerBody).getAsJsonObject();
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("summary response", invalid);
        }
        // The choices array must exist and be non-empty before get(0) runs, so a body without
        // choices fails with its own message.
        if (!body.has("choices") || !body.get("choices").isJsonArray() || body.getAsJsonArray("choices").isEmpty())
            throw new IllegalArgumentException("summary response without choices");
        try {
            JsonObject choice = body.getAsJsonArray("choices").get(0).getAsJsonObject();
            JsonElement finish = choice.get("finish_reason");
            // finish_reason "length" means the reply stopped at the token limit, so the JSON may
            // be cut off; a missing or different reason passes.
            if (finish != null && finish.isJsonPrimitive() && "length".equals(finish.getAsString()))
                throw new IllegalArgumentException("summary response truncated");
            String content = choice.getAsJsonObject("message").get("content").getAsString();
            // Models may wrap the object in prose or a code fence; only the outermost object counts.
            int start = content.indexOf('{'), end = content.lastIndexOf('}');
            if (start < 0 || end < start) throw new IllegalArgumentException("summary content");
            return parseContent(content.substring(start, end + 1), batch);
        } catch (IllegalStateException | NullPointerException | UnsupportedOperationException | ClassCastException invalid) {
            throw new IllegalArgumentException("summary response", invalid);
        }
    }

    public static MindCompactionSummary parseContent(String json, MindCompactionSource.Batch batch) {
        JsonObject root;
        try {
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("summary content", invalid);
        }
        // Exactly four members, all of them named categories, so an extra or renamed key is
        // refused.
        if (root.size() != CATEGORIES.size() || !root.keySet().containsAll(CATEGORIES))
            throw new IllegalArgumentException("summary categories");
        Map<Long, MindCompactionSource.Fragment> rows = new HashMap<>();
        // The map is keyed by journal sequence, so a claim's sources are sequence numbers and not
        // positions in the batch.
        for (MindCompactionSource.Fragment fragment : batch.fragments()) rows.put(fragment.sequence(), fragment);
        List<Claim> claims = new ArrayList<>();
        int total = 0;
        for (String category : CATEGORIES) {
            JsonElement items = root.get(category);
            // A JSON null under a category reaches this check and fails it.
            if (!items.isJsonArray()) throw new IllegalArgumentException("summary category");
            for (JsonElement item : items.getAsJsonArray()) {
                Claim claim = claim(category, item, rows);
                total += claim.text().getBytes(StandardCharsets.UTF_8).length;
                claims.add(claim);
                // The check runs after each add, so a ninth claim fails at once. With 300-byte
                // claims the seventh fails, because 7 × 300 = 2100 is over 2048.
                if (claims.size() > 8 || total > 2048) throw new IllegalArgumentException("summary too long");
            }
        }
        return new MindCompactionSummary(claims);
    }

    private static Claim claim(String category, JsonElement item, Map<Long, MindCompactionSource.Fragment> rows) {
        try {
            JsonObject object = item.getAsJsonObject();
            // The key set must equal the three fields exactly, so a missing or extra field rejects
            // the item.
            if (!object.keySet().equals(ITEM_FIELDS)) throw new IllegalArgumentException("summary item fields");
            // The text is stripped before the size check, so whitespace-only text counts as empty.
            String text = object.get("text").getAsString().strip();
            String speaker = object.get("speaker").getAsString();
            if (text.isEmpty() || text.getBytes(StandardCharsets.UTF_8).length > 512)
                throw new IllegalArgumentException("summary item text");
            JsonArray cited = object.getAsJsonArray("sources");
            if (cited.isEmpty()) throw new IllegalArgumentException("summary item without sources");
            LinkedHashSet<Long> sources = new LinkedHashSet<>();
            Set<String> speakers = new LinkedHashSet<>();
            boolean fragment = false;
            for (JsonElement value : cited) {
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
                    throw new IllegalArgumentException("summary source");
                // longValueExact accepts 3.0 as 3 but throws ArithmeticException on 3.5 or on a
                // value outside the long range.
                long sequence = value.getAsBigDecimal().longValueExact();
                MindCompactionSource.Fragment row = rows.get(sequence);
                // The citation must be a row of this batch, and a repeat fails because add returns
                // false.
                if (row == null || !sources.add(sequence)) throw new IllegalArgumentException("summary source");
                speakers.add(row.speaker());
                // A row that starts after byte 0 or ends before the utterance's last byte is a
                // slice.
                fragment |= row.utf8Start() > 0 || row.utf8End() < row.originalUtf8Bytes();
            }
            // Rows that are all PLAYER expect "PLAYER". Rows citing both PLAYER and HIVE expect
            // "MIXED".
            String expected = speakers.size() == 1 ? speakers.iterator().next() : "MIXED";
            if (!expected.equals(speaker)) throw new IllegalArgumentException("summary speaker");
            if (fragment && !category.equals("uncertain")) throw new IllegalArgumentException("fragment claim not uncertain");
            // Sources keep the order the model cited them in.
            return new Claim(category, speaker, text, List.copyOf(sources));
        } catch (IllegalStateException | NullPointerException | UnsupportedOperationException
                 | ClassCastException | ArithmeticException invalid) {
            throw new IllegalArgumentException("summary item", invalid);
        }
    }
}
