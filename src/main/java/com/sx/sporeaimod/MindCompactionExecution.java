/*
 * Runs one paid compaction of a batch: check that the run is still fresh and the batch still
 * continues the stored head, reserve the request's worst case in the budget, ask the model,
 * settle the budget with the reported usage, parse the reply into a summary and hand the prepared
 * summary to publish, which stores it only while the run is still fresh. Every outcome is a
 * Result; only storage and server-callback failures propagate as exceptions.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class MindCompactionExecution {
    /** Lower-cased names are compaction screen states (QUOTA shows its reason instead). */
    public enum Status { SUCCESS, QUOTA, STALE, CONFLICT, PROVIDER_ERROR, INVALID_RESPONSE }

    public record Result(Status status, String reason) {
        static Result of(Status status) {
            return new Result(status, status.name().toLowerCase(Locale.ROOT));
        }
    }

    /** A summary waiting to be stored; publish writes it only if fresh still holds. */
    public interface Publication {
        boolean publish(BooleanSupplier fresh) throws IOException;
    }

    private MindCompactionExecution() {
    }

    public static Result execute(MindCompactionSource.Batch batch, MindCompactionModelRules.Request request,
                                 MindCompactionSummaryStore.Metadata metadata, MindCompactionBudget budget,
                                 MindCompactionSummaryStore store, LongSupplier clock, BooleanSupplier fresh,
                                 Supplier<String> ask, Function<Publication, Boolean> publish) throws IOException {
        if (!request.sourceSha256().equals(batch.sha256())) throw new IllegalArgumentException("request for another batch");
        if (!fresh.getAsBoolean()) return Result.of(Status.STALE);
        if (!store.state(batch.key(), batch.boundary()).cursor().equals(batch.from())) return Result.of(Status.CONFLICT);
        MindCompactionBudget.Reservation reservation = budget.reserve(batch.key(), request.reservationTokens(), clock.getAsLong());
        if (reservation.charge() == null) return new Result(Status.QUOTA, reservation.reason());
        String body;
        try {
            body = ask.get();
        } catch (RuntimeException failed) {
            return Result.of(Status.PROVIDER_ERROR);
        }
        budget.settle(reservation, usedTokens(body));
        if (!fresh.getAsBoolean()) return Result.of(Status.STALE);
        MindCompactionSummary summary;
        try {
            summary = MindCompactionSummary.parseResponse(body, batch);
        } catch (IllegalArgumentException invalid) {
            return Result.of(Status.INVALID_RESPONSE);
        }
        return Boolean.TRUE.equals(publish.apply(store.prepare(batch, summary, metadata)))
                ? Result.of(Status.SUCCESS) : Result.of(Status.STALE);
    }

    /**
     * prompt_tokens + completion_tokens (or total_tokens) of an OpenAI-style usage object; -1 when
     * the body reports none, so the reservation stands.
     */
    static long usedTokens(String body) {
        try {
            JsonObject usage = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("usage");
            if (usage == null) return -1;
            JsonElement total = usage.get("total_tokens");
            if (total != null && total.isJsonPrimitive()) return Math.max(0, total.getAsLong());
            JsonElement prompt = usage.get("prompt_tokens"), completion = usage.get("completion_tokens");
            if (prompt == null || completion == null) return -1;
            return Math.max(0, prompt.getAsLong()) + Math.max(0, completion.getAsLong());
        } catch (RuntimeException unreadable) {
            return -1;
        }
    }
}
