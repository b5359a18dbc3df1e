/*
 * Pages through a dialogue journal cursor, keeping player and hive entries that fall in an
 * optional time range and contain a keyword. Text is compared after NFKC normalization and
 * root-locale lowercasing. Query normalizes its keyword and checks the range, where -1 means no
 * bound. Each next call reads one record at a time until it reaches the match limit, record budget
 * or byte budget, or the cursor reports done. The instance owns the cursor and closes it in close.
 */
package com.sx.sporeaimod;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;

public final class MindDialogueHistory implements AutoCloseable {
    public record Query(String keyword, long fromMillis, long toMillis) {
        public Query {
            keyword = MindCompactionBrowse.normalizeQuery(keyword);
            // Bounds below -1 are rejected, and -1 leaves a side open; from 0 to -1 is valid,
            // while from 5 to 3 throws.
            if (fromMillis < -1L || toMillis < -1L
                    || (fromMillis >= 0L && toMillis >= 0L && fromMillis > toMillis)) {
                throw new IllegalArgumentException("history time range");
            }
        }
    }

    public record Page(List<MindDialogueJournal.Entry> entries, int scanned, long bytes, boolean done) {
        /**
         * Copies the list so a returned page cannot change afterwards.
         */
        public Page { entries = List.copyOf(entries); }
    }

    private final MindDialogueJournal.Cursor cursor;
    private final Query query;
    private final String needle;

    public MindDialogueHistory(MindDialogueJournal.Cursor cursor, Query query) {
        this.cursor = Objects.requireNonNull(cursor);
        this.query = Objects.requireNonNull(query);
        // The keyword is folded once here so each entry needs only its own text folded.
        this.needle = fold(query.keyword());
    }

    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
    }

    private boolean matches(MindDialogueJournal.Entry entry) {
        return switch (entry.kind()) {
            case PLAYER, HIVE, LEGACY_PLAYER, LEGACY_HIVE -> {
                // With either bound set, entries without a timestamp (a negative value) are
                // excluded; with both bounds at -1 they pass.
                if ((query.fromMillis() >= 0L || query.toMillis() >= 0L)
                        && entry.epochMillis() < 0L) {
                    yield false;
                }
                if (query.fromMillis() >= 0L && entry.epochMillis() < query.fromMillis()) {
                    yield false;
                }
                if (query.toMillis() >= 0L && entry.epochMillis() > query.toMillis()) {
                    yield false;
                }
                // An empty needle matches every entry of these kinds.
                yield needle.isEmpty() || fold(entry.text()).contains(needle);
            }
            // Entries of any other kind never match, whatever the query.
            default -> false;
        };
    }

    public Page next(int maxMatches, int recordBudget, int byteBudget,
                     BooleanSupplier cancelled) throws IOException {
        // Budgets outside 1 to 32 matches, 1 to 256 records or 1 to 1 MiB throw before anything is
        // read.
        if (maxMatches < 1 || maxMatches > 32
                || recordBudget < 1 || recordBudget > 256
                || byteBudget < 1 || byteBudget > 1_048_576) {
            throw new IllegalArgumentException("history query budget");
        }
        ArrayList<MindDialogueJournal.Entry> rows = new ArrayList<>();
        int scanned = 0;
        long read = 0;
        boolean done = false;
        while (rows.size() < maxMatches && scanned < recordBudget && read < byteBudget
                && !done) {
            // Asks for one record within the bytes left; with byteBudget 1000 and 600 already
            // read, the limit is 400.
            MindDialogueJournal.ReadBatch batch = cursor.read(1, (int) (byteBudget - read), cancelled);
            read += batch.bytes();
            done = batch.done();
            for (MindDialogueJournal.Entry entry : batch.entries()) {
                // scanned counts every returned entry, matched or not, so it is checked against
                // recordBudget.
                scanned++;
                if (matches(entry)) rows.add(entry);
            }
        }
        return new Page(rows, scanned, read, done);
    }

    @Override
    public void close() throws IOException {
        cursor.close();
    }
}
