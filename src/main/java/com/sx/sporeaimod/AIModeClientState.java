/*
 * Tracks one outstanding request id and the reply matched to it.
 */
package com.sx.sporeaimod;

import java.util.Objects;
import java.util.UUID;

public final class AIModeClientState {
    private UUID pending;
    private AIModeProtocol.Response snapshot;

    public void begin(UUID requestId) {
        pending = Objects.requireNonNull(requestId);
        snapshot = null;
    }

    public boolean accept(AIModeProtocol.Response response) {
        // Non-matching replies, and any reply after one was already accepted, are ignored.
        if (response == null || pending == null || !pending.equals(response.requestId())) return false;
        snapshot = response;
        pending = null;
        return true;
    }

    public AIModeProtocol.Response snapshot() {
        return snapshot;
    }

    public void clear() {
        pending = null;
        snapshot = null;
    }
}
