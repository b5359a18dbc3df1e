/*
 * Runs one merge of adjacent summaries into a parent one level higher. A plan whose rows are small
 * enough is merged locally, without a model or budget. Otherwise the merge request is built,
 * reserved in the budget and sent; a reply that fails the merge checks puts the plan into backoff
 * in the hierarchy (reason "merge_backoff"), so the same children are not paid for again at once.
 * The parent is stored through publish, only while the run is still fresh.
 */
package com.sx.sporeaimod;

import java.io.IOException;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class MindSummaryMergeExecution {
    private MindSummaryMergeExecution() {
    }

    public static MindCompactionExecution.Result execute(MindSummaryMergeRules.Plan plan, MindCompactionSummaryStore.Metadata metadata,
            MindCompactionBudget budget, MindSummaryHierarchy hierarchy, LongSupplier clock, BooleanSupplier fresh,
            Supplier<MindCompactionModelRules.Request> request, Function<MindCompactionModelRules.Request, String> ask,
            Function<MindCompactionExecution.Publication, Boolean> publish) throws IOException {
        if (!fresh.getAsBoolean()) return MindCompactionExecution.Result.of(MindCompactionExecution.Status.STALE);
        Optional<MindCompactionSummary> local = MindSummaryMergeRules.local(plan);
        if (local.isPresent()) return published(publish.apply(hierarchy.prepare(plan, local.get(), metadata, true)));
        MindCompactionModelRules.Request built = request.get();
        if (!built.sourceSha256().equals(plan.batch().sha256())) throw new IllegalArgumentException("request for another plan");
        MindCompactionBudget.Reservation reservation = budget.reserve(plan.batch().key(), built.reservationTokens(), clock.getAsLong());
        if (reservation.charge() == null)
            return new MindCompactionExecution.Result(MindCompactionExecution.Status.QUOTA, reservation.reason());
        String body;
        try {
            body = ask.apply(built);
        } catch (RuntimeException failed) {
            return MindCompactionExecution.Result.of(MindCompactionExecution.Status.PROVIDER_ERROR);
        }
        budget.settle(reservation, MindCompactionExecution.usedTokens(body));
        if (!fresh.getAsBoolean()) return MindCompactionExecution.Result.of(MindCompactionExecution.Status.STALE);
        MindCompactionSummary merged;
        try {
            merged = MindSummaryMergeRules.parseResponse(body, plan);
        } catch (IllegalArgumentException | IndexOutOfBoundsException invalid) {
            hierarchy.backoff(plan, clock.getAsLong());
            return new MindCompactionExecution.Result(MindCompactionExecution.Status.INVALID_RESPONSE, "merge_backoff");
        }
        return published(publish.apply(hierarchy.prepare(plan, merged, metadata, false)));
    }

    private static MindCompactionExecution.Result published(Boolean stored) {
        return MindCompactionExecution.Result.of(Boolean.TRUE.equals(stored)
                ? MindCompactionExecution.Status.SUCCESS : MindCompactionExecution.Status.STALE);
    }
}
