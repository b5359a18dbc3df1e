/*
 * The kind of model request, used for token accounting and budget defaults. The names feed the
 * lang keys spore_ai.tokens.route.<NAME> and cross the network by ordinal in token snapshots.
 */
package com.sx.sporeaimod.ai;

public enum AIRequestRoute {
    ACTION,
    DIALOGUE,
    META,
    MEMORY_COMPACTION,
    WAR_STRATEGY
}
