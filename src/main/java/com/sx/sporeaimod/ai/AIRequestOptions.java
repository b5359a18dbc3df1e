/*
 * Per-request budget and telemetry attribution. The five-argument constructor captures the
 * current token-ledger session, so usage of a request made outside an open session is dropped.
 * Equality is plain value equality, so two option sets built with the same arguments in the same
 * session compare equal.
 */
package com.sx.sporeaimod.ai;

import java.util.Objects;
import java.util.UUID;

public record AIRequestOptions(AIRequestRoute route, int maxOutputTokens, int catalogCandidateCount,
                               int memoryCandidateCount, int memorySelectedCount, long telemetrySession,
                               UUID telemetryMindId, Purpose purpose) {
    /**
     * Why the request was made. Names feed the lang keys spore_ai.tokens.purpose.<NAME> and cross
     * the network by ordinal in token snapshots.
     */
    public enum Purpose {
        UNKNOWN,
        PLAYER_CHAT,
        EVENT_DIALOGUE,
        AMBIENT_DIALOGUE,
        SPEECH_REWRITE,
        CALAMITY_DECISION,
        MEMORY_COMPACTION,
        SUMMARY_MERGE,
        WAR_STRATEGY
    }

    public AIRequestOptions {
        Objects.requireNonNull(route, "route");
        if (purpose == null) purpose = Purpose.UNKNOWN;
    }

    public AIRequestOptions(AIRequestRoute route, int maxOutputTokens, int catalogCandidateCount,
                            int memoryCandidateCount, int memorySelectedCount) {
        this(route, maxOutputTokens, catalogCandidateCount, memoryCandidateCount, memorySelectedCount,
                TokenUsageLedger.SERVER.captureSession());
    }

    public AIRequestOptions(AIRequestRoute route, int maxOutputTokens, int catalogCandidateCount,
                            int memoryCandidateCount, int memorySelectedCount, long telemetrySession) {
        this(route, maxOutputTokens, catalogCandidateCount, memoryCandidateCount, memorySelectedCount,
                telemetrySession, null, Purpose.UNKNOWN);
    }

    public AIRequestOptions withTelemetryMind(UUID mindId) {
        return new AIRequestOptions(route, maxOutputTokens, catalogCandidateCount, memoryCandidateCount,
                memorySelectedCount, telemetrySession, mindId, purpose);
    }

    public AIRequestOptions withPurpose(Purpose newPurpose) {
        return new AIRequestOptions(route, maxOutputTokens, catalogCandidateCount, memoryCandidateCount,
                memorySelectedCount, telemetrySession, telemetryMindId, newPurpose);
    }
}
