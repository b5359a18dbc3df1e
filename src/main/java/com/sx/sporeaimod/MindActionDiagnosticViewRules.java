/*
 * Turns an already authorized list of ledger entries into one newest-first page of flat rows,
 * optionally filtered by kind. Paging is keyed by sequence number. The first request pins an upper
 * bound, and each later request passes back the previous page's nextBefore, so entries added
 * meanwhile cannot shift later pages.
 */
package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Pure paging and row mapping for diagnostic ledger entries. */
public final class MindActionDiagnosticViewRules {
    public static final int PAGE_SIZE = 16;
    private MindActionDiagnosticViewRules() {}

    public record Row(long sequence, UUID actionId, UUID mindId, long time,
                      MindActionFeedbackRules.Kind kind, MindActionFeedbackRules.Stage stage,
                      int requested, int actual, String reason,
                      long debited, long charged, long refunded) {}

    public record Page(long upperSequence, List<Row> rows, long nextBefore) {
        public Page { rows = List.copyOf(rows); }
    }

    public static Page page(List<MindActionDiagnosticLedger.Entry> authorized,
                            MindActionFeedbackRules.Kind kind,
                            long upperSequence, long beforeSequence) {
        Objects.requireNonNull(authorized);
        if (authorized.size() > 256 || upperSequence < 0 || beforeSequence < 0) {
            throw new IllegalArgumentException("invalid diagnostic page request");
        }
        // An upperSequence of 0 means a first page: the bound is pinned at the highest sequence
        // present, or 0 when the list is empty.
        long upper = upperSequence == 0
                ? authorized.stream().mapToLong(MindActionDiagnosticLedger.Entry::sequence).max().orElse(0)
                : upperSequence;
        // Read one additional row to tell whether a further page exists.
        List<MindActionDiagnosticLedger.Entry> selected = authorized.stream()
                .filter(e -> e.sequence() <= upper && (beforeSequence == 0 || e.sequence() < beforeSequence))
                .filter(e -> kind == null || e.outcome().kind() == kind)
                .sorted(Comparator.comparingLong(MindActionDiagnosticLedger.Entry::sequence).reversed())
                .limit(PAGE_SIZE + 1)
                .toList();
        List<Row> rows = selected.stream().limit(PAGE_SIZE).map(e -> new Row(e.sequence(),
                e.actionId(), e.mindId(), e.time(), e.outcome().kind(), e.outcome().stage(),
                e.outcome().requested(), e.outcome().actual(), e.outcome().reason(),
                e.settlement().debited(), e.settlement().charged(), e.settlement().refunded())).toList();
        // nextBefore is the sequence of the oldest row shown when a seventeenth entry was found,
        // else 0 for no further page. Example: sequences 1 to 20 give rows 20 down to 5 and
        // nextBefore 5, and the next call returns 4 down to 1 with nextBefore 0.
        return new Page(upper, rows, selected.size() > PAGE_SIZE ? rows.get(rows.size() - 1).sequence() : 0);
    }
}
