/*
 * Extracts token-usage counts from a JSON model response and reports them. parseUsage turns the
 * body's usage object into a UsageSnapshot. recordRequestUsage stores that snapshot in the shared
 * TokenUsageLedger under the request's session, route, mind and purpose. logRequestUsage then logs
 * a TokenTelemetry summary line followed by a cache hit-rate line. Every count uses -1 for
 * unknown, and parsing never throws: missing or malformed input becomes the all-unknown snapshot.
 */
package com.sx.sporeaimod.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.Sporeai;

import java.util.function.IntConsumer;

public final class AIUsageLogger {
    /**
     * Provider-reported counts, where -1 marks a count the response did not supply.
     */
    public record UsageSnapshot(long promptTokens, long completionTokens, long cacheHitTokens, long cacheMissTokens) {
        public static UsageSnapshot unknown() {
            return new UsageSnapshot(-1, -1, -1, -1);
        }

        /**
         * Prefers the server-reported prompt count and falls back to the local estimate clamped at
         * zero: with no prompt count, an estimate of -3 gives 0; with a prompt count of 120, the
         * result is 120 whatever the estimate.
         */
        public long reconciledInputTokens(long estimatedInputTokens) {
            return this.promptTokens >= 0 ? this.promptTokens : Math.max(0, estimatedInputTokens);
        }
    }

    private AIUsageLogger() {
    }

    public static UsageSnapshot parseUsage(String responseBody) {
        if (responseBody == null || responseBody.isBlank()) {
            return UsageSnapshot.unknown();
        }
        try {
            // getAsJsonObject throws for a non-object root such as an array, and the catch below
            // turns that into the unknown snapshot.
            JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
            if (!root.has("usage") || !root.get("usage").isJsonObject()) {
                return UsageSnapshot.unknown();
            }
            JsonObject usage = root.getAsJsonObject("usage");
            // Two naming conventions are accepted: prompt_tokens and completion_tokens first, then
            // input_tokens and output_tokens when the first is absent, null or negative.
            long promptTokens = longValue(usage, "prompt_tokens", -1);
            if (promptTokens < 0) {
                promptTokens = longValue(usage, "input_tokens", -1);
            }
            long completionTokens = longValue(usage, "completion_tokens", -1);
            if (completionTokens < 0) {
                completionTokens = longValue(usage, "output_tokens", -1);
            }
            // Hits come from a top-level prompt_cache_hit_tokens field if present, otherwise from
            // cached_tokens under prompt_tokens_details, and then under input_tokens_details.
            long hitTokens = longValue(usage, "prompt_cache_hit_tokens", -1);
            long missTokens = longValue(usage, "prompt_cache_miss_tokens", -1);
            if (hitTokens < 0 && usage.has("prompt_tokens_details") && usage.get("prompt_tokens_details").isJsonObject()) {
                hitTokens = longValue(usage.getAsJsonObject("prompt_tokens_details"), "cached_tokens", -1);
            }
            if (hitTokens < 0 && usage.has("input_tokens_details") && usage.get("input_tokens_details").isJsonObject()) {
                hitTokens = longValue(usage.getAsJsonObject("input_tokens_details"), "cached_tokens", -1);
            }
            // Unreported misses are derived as prompt minus hits, floored at zero: a prompt of
            // 1000 with 800 cached gives 200, and hits above the prompt count give 0.
            if (missTokens < 0 && promptTokens >= 0 && hitTokens >= 0) {
                missTokens = Math.max(0, promptTokens - hitTokens);
            }
            return new UsageSnapshot(promptTokens, completionTokens, hitTokens, missTokens);
        } catch (Exception ignored) {
            return UsageSnapshot.unknown();
        }
    }

    /**
     * Computes the estimate once, hands it to the optional observer, then returns the same value,
     * so callers can capture it without recomputing.
     */
    public static int observeEstimatedInputTokens(String systemPrompt, String userPrompt, IntConsumer estimateObserver) {
        int estimate = TokenTelemetry.estimateInputTokens(systemPrompt, userPrompt);
        if (estimateObserver != null) {
            estimateObserver.accept(estimate);
        }
        return estimate;
    }

    public static void logCacheUsage(String provider, String responseBody) {
        UsageSnapshot usage = parseUsage(responseBody);
        // Logs only when at least one cache field is known; an unknown side counts as zero, so 300
        // hits with unknown misses logs a 100% rate.
        if (usage.cacheHitTokens() < 0 && usage.cacheMissTokens() < 0) {
            return;
        }
        long finalHit = Math.max(0, usage.cacheHitTokens());
        long finalMiss = Math.max(0, usage.cacheMissTokens());
        long total = finalHit + finalMiss;
        // Rounded to the nearest whole percent: 1 hit and 2 misses gives round(33.3) = 33.
        int hitRate = total <= 0 ? 0 : (int) Math.round((finalHit * 100.0) / total);
        Sporeai.LOGGER.info("[Spore AI] [{}缓存] 命中 {} tokens，未命中 {} tokens，命中率 {}%", provider, finalHit, finalMiss, hitRate);
    }

    public static void logRequestUsage(String provider, String responseBody, String systemPrompt,
                                       String userPrompt, AIRequestOptions options) {
        // Both prompts are counted with null treated as empty, and the result is reported beside
        // the weighted token estimate.
        int promptCharacters = (systemPrompt == null ? 0 : systemPrompt.length())
                + (userPrompt == null ? 0 : userPrompt.length());
        int estimatedTokens = TokenTelemetry.estimateInputTokens(systemPrompt, userPrompt);
        // The ledger write happens before any logging, and logCacheUsage parses the same body
        // again on its own.
        UsageSnapshot usage = recordRequestUsage(responseBody, options);
        Sporeai.LOGGER.info("{}", TokenTelemetry.summary(options, promptCharacters, estimatedTokens, usage));
        logCacheUsage(provider, responseBody);
    }

    public static UsageSnapshot recordRequestUsage(String responseBody, AIRequestOptions options) {
        UsageSnapshot usage = parseUsage(responseBody);
        // options must be non-null; the ledger keeps the entry only if telemetrySession equals its
        // current active generation.
        TokenUsageLedger.SERVER.record(options.telemetrySession(), System.currentTimeMillis(), options.route(), usage,
                options.telemetryMindId(), options.purpose());
        return usage;
    }

    /**
     * Returns fallback for a missing or JSON-null key, and also when the value cannot be read as a
     * long, such as a nested object.
     */
    private static long longValue(JsonObject object, String key, long fallback) {
        try {
            return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsLong() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
