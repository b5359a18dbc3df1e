/*
 * Plans, checks and parses merges of adjacent compaction summaries into one summary one level
 * higher. plan checks that 2 to 8 children form an unbroken chain under one key and boundary,
 * removes duplicate claims into numbered rows, and builds both the JSON payload and a batch whose
 * hash covers that identity. select grows a run of children from the progress cursor while it fits
 * a byte budget; local builds the result without a model when the rows are small, and request
 * wraps the payload for a model call. Local or model output goes through validate, which rejects
 * claims filed under a stronger category than the rows they cite.
 */
package com.sx.sporeaimod;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sx.sporeaimod.ai.AIRequestOptions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Pure, bounded summary-of-summary planning and parsing. */
public final class MindSummaryMergeRules {

    /**
     * plan accepts result levels 2 through this value, so children are at levels 1 through 7.
     */
    public static final int MAX_LEVEL = 8;

    /**
     * Allowed claim categories, also the order in which local emits them.
     */
    private static final List<String> CATEGORIES = List.of("facts", "promises", "open", "uncertain");

    private MindSummaryMergeRules() {
    }

    /** One summary to be merged, with its level, cursor range and claims. */
    public record Source(String id, int level, MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary,
                         MindCompactionSource.Cursor from, MindCompactionSource.Cursor to,
                         List<MindCompactionSummary.Claim> claims) {
        public Source {
            // Claims are stored as an immutable copy; List.copyOf throws on a null list or
            // element.
            claims = List.copyOf(claims);
        }
    }

    /** Source id and claim index a deduplicated row came from. */
    public record Origin(String child, int claim) {
    }

    /** One deduplicated claim row with all of its origins. */
    public record Input(String category, String speaker, String text, List<Origin> origins) {
        public Input {
            origins = List.copyOf(origins);
        }
    }

    /**
     * user is the JSON rows payload sent as input; batch carries the key, range, row fragments and
     * identity hash.
     */
    public record Plan(int level, List<Source> children, List<Input> inputs,
                       MindCompactionSource.Batch batch, String user) {
        public Plan {
            children = List.copyOf(children);
            inputs = List.copyOf(inputs);
        }

        @Override
        public String toString() {
            // Leaves out children, inputs and user so claim text never shows up when a plan is
            // printed.
            return "SummaryMergePlan[level=" + level + ", redacted]";
        }
    }

    /**
     * Returns the lowercase hex SHA-256, always 64 characters; every Java platform must provide
     * SHA-256, so the catch is only a guard.
     */
    static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Orders cursors by sequence, then by UTF-8 offset within the same sequence.
     */
    public static int compare(MindCompactionSource.Cursor left, MindCompactionSource.Cursor right) {
        int order = Long.compare(left.sequence(), right.sequence());
        return order == 0 ? Integer.compare(left.utf8Offset(), right.utf8Offset()) : order;
    }

    public static Plan plan(List<Source> children, int level) {
        // Rejects levels outside 2..8 and runs of fewer than 2 or more than 8 children.
        if (level < 2 || level > MAX_LEVEL || children.size() < 2 || children.size() > 8) {
            throw new IllegalArgumentException("merge bounds");
        }
        Source first = children.get(0);
        MindCompactionSource.Cursor cursor = first.from();
        LinkedHashMap<List<String>, List<Origin>> deduplicated = new LinkedHashMap<>();
        HashSet<String> identities = new HashSet<>();
        // Only the first boundary is checked for READY; every other child must have an equal
        // boundary.
        if (first.boundary().status() != MindCompactionBoundaryRules.Status.READY) {
            throw new IllegalArgumentException("unverified merge boundary");
        }
        for (Source child : children) {
            // Each child needs a unique 64-character lowercase hex id, level exactly one below the
            // target, the same key and boundary, a non-empty range that starts where the previous
            // child ended, a start after the boundary fence, and at most 8 claims. Example: A
            // covering c0 to c1 then B covering c1 to c2 passes; B starting anywhere but c1 fails.
            if (!child.id().matches("[0-9a-f]{64}") || !identities.add(child.id())
                    || child.level() != level - 1 || !child.key().equals(first.key())
                    || !child.boundary().equals(first.boundary()) || !child.from().equals(cursor)
                    || compare(child.to(), child.from()) <= 0
                    || child.from().sequence() <= child.boundary().afterSequence()
                    || child.claims().size() > 8) {
                throw new IllegalArgumentException("merge child identity or continuity");
            }
            // Running byte total for this child's claims, reset for each child.
            int bytes = 0;
            for (int index = 0; index < child.claims().size(); index++) {
                MindCompactionSummary.Claim claim = child.claims().get(index);
                int claimBytes = claim.text().getBytes(StandardCharsets.UTF_8).length;
                bytes += claimBytes;
                // Each claim must have a known category and speaker and non-blank text of at most
                // 512 bytes, with at most 2048 bytes per child.
                if (!CATEGORIES.contains(claim.category()) || !Set.of("PLAYER", "HIVE", "MIXED").contains(claim.speaker())
                        || claim.text().isBlank() || claimBytes > 512 || bytes > 2048) {
                    throw new IllegalArgumentException("merge input claim");
                }
                // Rows are deduplicated on exact category, speaker and text, in order of first
                // appearance. Example: A's claim 0 and B's claim 2 with identical fields become
                // one row with origins (A,0) and (B,2); the same text under another category stays
                // a separate row.
                deduplicated.computeIfAbsent(List.of(claim.category(), claim.speaker(), claim.text()),
                        ignored -> new ArrayList<>()).add(new Origin(child.id(), index));
            }
            // After the loop the cursor is the last child's end.
            cursor = child.to();
        }
        List<Input> inputs = new ArrayList<>();
        List<MindCompactionSource.Fragment> fragments = new ArrayList<>();
        JsonArray rows = new JsonArray();
        // Row numbers start at 1; validate maps a cited source back to the row by subtracting one.
        long sequence = 0L;
        for (Map.Entry<List<String>, List<Origin>> entry : deduplicated.entrySet()) {
            List<String> key = entry.getKey();
            inputs.add(new Input(key.get(0), key.get(1), key.get(2), entry.getValue()));
            sequence++;
            int bytes = key.get(2).getBytes(StandardCharsets.UTF_8).length;
            // Each row also becomes a fragment that carries its speaker, text and UTF-8 byte
            // length.
            fragments.add(new MindCompactionSource.Fragment(new UUID(0L, 0L), sequence, -1L, -1L,
                    key.get(1), false, 0, bytes, bytes, key.get(2)));
            JsonObject row = new JsonObject();
            row.addProperty("seq", sequence);
            row.addProperty("category", key.get(0));
            row.addProperty("speaker", key.get(1));
            row.addProperty("text", key.get(2));
            rows.add(row);
        }
        JsonObject object = new JsonObject();
        object.add("rows", rows);
        // HTML escaping is off, so characters such as < and & stay literal in the payload.
        String user = new GsonBuilder().disableHtmlEscaping().create().toJson(object);
        // The identity covers mind, player, epoch, fence, level, range, child ids and rows, so any
        // change to these gives a different batch hash.
        JsonObject identity = new JsonObject();
        identity.addProperty("mind", first.key().mind().toString());
        identity.addProperty("player", first.key().player().toString());
        identity.addProperty("epoch", first.boundary().epoch().toString());
        identity.addProperty("fence", first.boundary().afterSequence());
        identity.addProperty("level", level);
        identity.addProperty("from", first.from().sequence() + ":" + first.from().utf8Offset());
        identity.addProperty("to", cursor.sequence() + ":" + cursor.utf8Offset());
        JsonArray childArray = new JsonArray();
        children.forEach(child -> childArray.add(child.id()));
        identity.add("children", childArray);
        identity.add("rows", rows);
        String batchHash = hash(identity.toString().getBytes(StandardCharsets.UTF_8));
        // The batch spans from the first child's start to the last child's end.
        MindCompactionSource.Batch batch = new MindCompactionSource.Batch(first.key(), first.boundary(), first.from(),
                cursor, fragments, "", batchHash);
        return new Plan(level, children, inputs, batch, user);
    }

    /**
     * Picks the longest run of parents starting at the progress cursor that still fits the byte
     * budget (or can be merged locally), leaving at least {@code suffix} parents unmerged.
     */
    public static Optional<Plan> select(List<Source> parents, int level, int suffix, int maxChildren,
                                        int maxInputBytes, MindCompactionSource.Cursor progress) {
        // Limits: suffix not negative, 2 to 8 children, input budget 1024 to 8192 bytes.
        if (suffix < 0 || maxChildren < 2 || maxChildren > 8
                || maxInputBytes < 1024
                || maxInputBytes > 8192) {
            throw new IllegalArgumentException("merge selection limits");
        }
        int start = 0;
        // Skips parents that start before the progress cursor, since those are already merged.
        while (start < parents.size() && compare(parents.get(start).from(), progress) < 0) {
            start++;
        }
        // Room for a full maxChildren run is required even though a shorter run may be chosen.
        // Example: 10 parents, start 2 and suffix 3 leave 5, enough for maxChildren 4 but not 6.
        if (parents.size() - suffix - start < maxChildren) {
            return Optional.empty();
        }
        // The first unmerged parent must start exactly at progress; a skipped range throws.
        if (!parents.get(start).from().equals(progress)) {
            throw new IllegalArgumentException("merge progress gap");
        }
        Plan chosen = null;
        // Grows the run from 2 children and stops at the first size that is over budget and too
        // large for local merging, keeping the largest run before it; if size 2 already fails, the
        // result is empty. Invalid children make plan throw, and that propagates.
        for (int size = 2; size <= maxChildren; size++) {
            Plan candidate = plan(parents.subList(start, start + size), level);
            if (candidate.user().getBytes(StandardCharsets.UTF_8).length > maxInputBytes
                    && local(candidate).isEmpty()) {
                break;
            }
            chosen = candidate;
        }
        return Optional.ofNullable(chosen);
    }

    /** Builds the merged summary without a model, one claim per input row, if the rows fit the local limits. */
    public static Optional<MindCompactionSummary> local(Plan plan) {
        // Local merging is limited to 8 rows and 2048 text bytes in total.
        if (plan.inputs().size() > 8 || plan.inputs().stream().mapToInt(row ->
                row.text().getBytes(StandardCharsets.UTF_8).length).sum()
                > 2048) {
            return Optional.empty();
        }
        JsonObject object = new JsonObject();
        // Each row becomes one claim in its own category that cites only its own 1-based row
        // number; the result then goes through the same parse and validation as model output.
        for (String category : CATEGORIES) {
            JsonArray claims = new JsonArray();
            for (int index = 0; index < plan.inputs().size(); index++) {
                Input input = plan.inputs().get(index);
                if (category.equals(input.category())) {
                    JsonObject claim = new JsonObject();
                    claim.addProperty("text", input.text());
                    claim.addProperty("speaker", input.speaker());
                    JsonArray sources = new JsonArray();
                    sources.add(index + 1);
                    claim.add("sources", sources);
                    claims.add(claim);
                }
            }
            object.add(category, claims);
        }
        return Optional.of(parseContent(object.toString(), plan));
    }

    public static MindCompactionModelRules.Request request(Plan plan, String language, AIRequestOptions resolved,
                                                           int maxBytes) {
        // The base request is built only to reuse its system prompt and options; the payload must
        // also fit within min(8192, maxBytes).
        MindCompactionModelRules.Request source = MindCompactionModelRules.build(plan.batch(), language, resolved, false);
        if (plan.user().getBytes(StandardCharsets.UTF_8).length > Math.min(
                8192, maxBytes)) {
            throw new IllegalArgumentException("merge input budget");
        }
        String system = source.system() + " These rows are prior summary claims, with category. Merge them concisely; "
                + "preserve negation and conditional wording. Any uncertain citation stays uncertain. Open items stay "
                + "open or uncertain; promises stay promises or uncertain. Mixed open/promise citations stay uncertain. "
                + "A MIXED speaker row already contains both voices. Retain source attribution. Do not return all-empty "
                + "arrays for nonempty rows.";
        MindCompactionModelRules.EncodedInput encoded = MindCompactionModelRules.compactInput(system, plan.user());
        // Worst-case size: system and user bytes, plus the maximum output tokens, plus a fixed
        // 512.
        long worst = encoded.system().getBytes(StandardCharsets.UTF_8).length
                + encoded.user().getBytes(StandardCharsets.UTF_8).length
                + source.options().maxOutputTokens() + 512L;
        // The request keeps the batch hash and switches the purpose to SUMMARY_MERGE.
        return new MindCompactionModelRules.Request(encoded.system(), encoded.user(),
                source.options().withPurpose(AIRequestOptions.Purpose.SUMMARY_MERGE), worst, plan.batch().sha256());
    }

    public static MindCompactionSummary parseContent(String content, Plan plan) {
        return validate(MindCompactionSummary.parseContent(content, plan.batch()), plan);
    }

    public static MindCompactionSummary parseResponse(String response, Plan plan) {
        return validate(MindCompactionSummary.parseResponse(response, plan.batch()), plan);
    }

    /**
     * For each claim, collects the non-facts categories of the rows it cites. Mixed categories, or
     * any uncertain row, force the claim to be uncertain; a single category allows that category
     * or uncertain; citing only facts or nothing allows facts or uncertain. Example: citing a
     * promises row and an open row requires uncertain. A citation of 0 or past the last row makes
     * the lookup throw.
     */
    private static MindCompactionSummary validate(MindCompactionSummary summary, Plan plan) {
        // A summary with no claims is rejected whenever there were rows to merge.
        if (!plan.inputs().isEmpty() && summary.claims().isEmpty()) {
            throw new IllegalArgumentException("empty merge loses claims");
        }
        for (MindCompactionSummary.Claim claim : summary.claims()) {
            HashSet<String> sources = new HashSet<>();
            for (long reference : claim.sources()) {
                String category = plan.inputs().get(Math.toIntExact(reference - 1L)).category();
                if (!category.equals("facts")) {
                    sources.add(category);
                }
            }
            if (sources.size() > 1 || sources.contains("uncertain")) {
                if (!claim.category().equals("uncertain")) {
                    throw new IllegalArgumentException("merge uncertainty promotion");
                }
            } else if (!sources.isEmpty() && !claim.category().equals("uncertain") && !sources.contains(claim.category())) {
                throw new IllegalArgumentException("merge category promotion");
            } else if (sources.isEmpty() && !Set.of("facts", "uncertain").contains(claim.category())) {
                throw new IllegalArgumentException("merge invented commitment");
            }
        }
        return summary;
    }

    /** Merge when raw summaries are not ready, or at least three arrived since the last merge. */
    public static boolean preferMerge(boolean rawReady, int rawCount, int lastMergeRawCount) {
        // Example: rawReady true, rawCount 7, lastMergeRawCount 4 gives a difference of 3, so
        // true; with 6 it would be false.
        return !rawReady || rawCount - lastMergeRawCount >= 3;
    }
}
