/*
 * The last step before a prompt is guarded and sent. Missing options become the ACTION default and
 * negative counts are raised to zero. An ACTION request that no planner has shaped (purpose
 * UNKNOWN, no catalogue candidates) gets an entity-catalogue excerpt selected against its own
 * text, appended after a blank line, and its options then record how many candidates it carries.
 * Planned requests, other routes and prompts that already hold an excerpt pass through unchanged,
 * so the caller's decision about the catalogue always wins.
 */
package com.sx.sporeaimod.ai;

public final class AIRequestPreparation {
    /** Entries offered to an unplanned action request. */
    static final int DEFAULT_CATALOG_LIMIT = 6;

    private AIRequestPreparation() {
    }

    @FunctionalInterface
    public interface CatalogSelector {
        CatalogResult select(String query, int limit);
    }

    public record CatalogResult(String text, int count) {
        public CatalogResult {
            text = text == null ? "" : text;
            count = Math.max(0, count);
        }
    }

    public record Prepared(String prompt, AIRequestOptions options) {
    }

    public static Prepared prepare(String prompt, AIRequestOptions options, CatalogSelector catalog) {
        String base = prompt == null ? "" : prompt;
        AIRequestOptions safe = normalize(options == null
                ? new AIRequestOptions(AIRequestRoute.ACTION, 768, 0, 0, 0) : options);
        if (catalog == null
                || safe.route() != AIRequestRoute.ACTION
                || safe.purpose() != AIRequestOptions.Purpose.UNKNOWN
                || safe.catalogCandidateCount() > 0
                || base.isBlank()) {
            return new Prepared(base, safe);
        }
        CatalogResult selected = catalog.select(base, DEFAULT_CATALOG_LIMIT);
        if (selected == null || selected.count() == 0 || selected.text().isBlank()) {
            return new Prepared(base, safe);
        }
        // The excerpt's first line is its header; a prompt that already holds it keeps its own.
        String header = selected.text().lines().findFirst().orElse("");
        if (!header.isBlank() && base.contains(header)) return new Prepared(base, safe);
        AIRequestOptions withCatalog = new AIRequestOptions(safe.route(), safe.maxOutputTokens(),
                selected.count(), safe.memoryCandidateCount(), safe.memorySelectedCount(),
                safe.telemetrySession(), safe.telemetryMindId(), safe.purpose());
        return new Prepared(base + "\n\n" + selected.text(), withCatalog);
    }

    /**
     * Raises negative counts to zero and keeps the selected memories within the candidates. Options
     * already in range are returned as the same instance.
     */
    private static AIRequestOptions normalize(AIRequestOptions options) {
        int maxOutput = Math.max(1, options.maxOutputTokens());
        int catalog = Math.max(0, options.catalogCandidateCount());
        int candidates = Math.max(0, options.memoryCandidateCount());
        int selected = Math.min(Math.max(0, options.memorySelectedCount()), candidates);
        if (maxOutput == options.maxOutputTokens() && catalog == options.catalogCandidateCount()
                && candidates == options.memoryCandidateCount()
                && selected == options.memorySelectedCount()) {
            return options;
        }
        return new AIRequestOptions(options.route(), maxOutput, catalog, candidates, selected,
                options.telemetrySession(), options.telemetryMindId(), options.purpose());
    }
}
