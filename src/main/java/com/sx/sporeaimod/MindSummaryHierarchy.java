/*
 * The merged summary tree of one key and epoch, stored beside the level-1 summaries in the same
 * epoch folder: merge-L<level>-NNNNNNNNNNNNNNNNNNNN.json per parent, plus merge-backoff.json for a
 * plan whose model merge failed. Parents of one level form a chain over consecutive children of
 * the level below, starting at its first summary. An Index loads the whole tree (or only the raw
 * summaries), plans the next merge, offers the merged claims for recall, pages claims for the
 * history browser and resolves a claim back to the journal sequences it rests on.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/**
 * Two members lock on this instance: backoff, and the publication that prepare returns. Within one
 * instance, a publication's reload, continuity check and write therefore never overlap another
 * publication or a backoff write.
 */
public final class MindSummaryHierarchy {
    /** First wait after a failed model merge; it doubles per failure up to a day. */
    private static final long BACKOFF = 5L * 60 * 1000, MAX_BACKOFF = 24L * 60 * 60 * 1000;
    /** Merged claims offered to recall, at most; the browse cache holds 256 in all. */
    private static final int MAX_CANDIDATES = 128;
    /**
     * Absolute, normalized base folder; scope derives each key's and epoch's folder from it.
     */
    private final Path root;
    /**
     * The level-1 store shares the same root, so raw summaries and merge files land in the same
     * epoch folder.
     */
    private final MindCompactionSummaryStore raw;

    public MindSummaryHierarchy(Path root) {
        this.root = Objects.requireNonNull(root).toAbsolutePath().normalize();
        this.raw = new MindCompactionSummaryStore(this.root);
    }

    /** One claim of a stored summary of any level. */
    public record HistoryRow(String id, int claimIndex, int level, MindCompactionSummaryStore.Metadata metadata,
                             MindCompactionSummary.Claim claim) {
    }

    public record HistoryPage(List<HistoryRow> rows, boolean done) {
        /**
         * List.copyOf makes the page's rows unmodifiable and independent of the caller's list; it
         * rejects null elements.
         */
        public HistoryPage { rows = List.copyOf(rows); }
    }

    public record SourcePage(List<Long> sequences, boolean done) {
        public SourcePage { sequences = List.copyOf(sequences); }
    }

    /** A summary in the tree; rows (merged levels only) map claim sources to child claims. */
    private record Node(String id, int level, MindCompactionSource.Cursor from, MindCompactionSource.Cursor to,
                        List<MindCompactionSummary.Claim> claims, MindCompactionSummaryStore.Metadata metadata,
                        List<String> children, List<List<MindSummaryMergeRules.Origin>> rows, boolean local, int rawCount) {
    }

    /**
     * The index is zero-padded to twenty digits, so names sort in index order; level 2, index 3
     * gives merge-L2-00000000000000000003.json.
     */
    private static String name(int level, int index) {
        return String.format(Locale.ROOT, "merge-L%d-%020d.json", level, index);
    }

    /**
     * Both a cancellation request and the thread's interrupt flag stop the work. isInterrupted
     * leaves the flag set for the caller.
     */
    private static void check(BooleanSupplier cancelled) throws InterruptedIOException {
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("summary hierarchy cancelled");
    }

    /**
     * Never cancelled from outside; prepare's publication reloads through this overload.
     */
    public Index load(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary) throws IOException {
        return load(key, boundary, () -> false);
    }

    public Index load(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary, BooleanSupplier cancelled)
            throws IOException {
        return read(key, boundary, cancelled, true);
    }

    /** Only the level-1 summaries, for when the merged levels do not load. */
    public Index loadRaw(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary, BooleanSupplier cancelled)
            throws IOException {
        return read(key, boundary, cancelled, false);
    }

    /**
     * Builds the tree bottom-up. Each level's parents must use up children of the level below in
     * order from its first, so parents cover a prefix and any leftover children wait for a later
     * merge.
     */
    private Index read(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary, BooleanSupplier cancelled,
                       boolean merged) throws IOException {
        Path folder = MindCompactionSummaryStore.scope(root, key, boundary);
        List<List<Node>> levels = new ArrayList<>();
        List<Node> first = new ArrayList<>();
        for (MindCompactionSummaryStore.Stored stored : raw.all(key, boundary, cancelled)) {
            first.add(new Node(stored.id(), 1, stored.from(), stored.to(), stored.summary().claims(), stored.metadata(),
                    List.of(), List.of(), false, 0));
        }
        levels.add(first);
        HashSet<String> ids = new HashSet<>();
        // Level-1 ids seed the set, and later levels add to it, so no id may repeat anywhere in
        // the tree.
        for (Node node : first) if (!ids.add(node.id())) throw new IOException("duplicate summary id");
        for (int level = 2; merged && level <= MindSummaryMergeRules.MAX_LEVEL; level++) {
            int count = MindCompactionSummaryStore.count(folder, String.format(Locale.ROOT, "merge-L%d-", level));
            // Reading stops at the first level with no files, and no higher level is read after
            // that gap. The files of a level are read by index 0..count-1.
            if (count == 0) break;
            List<Node> below = levels.get(level - 2);
            List<Node> nodes = new ArrayList<>();
            // Position in the level below where the next parent's children must begin.
            int child = 0;
            for (int index = 0; index < count; index++) {
                check(cancelled);
                Node node = parent(folder.resolve(name(level, index)), key, boundary, level);
                // The children must be the next run of the level below, and the parent must span exactly them.
                if (node.children().size() < 2 || child + node.children().size() > below.size()
                        || !node.from().equals(below.get(child).from())
                        || !node.to().equals(below.get(child + node.children().size() - 1).to()) || !ids.add(node.id()))
                    throw new IOException("merge parent continuity");
                // Holds only this parent's own children, so an origin cannot point outside them.
                Map<String, Node> byId = new HashMap<>();
                for (int i = 0; i < node.children().size(); i++) {
                    Node expected = below.get(child + i);
                    if (!expected.id().equals(node.children().get(i))) throw new IOException("merge parent children");
                    byId.put(expected.id(), expected);
                }
                // Every origin must name one of the children and a claim index inside that child's
                // claim list.
                for (List<MindSummaryMergeRules.Origin> origins : node.rows()) {
                    for (MindSummaryMergeRules.Origin origin : origins) {
                        Node source = byId.get(origin.child());
                        if (source == null || origin.claim() < 0 || origin.claim() >= source.claims().size())
                            throw new IOException("merge parent origin");
                    }
                }
                // A merged claim's sources are row numbers into this parent's rows; resolve reads
                // row n as rows.get(n - 1).
                for (MindCompactionSummary.Claim claim : node.claims()) {
                    for (long row : claim.sources()) if (row > node.rows().size()) throw new IOException("merge parent source");
                }
                // The next parent starts right after this one's children.
                child += node.children().size();
                nodes.add(node);
            }
            levels.add(nodes);
        }
        check(cancelled);
        // Only a merged load reads the backoff file; an index from loadRaw has none and never
        // skips a plan.
        return new Index(key, boundary, levels, merged ? readBackoff(folder) : null);
    }

    private static Node parent(Path file, MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary, int level)
            throws IOException {
        // Wrong JSON types and missing fields raise RuntimeExceptions. The catch below wraps them,
        // so one malformed parent fails the whole load as an IOException.
        JsonObject object = MindCompactionSummaryStore.readJson(file);
        try {
            MindCompactionSummaryStore.checkScope(object, key, boundary);
            String id = object.get("id").getAsString();
            // The id must be 64 lowercase hex characters, the form prepare writes from the batch
            // hash. The stored level must match the level in the file name.
            if (!id.matches("[0-9a-f]{64}") || object.get("level").getAsInt() != level)
                throw new IllegalArgumentException("merge parent id");
            List<String> children = new ArrayList<>();
            for (JsonElement value : object.getAsJsonArray("children")) children.add(value.getAsString());
            List<List<MindSummaryMergeRules.Origin>> rows = new ArrayList<>();
            for (JsonElement row : object.getAsJsonArray("rows")) {
                List<MindSummaryMergeRules.Origin> origins = new ArrayList<>();
                for (JsonElement origin : row.getAsJsonArray()) {
                    JsonArray pair = origin.getAsJsonArray();
                    origins.add(new MindSummaryMergeRules.Origin(pair.get(0).getAsString(), pair.get(1).getAsInt()));
                }
                // A row with no origins is rejected, so each row resolves to at least one child
                // claim.
                if (origins.isEmpty()) throw new IllegalArgumentException("merge row");
                rows.add(List.copyOf(origins));
            }
            return new Node(id, level, MindCompactionSummaryStore.cursor(object.get("from").getAsString()),
                    MindCompactionSummaryStore.cursor(object.get("to").getAsString()),
                    MindCompactionSummaryStore.claims(object.getAsJsonArray("claims")),
                    MindCompactionSummaryStore.metadata(object), List.copyOf(children), List.copyOf(rows),
                    object.get("local").getAsBoolean(), object.get("rawCount").getAsInt());
        } catch (RuntimeException invalid) {
            throw new IOException("invalid merge parent", invalid);
        }
    }

    /** The failed plan's batch hash, failures and retry time, or null. */
    private record Backoff(String batch, int failures, long until) {
    }

    private static Backoff readBackoff(Path folder) throws IOException {
        Path file = folder.resolve("merge-backoff.json");
        // NOFOLLOW_LINKS means a symbolic link counts as present without its target being
        // followed. An absent file means no backoff.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return null;
        JsonObject object = MindCompactionSummaryStore.readJson(file);
        try {
            return new Backoff(object.get("batch").getAsString(), object.get("failures").getAsInt(), object.get("until").getAsLong());
        } catch (RuntimeException invalid) {
            throw new IOException("invalid merge backoff", invalid);
        }
    }

    /** Records a failed model merge of the plan; repeated failures of the same plan wait longer. */
    public synchronized void backoff(MindSummaryMergeRules.Plan plan, long now) throws IOException {
        Path folder = MindCompactionSummaryStore.scope(root, plan.batch().key(), plan.batch().boundary());
        Backoff previous = readBackoff(folder);
        // Failures count up only while the same batch keeps failing; a failure of another plan
        // restarts at 1 and replaces the old record.
        int failures = previous != null && previous.batch().equals(plan.batch().sha256()) ? previous.failures() + 1 : 1;
        // 5 minutes doubled per earlier failure: 1 failure waits 5 min, 3 wait 20, 9 wait 1280.
        // From 10 on, the 24-hour cap applies. Capping the shift at 20 keeps the long from
        // overflowing.
        long wait = Math.min(MAX_BACKOFF, BACKOFF << Math.min(failures - 1, 20));
        JsonObject object = new JsonObject();
        object.addProperty("v", 1);
        object.addProperty("batch", plan.batch().sha256());
        object.addProperty("failures", failures);
        object.addProperty("until", now + wait);
        replace(folder, "merge-backoff.json", object);
    }

    private static void replace(Path folder, String name, JsonObject object) throws IOException {
        // The old file is removed first, so the write below creates it anew.
        Files.deleteIfExists(folder.resolve(name));
        MindCompactionSummaryStore.writeJson(folder, name, object);
    }

    /** A parent ready to be stored; publish writes it only if fresh and the plan is still the next merge. */
    public MindCompactionExecution.Publication prepare(MindSummaryMergeRules.Plan plan, MindCompactionSummary summary,
                                                       MindCompactionSummaryStore.Metadata metadata, boolean local) {
        Objects.requireNonNull(summary);
        Objects.requireNonNull(metadata);
        // The returned publication receives the run's freshness test. It does all checks and the
        // write under this instance's lock.
        return fresh -> {
            synchronized (this) {
                // A stale run stores nothing and reports false.
                if (!fresh.getAsBoolean()) return false;
                MindCompactionSource.Batch batch = plan.batch();
                // Reloads from disk, so the plan is checked against the tree as it is now, not as
                // it was when planned.
                Index index = load(batch.key(), batch.boundary());
                List<Node> below = index.levels.get(plan.level() - 2);
                List<Node> parents = plan.level() - 1 < index.levels.size() ? index.levels.get(plan.level() - 1) : List.of();
                int start = 0;
                // The number of children already merged at this level is the index of the first
                // unmerged child.
                for (Node parent : parents) start += parent.children().size();
                // The plan must start exactly at that child with the same ids. With two parents of
                // 2 and 3 children, start is 5, and the plan's children must equal below[5..];
                // otherwise another merge got there first.
                if (start + plan.children().size() > below.size()) return false;
                for (int i = 0; i < plan.children().size(); i++) {
                    if (!below.get(start + i).id().equals(plan.children().get(i).id())) return false;
                }
                JsonObject object = new JsonObject();
                MindCompactionSummaryStore.scopeFields(object, batch.key(), batch.boundary());
                // The batch hash is the parent's id, which read later requires to be unique in the
                // tree.
                object.addProperty("id", batch.sha256());
                object.addProperty("level", plan.level());
                object.addProperty("from", MindCompactionSummaryStore.cursor(batch.from()));
                object.addProperty("to", MindCompactionSummaryStore.cursor(batch.to()));
                JsonArray children = new JsonArray();
                plan.children().forEach(c -> children.add(c.id()));
                object.add("children", children);
                JsonArray rows = new JsonArray();
                for (MindSummaryMergeRules.Input input : plan.inputs()) {
                    JsonArray origins = new JsonArray();
                    for (MindSummaryMergeRules.Origin origin : input.origins()) {
                        JsonArray pair = new JsonArray();
                        pair.add(origin.child());
                        pair.add(origin.claim());
                        origins.add(pair);
                    }
                    rows.add(origins);
                }
                object.add("rows", rows);
                object.add("claims", MindCompactionSummaryStore.claims(summary.claims()));
                object.addProperty("local", local);
                // The level-1 count at store time; lastMergeRawCount reads it back.
                object.addProperty("rawCount", index.rawCount());
                MindCompactionSummaryStore.metadata(object, metadata);
                Path folder = MindCompactionSummaryStore.scope(root, batch.key(), batch.boundary());
                // parents.size() is the next free index, keeping indexes contiguous from 0 as read
                // expects.
                MindCompactionSummaryStore.writeJson(folder, name(plan.level(), parents.size()), object);
                // The backoff is cleared only when it belongs to this batch; a backoff for another
                // plan stays.
                if (index.backoff != null && index.backoff.batch().equals(batch.sha256()))
                    Files.deleteIfExists(folder.resolve("merge-backoff.json"));
                return true;
            }
        };
    }

    private static String fold(String text) {
        // NFKC plus root-locale lowercasing lets a search ignore case and compatibility forms, so
        // a fullwidth Ａ matches a.
        return Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
    }

    /**
     * A snapshot of the tree as loaded. Merges stored later through prepare do not appear in it.
     */
    public final class Index {
        private final MindDialogueJournal.Key key;
        private final MindCompactionBoundaryRules.Boundary boundary;
        /** levels.get(0) holds the level-1 summaries, levels.get(n) the parents of level n + 1. */
        private final List<List<Node>> levels;
        private final Backoff backoff;
        /**
         * Id to node across all levels; read guarantees the ids are unique.
         */
        private final Map<String, Node> nodes = new HashMap<>();
        /**
         * Set by next when it skipped a plan under backoff.
         */
        private boolean backedOff;

        private Index(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary, List<List<Node>> levels,
                      Backoff backoff) {
            this.key = key;
            this.boundary = boundary;
            this.levels = List.copyOf(levels);
            this.backoff = backoff;
            for (List<Node> level : levels) for (Node node : level) nodes.put(node.id(), node);
        }

        /**
         * Adapts a node to the merge rules' input form, adding this index's key and boundary.
         */
        private MindSummaryMergeRules.Source source(Node node) {
            return new MindSummaryMergeRules.Source(node.id(), node.level(), key, boundary, node.from(), node.to(), node.claims());
        }

        /**
         * The lowest-level merge that is due: group children (2..8) of one level within maxBytes
         * (1024..8192), leaving the newest summary of each level unmerged so recent detail stays.
         * A plan that failed recently is skipped and marks the index as backing off.
         */
        public Optional<MindSummaryMergeRules.Plan> next(int group, int maxLevel, int maxBytes, long now) {
            // Out-of-range settings are clamped: a group of 1 becomes 2 and 20 becomes 8; maxBytes
            // 500 becomes 1024.
            int children = Math.max(2, Math.min(8, group));
            int bytes = Math.max(1024, Math.min(8192, maxBytes));
            // level - 2 < levels.size() needs a loaded level below. Planning can therefore reach
            // one level above the highest one loaded.
            for (int level = 2; level <= Math.min(maxLevel, MindSummaryMergeRules.MAX_LEVEL) && level - 2 < levels.size(); level++) {
                List<Node> below = levels.get(level - 2);
                // Summaries of an empty level would be needed by every level above it, so the
                // search ends here.
                if (below.isEmpty()) break;
                List<Node> parents = level - 1 < levels.size() ? levels.get(level - 1) : List.of();
                // Where merging has reached on this level: the end of the last parent, or the
                // start of the level's first child when it has no parents.
                MindCompactionSource.Cursor progress = parents.isEmpty() ? below.get(0).from() : parents.get(parents.size() - 1).to();
                Optional<MindSummaryMergeRules.Plan> plan = MindSummaryMergeRules.select(below.stream().map(this::source).toList(),
                        level, 1, children, bytes, progress);
                // Nothing due at this level; the next level up may still have a merge due.
                if (plan.isEmpty()) continue;
                // Only one batch is recorded, so only that plan is skipped, and only until its
                // retry time. The loop then tries a higher level.
                if (backoff != null && backoff.batch().equals(plan.get().batch().sha256()) && now < backoff.until()) {
                    backedOff = true;
                    continue;
                }
                // The lowest due level wins.
                return plan;
            }
            return Optional.empty();
        }

        public int rawCount() {
            return levels.get(0).size();
        }

        /** Raw summaries there were when the latest merge was stored. */
        public int lastMergeRawCount() {
            // 0 when nothing has been merged yet.
            return levels.stream().skip(1).flatMap(List::stream).mapToInt(Node::rawCount).max().orElse(0);
        }

        /**
         * True only after next skipped a plan in this index.
         */
        public boolean backoff() {
            return backedOff;
        }

        /** Claims of the merged summaries no higher parent covers yet, newest range first. */
        public Collection<MindCompactionRecall.Candidate> candidates() {
            // Parents use up a prefix of each level, so the summaries no parent covers form a
            // suffix. With 5 level-2 parents and level-3 parents covering 4 of them, only the
            // fifth level-2 parent joins. Level 1 is left out.
            List<Node> top = new ArrayList<>();
            for (int level = 1; level < levels.size(); level++) {
                List<Node> parents = levels.get(level);
                int covered = level + 1 < levels.size() ? levels.get(level + 1).stream().mapToInt(n -> n.children().size()).sum() : 0;
                top.addAll(parents.subList(Math.min(covered, parents.size()), parents.size()));
            }
            // Ordered by end cursor, by sequence and then byte offset, reversed so the latest
            // range comes first.
            top.sort(Comparator.comparing((Node n) -> n.to().sequence()).thenComparing(n -> n.to().utf8Offset()).reversed());
            List<MindCompactionRecall.Candidate> result = new ArrayList<>();
            for (Node node : top) {
                // Hint text from the summary's start and end cursors, joined by a dash.
                String hint = MindCompactionSummaryStore.cursor(node.from()) + "-" + MindCompactionSummaryStore.cursor(node.to());
                for (MindCompactionSummary.Claim claim : node.claims()) {
                    // The limit can end the list partway through one summary's claims.
                    if (result.size() >= MAX_CANDIDATES) return result;
                    result.add(new MindCompactionRecall.Candidate(claim, node.level(), hint));
                }
            }
            return result;
        }

        public int mergedCount() {
            return levels.stream().skip(1).mapToInt(List::size).sum();
        }

        public int localCount() {
            // Merged summaries that were built without a model.
            return (int) levels.stream().skip(1).flatMap(List::stream).filter(Node::local).count();
        }

        public int highestLevel() {
            // The highest level with at least one summary; 1 when nothing is merged, even if there
            // are no raw summaries.
            for (int level = levels.size(); level > 1; level--) if (!levels.get(level - 1).isEmpty()) return level;
            return 1;
        }

        public long lastAt() {
            // Latest generation time among merged summaries; 0 when there are none.
            return levels.stream().skip(1).flatMap(List::stream).mapToLong(n -> n.metadata().generatedAt()).max().orElse(0);
        }

        /**
         * Claims of every summary that ends by the cutoff and matches the query (keyword in the
         * claim text, generation time in range), highest level first, then in journal order.
         */
        public History history(long cutoff, MindDialogueHistory.Query query) {
            // The limit is the cursor at offset 0 of sequence cutoff + 1; each summary whose end
            // compares at or before it is kept.
            MindCompactionSource.Cursor end = new MindCompactionSource.Cursor(cutoff + 1, 0);
            List<Node> order = new ArrayList<>();
            // Levels run from highest to lowest, each kept in stored order.
            for (int level = levels.size(); level >= 1; level--) {
                for (Node node : levels.get(level - 1)) if (MindCompactionSource.compare(node.to(), end) <= 0) order.add(node);
            }
            return new History(order, query);
        }

        /** The journal sequences a claim rests on, through every merge below it, in order. */
        public Sources sources(String summaryId, int claimIndex) throws IOException {
            Node node = nodes.get(summaryId);
            // An unknown id or a claim index out of range is reported as an IOException.
            if (node == null || claimIndex < 0 || claimIndex >= node.claims().size()) throw new IOException("historical summary missing");
            // A sorted set: a sequence reached through several merges appears once, in ascending
            // order.
            TreeSet<Long> sequences = new TreeSet<>();
            resolve(node, claimIndex, sequences, 0);
            return new Sources(List.copyOf(sequences));
        }

        private void resolve(Node node, int claimIndex, TreeSet<Long> sequences, int depth) throws IOException {
            // Limits recursion to MAX_LEVEL + 1 nested calls, whatever the stored origins say.
            if (depth > MindSummaryMergeRules.MAX_LEVEL) throw new IOException("summary tree depth");
            MindCompactionSummary.Claim claim = node.claims().get(claimIndex);
            // At level 1 a claim's sources are journal sequences and need no further lookup.
            if (node.level() == 1) {
                sequences.addAll(claim.sources());
                return;
            }
            for (long row : claim.sources()) {
                // Row numbers are 1-based. toIntExact throws if a number does not fit an int.
                for (MindSummaryMergeRules.Origin origin : node.rows().get(Math.toIntExact(row - 1))) {
                    // Looked up in the whole index; read already checked that each origin names
                    // one of this node's children.
                    Node child = nodes.get(origin.child());
                    if (child == null) throw new IOException("summary origin missing");
                    resolve(child, origin.claim(), sequences, depth + 1);
                }
            }
        }

        /**
         * A paging cursor over one ordered list: node indexes the summary, and claim indexes the
         * next claim inside it.
         */
        public final class History {
            private final List<Node> order;
            private final MindDialogueHistory.Query query;
            private final String needle;
            private int node;
            private int claim;
            private boolean closed;

            private History(List<Node> order, MindDialogueHistory.Query query) {
                this.order = order;
                this.query = Objects.requireNonNull(query);
                // Folded once here; an empty keyword lets every claim pass the text test.
                this.needle = fold(query.keyword());
            }

            private boolean matches(Node summary, MindCompactionSummary.Claim item) {
                long at = summary.metadata().generatedAt();
                // A negative bound means none. Both ends are inclusive and compare the summary's
                // generation time, not the claim's.
                if (query.fromMillis() >= 0 && at < query.fromMillis()) return false;
                if (query.toMillis() >= 0 && at > query.toMillis()) return false;
                return needle.isEmpty() || fold(item.text()).contains(needle);
            }

            /** Up to maxRows claims, looking at no more than maxSummaries summaries per call. */
            public HistoryPage next(int maxRows, int maxSummaries, BooleanSupplier cancelled) throws IOException {
                // A page holds 1 to 8 rows.
                if (maxRows < 1 || maxRows > 8 || maxSummaries < 1) throw new IllegalArgumentException("summary history budget");
                if (closed) throw new IOException("summary history closed");
                check(cancelled);
                List<HistoryRow> rows = new ArrayList<>();
                int looked = 0;
                // Only leaving a summary counts against maxSummaries, so one call may go through
                // every claim of a summary. A call that reaches maxRows mid-summary resumes at the
                // next claim.
                while (node < order.size() && rows.size() < maxRows && looked < maxSummaries) {
                    Node summary = order.get(node);
                    if (claim < summary.claims().size()) {
                        MindCompactionSummary.Claim item = summary.claims().get(claim);
                        if (matches(summary, item))
                            rows.add(new HistoryRow(summary.id(), claim, summary.level(), summary.metadata(), item));
                        claim++;
                    } else {
                        node++;
                        claim = 0;
                        // A summary with no claims still counts as looked at.
                        looked++;
                    }
                }
                // A page may be empty and still not done when the budget ran out before any match.
                return new HistoryPage(rows, node >= order.size());
            }

            public void close() {
                // After closing, next throws IOException.
                closed = true;
            }
        }

        public final class Sources {
            private final List<Long> sequences;
            /**
             * Offset of the first sequence not yet handed out.
             */
            private int next;
            private boolean closed;

            private Sources(List<Long> sequences) {
                this.sequences = sequences;
            }

            /**
             * Up to maxSequences sequences per call. The references were resolved when the source
             * was opened, so maxScanned (how many summaries a call may visit) is already met.
             */
            public SourcePage next(int maxSequences, int maxScanned, BooleanSupplier cancelled) throws IOException {
                // maxScanned is only range-checked; it does not limit this call.
                if (maxSequences < 1 || maxScanned < 1) throw new IllegalArgumentException("summary source budget");
                if (closed) throw new IOException("summary sources closed");
                check(cancelled);
                // With 10 sequences, next at 8 and maxSequences 5, end is 10: the page holds two
                // sequences and done is true.
                int end = Math.min(sequences.size(), next + maxSequences);
                // A view of the list; SourcePage copies it.
                List<Long> page = sequences.subList(next, end);
                next = end;
                return new SourcePage(page, next >= sequences.size());
            }

            public void close() {
                // After closing, next throws IOException.
                closed = true;
            }
        }
    }
}
