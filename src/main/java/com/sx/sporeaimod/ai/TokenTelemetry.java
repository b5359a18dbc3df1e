/*
 * Builds the local input-token estimate and the one-line telemetry summary that AIUsageLogger
 * logs. The estimate counts the Unicode code points of both prompts, weighting CJK scripts more
 * heavily, then converts quarter-tokens into whole tokens.
 */
package com.sx.sporeaimod.ai;

public final class TokenTelemetry {
    private TokenTelemetry() {
    }

    public static int estimateInputTokens(String systemPrompt, String userPrompt) {
        long quarterTokens = weightedQuarterTokens(systemPrompt) + weightedQuarterTokens(userPrompt);
        if (quarterTokens <= 0) {
            return 0;
        }
        // Rounds up to whole tokens and clamps to int: 10 ASCII characters plus 2 Han characters
        // give 10 + 6 = 16 quarters and (16+3)/4 = 4 tokens; 5 quarters give 2.
        return (int) Math.min(Integer.MAX_VALUE, (quarterTokens + 3) / 4);
    }

    public static String summary(AIRequestOptions options, int promptCharacters, int estimatedInputTokens,
                                 AIUsageLogger.UsageSnapshot usage) {
        // A null usage prints -1 for every count. Negative character and estimate values print as
        // 0, while usage counts print as stored, including -1.
        AIUsageLogger.UsageSnapshot safeUsage = usage == null ? AIUsageLogger.UsageSnapshot.unknown() : usage;
        return "[Spore AI] [TokenTelemetry] route=" + options.route()
                + " purpose=" + options.purpose()
                + " promptChars=" + Math.max(0, promptCharacters)
                + " estimatedInputTokens=" + Math.max(0, estimatedInputTokens)
                + " maxOutputTokens=" + options.maxOutputTokens()
                + " catalogCandidates=" + options.catalogCandidateCount()
                + " memories=" + options.memorySelectedCount() + "/" + options.memoryCandidateCount()
                + " promptTokens=" + safeUsage.promptTokens()
                + " completionTokens=" + safeUsage.completionTokens()
                + " cacheHitTokens=" + safeUsage.cacheHitTokens()
                + " cacheMissTokens=" + safeUsage.cacheMissTokens()
                + " mindId=" + (options.telemetryMindId() == null ? "unattributed" : options.telemetryMindId());
    }

    // CJK code points weigh three quarter-tokens, everything else one.
    private static long weightedQuarterTokens(String value) {
        if (value == null || value.isEmpty()) return 0;
        long weighted = 0;
        // Stepping by charCount makes a surrogate pair count as one code point rather than two
        // chars.
        for (int offset = 0; offset < value.length();) {
            int codePoint = value.codePointAt(offset);
            weighted += isCjk(codePoint) ? 3 : 1;
            offset += Character.charCount(codePoint);
        }
        return weighted;
    }

    /**
     * Characters in the Common script, such as punctuation, are not CJK and weigh one.
     */
    private static boolean isCjk(int codePoint) {
        Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
        return script == Character.UnicodeScript.HAN
                || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA
                || script == Character.UnicodeScript.HANGUL;
    }
}
