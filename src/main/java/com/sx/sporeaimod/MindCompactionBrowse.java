/*
 * Builds and parses the small JSON requests that browse compacted memory claims one at a time, and
 * renders one page of a filtered claim list. request serialises a page plus an optional category
 * and an optional normalised query. selection parses such text back strictly, rejecting
 * duplicates, unknown fields, wrong types and trailing content. page filters Candidate claims by
 * category and case-folded query, then returns the claim at the clamped index together with the
 * match count. normalizeQuery is shared by both sides, so a query that serialises also parses.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class MindCompactionBrowse {
    private MindCompactionBrowse() {}
    /**
     * "all" means no filter and is left out of serialised requests.
     */
    private static final java.util.List<String> CATEGORIES =
            java.util.List.of("all", "facts", "promises", "open", "uncertain");
    private static void category(String value) {
        if (!CATEGORIES.contains(value))
            throw new IllegalArgumentException("browse category");
    }
    public static String request(int page) {
        return request(page, "all");
    }

    public static String request(int page, String category) {
        return request(page, category, "");
    }
    /**
     * The query is normalised first, so a null or bad query throws before the page is checked.
     * Default values are omitted, so request(0) yields {"page":0}.
     */
    public static String request(int page, String category, String query) {
        query = normalizeQuery(query);
        check(page);
        category(category);
        JsonObject value = new JsonObject();
        value.addProperty("page", page);
        if (!category.equals("all")) value.addProperty("category", category);
        if (!query.isEmpty()) value.addProperty("query", query);
        return value.toString();
    }
    private static void check(int page) {
        // Pages run from 0 to 255.
        if (page < 0 || page >= 256) {
            throw new IllegalArgumentException("browse page");
        }
    }
    public static int requestPage(String json) {
        return selection(json).page();
    }

    public static String requestCategory(String json) {
        return selection(json).category();
    }

    /**
     * Length is checked before and after NFKC plus strip, since NFKC can expand one code point
     * into several. Control characters and lone surrogate code points are rejected, and the result
     * must fit in 256 UTF-8 bytes.
     */
    public static String normalizeQuery(String raw) {
        if (raw == null || raw.codePointCount(0, raw.length()) > 64) {
            throw new IllegalArgumentException("search query length");
        }
        if (raw.codePoints().anyMatch(c ->
                Character.isISOControl(c) || (c >= 0xD800 && c <= 0xDFFF))) {
            throw new IllegalArgumentException("search query characters");
        }
        String normalized = java.text.Normalizer.normalize(
                raw, java.text.Normalizer.Form.NFKC).strip();
        if (normalized.codePointCount(0, normalized.length()) > 64
                || normalized.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 256) {
            throw new IllegalArgumentException("search query length");
        }
        return normalized;
    }

    /**
     * Applied to both the needle and each claim text, so matching ignores case and compatibility
     * forms.
     */
    private static String folded(String text) {
        return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFKC)
                .toLowerCase(java.util.Locale.ROOT);
    }

    public static String requestQuery(String json) {
        return selection(json).query();
    }

    private record Selection(int page, String category, String query) {}

    /**
     * The 1024-byte cap applies before parsing. An empty string stands for page 0, category all,
     * no query.
     */
    private static Selection selection(String json) {
        if (json == null || json.getBytes(
                java.nio.charset.StandardCharsets.UTF_8).length > 1024) {
            throw new IllegalArgumentException("browse request size");
        }
        if (json.isEmpty()) return new Selection(0, "all", "");
        try (var in = new com.google.gson.stream.JsonReader(
                new java.io.StringReader(json))) {
            in.setLenient(false);
            in.beginObject();
            // The -1 sentinel flags both a duplicate page and a missing page; the check after the
            // loop rejects a missing one, since -1 is below 0.
            int page = -1;
            String requestedCategory = "all";
            boolean hasCategory = false;
            boolean hasQuery = false;
            String requestedQuery = "";
            while (in.hasNext()) {
                String name = in.nextName();
                if (name.equals("page")) {
                    if (page != -1
                            || in.peek() != com.google.gson.stream.JsonToken.NUMBER) {
                        throw new IllegalArgumentException("browse page type");
                    }
                    String number = in.nextString();
                    // The raw number text must be plain decimal with no sign, fraction, exponent
                    // or leading zero. For example, "01", "2.0" and "1e2" fail, and check then
                    // limits the value to 255.
                    if (!number.matches("0|[1-9][0-9]{0,2}")) {
                        throw new IllegalArgumentException("browse page type");
                    }
                    page = Integer.parseInt(number);
                    check(page);
                } else if (name.equals("category")) {
                    if (hasCategory
                            || in.peek() != com.google.gson.stream.JsonToken.STRING) {
                        throw new IllegalArgumentException("browse category type");
                    }
                    requestedCategory = in.nextString();
                    category(requestedCategory);
                    hasCategory = true;
                } else if (name.equals("query")) {
                    if (hasQuery
                            || in.peek() != com.google.gson.stream.JsonToken.STRING) {
                        throw new IllegalArgumentException("search query type");
                    }
                    requestedQuery = normalizeQuery(in.nextString());
                    hasQuery = true;
                } else {
                    throw new IllegalArgumentException("extra browse field");
                }
            }
            check(page);
            in.endObject();
            if (in.peek() != com.google.gson.stream.JsonToken.END_DOCUMENT) {
                throw new IllegalArgumentException("trailing browse content");
            }
            // Without a query, the largest valid request, {"page":255,"category":"uncertain"}, is
            // 35 bytes, so anything over 64 must be padding.
            if (!hasQuery && json.getBytes(
                    java.nio.charset.StandardCharsets.UTF_8).length > 64) {
                throw new IllegalArgumentException("browse request size");
            }
            return new Selection(page, requestedCategory, requestedQuery);
        } catch (java.io.IOException | IllegalStateException invalid) {
            throw new IllegalArgumentException("invalid browse request", invalid);
        }
    }

    public static JsonObject page(java.util.List<MindCompactionRecall.Candidate> claims,
            int requestedPage, boolean acceptedShowable) {
        return page(claims, requestedPage, acceptedShowable, "all");
    }

    public static JsonObject page(java.util.List<MindCompactionRecall.Candidate> claims,
            int requestedPage, boolean acceptedShowable, String requestedCategory) {
        return page(claims, requestedPage, acceptedShowable, requestedCategory, "");
    }

    public static JsonObject page(java.util.List<MindCompactionRecall.Candidate> claims,
            int requestedPage, boolean acceptedShowable, String requestedCategory,
            String requestedQuery) {
        String needle = folded(normalizeQuery(requestedQuery));
        check(requestedPage);
        category(requestedCategory);
        // At most 256 cached claims are accepted.
        if (claims == null || claims.size() > 256) {
            throw new IllegalArgumentException("browse cache size");
        }
        // When nothing is showable the list is emptied, so the response carries index 0, total 0
        // and no claim fields.
        if (acceptedShowable) {
            claims = claims.stream()
                    .filter(item -> requestedCategory.equals("all")
                            || item.claim().category().equals(requestedCategory))
                    .filter(item -> needle.isEmpty()
                            || folded(item.claim().text()).contains(needle))
                    .toList();
        } else {
            claims = java.util.List.of();
        }
        JsonObject value = new JsonObject();
        int total = acceptedShowable ? claims.size() : 0;
        // An out-of-range page is clamped to the last match; for example, 3 matches and page 10
        // give index 2.
        int index = total == 0 ? 0 : Math.min(requestedPage, total - 1);
        value.addProperty("index", index);
        value.addProperty("total", total);
        if (total > 0) {
            MindCompactionRecall.Candidate candidate = claims.get(index);
            MindCompactionSummary.Claim claim = candidate.claim();
            value.addProperty("text", claim.text());
            value.addProperty("category", claim.category());
            value.addProperty("speaker", claim.speaker());
            value.addProperty("level", candidate.level());
            value.addProperty("sourceHint", candidate.sourceHint());
            JsonArray sources = new JsonArray();
            claim.sources().forEach(sources::add);
            value.add("sources", sources);
        }
        // The whole serialised page, including its sources, must stay within 4096 bytes.
        if (value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length
                > 4096) {
            throw new IllegalArgumentException("browse response size");
        }
        return value;
    }
}
