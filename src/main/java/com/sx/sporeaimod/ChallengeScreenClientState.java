/*
 * Holds the request the client is waiting on and the response accepted for it. begin replaces
 * both, accept stores only a response that answers the pending request, and snapshot and clear
 * read and reset that state. All methods are synchronized, so they may be called from different
 * threads.
 */
package com.sx.sporeaimod;

import java.util.Objects;
import java.util.Set;

public final class ChallengeScreenClientState {
    private ChallengeScreenProtocol.Request pending;
    private ChallengeScreenProtocol.Response snapshot;

    public synchronized void begin(ChallengeScreenProtocol.Request request) {
        pending = Objects.requireNonNull(request);
        snapshot = null;
    }

    /**
     * Accepting clears pending, so a second response with the same id is rejected.
     */
    public synchronized boolean accept(ChallengeScreenProtocol.Response response) {
        if (pending == null || response == null || !pending.requestId().equals(response.requestId())) return false;
        // Failure statuses answer any operation; success statuses must match the pending operation.
        boolean valid = !Set.of("READY", "STARTED", "EXITED").contains(response.status())
                || switch (pending.operation()) {
                    case PREVIEW -> response.status().equals("READY");
                    case CONFIRM -> response.status().equals("STARTED");
                    case EXIT -> response.status().equals("EXITED");
                };
        if (!valid) return false;
        snapshot = response;
        pending = null;
        return true;
    }

    public synchronized ChallengeScreenProtocol.Response snapshot() { return snapshot; }
    public synchronized void clear() { pending = null; snapshot = null; }
}
