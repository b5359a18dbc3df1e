/*
 * Per-mind hourly budget of war strategy calls: at most maxRequests calls and tokenBudget tokens in
 * each hour of game time (72,000 ticks). An admission reserves its estimate; reconcile swaps the
 * estimate for the measured tokens while the same hour is still running.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class WarAiBudgetRules {
    public static final long TICKS_PER_HOUR = 72_000L;

    private WarAiBudgetRules() {
    }

    /** Use of one mind's budget in one hour. */
    public record Window(long hour, int requests, long tokens) {
    }

    /** A reservation made for one call. */
    public record Admission(UUID mindId, long hour, long estimatedTokens) {
    }

    /** admission is null when the call was refused. */
    public record Decision(boolean allowed, Admission admission) {
    }

    /** A decision and the window to store after it. */
    public record Result(Decision decision, Window window) {
    }

    public static long hourOf(long gameTime) {
        return Math.floorDiv(gameTime, TICKS_PER_HOUR);
    }

    /**
     * Admits when one more request fits maxRequests and the estimate fits what is left of the
     * token budget; a window of an earlier hour counts as empty. Limits of 0 admit nothing.
     */
    public static Result admit(UUID mindId, Window current, long gameTime, long estimatedTokens,
                               int maxRequests, long tokenBudget) {
        long hour = hourOf(gameTime);
        Window window = current == null || current.hour() != hour ? new Window(hour, 0, 0L) : current;
        long estimate = Math.max(0L, estimatedTokens);
        if (window.requests() >= maxRequests || estimate > tokenBudget - window.tokens()) {
            return new Result(new Decision(false, null), window);
        }
        Admission admission = new Admission(mindId, hour, estimate);
        return new Result(new Decision(true, admission),
                new Window(hour, window.requests() + 1, window.tokens() + estimate));
    }

    /**
     * The window after the reservation is settled at actualTokens; an admission of another hour
     * leaves it as it is.
     */
    public static Window reconcile(Window current, Admission admission, long actualTokens) {
        if (current == null || admission == null || current.hour() != admission.hour()) return current;
        long tokens = current.tokens() - admission.estimatedTokens() + Math.max(0L, actualTokens);
        return new Window(current.hour(), current.requests(), Math.max(0L, tokens));
    }
}
