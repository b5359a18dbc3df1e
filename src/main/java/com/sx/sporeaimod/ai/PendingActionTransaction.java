/*
 * An action a player asked for that the mind could not carry out yet, held between chat turns.
 * The mind either still needs details (which enchantment, how many, which target) or is waiting
 * for the player to confirm. A transaction lives TTL_TICKS of game time from when it was opened;
 * it also counts as expired when the clock runs backwards past its opening tick. The stage names
 * feed the lang keys spore_ai.action_feedback.clarification.<stage lowercased>.
 */
package com.sx.sporeaimod.ai;

import java.util.Objects;

public record PendingActionTransaction(AIActionCapability capability, Stage stage, long openedAt,
                                       long expiresAt, String question) {
    /** One minute at 20 ticks a second. */
    public static final long TTL_TICKS = 1200L;
    static final int MAX_QUESTION_CHARS = 200;

    public enum Stage {
        AWAITING_PARAMETERS,
        AWAITING_CONFIRMATION
    }

    public PendingActionTransaction {
        Objects.requireNonNull(capability, "capability");
        Objects.requireNonNull(stage, "stage");
        if (expiresAt < openedAt) throw new IllegalArgumentException("pending action expiry");
        question = question == null ? "" : question.strip();
        if (question.length() > MAX_QUESTION_CHARS) question = question.substring(0, MAX_QUESTION_CHARS);
    }

    public static PendingActionTransaction open(AIActionCapability capability, Stage stage,
                                                long now, String question) {
        long expiry = now > Long.MAX_VALUE - TTL_TICKS ? Long.MAX_VALUE : now + TTL_TICKS;
        return new PendingActionTransaction(capability, stage, now, expiry, question);
    }

    public boolean isExpired(long now) {
        return now >= expiresAt || now < openedAt;
    }

    /** The same request moved to another stage, with a fresh lifetime from now. */
    public PendingActionTransaction advance(Stage next, long now, String nextQuestion) {
        return open(capability, next, now, nextQuestion);
    }
}
