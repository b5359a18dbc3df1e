/*
 * The outcome of one attempt to change a mind's AI profiles: a reason, whose name is the code the
 * client reads, and the mind's snapshot as it stands afterwards (null for the earliest refusals,
 * which reveal nothing about the mind).
 */
package com.sx.sporeaimod;

import java.util.Objects;

public record MindAIProfileMutationResult(Reason reason, MindAIProfileSnapshot snapshot) {
    public enum Reason {
        OK,
        INVALID_REQUEST,
        MIND_NOT_FOUND,
        ARCHIVED_MIND,
        NO_PERMISSION,
        PROFILE_NOT_FOUND,
        STALE_REVISION
    }

    public MindAIProfileMutationResult {
        Objects.requireNonNull(reason, "reason");
    }

    public static MindAIProfileMutationResult of(Reason reason) {
        return new MindAIProfileMutationResult(reason, null);
    }

    public static MindAIProfileMutationResult ok(MindAIProfileSnapshot snapshot) {
        return new MindAIProfileMutationResult(Reason.OK, snapshot);
    }

    public boolean success() {
        return reason == Reason.OK;
    }

    public String reasonCode() {
        return reason.name();
    }
}
