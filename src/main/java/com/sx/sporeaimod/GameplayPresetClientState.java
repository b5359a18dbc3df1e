/*
 * Tracks one outstanding preset request and the last response accepted for it. `begin` replaces
 * any pending request and clears the previous snapshot. `accept` takes only a response with the
 * pending request's id whose status fits the requested operation, then stores it and clears the
 * pending request. Every method is synchronized, so the pending request and the snapshot always
 * change together.
 */
package com.sx.sporeaimod;

import java.util.Objects;

/**
 * Client-side state for preset requests. Only a response to the pending request
 * whose status fits the requested operation (or reports a failure) is accepted.
 */
public final class GameplayPresetClientState {
    private GameplayPresetProtocol.Request pending;
    private GameplayPresetProtocol.Response snapshot;

    public synchronized void begin(GameplayPresetProtocol.Request request) {
        pending = Objects.requireNonNull(request);
        snapshot = null;
    }

    public synchronized boolean accept(GameplayPresetProtocol.Response response) {
        if (pending == null || response == null
                || !pending.requestId().equals(response.requestId())) return false;
        var status = response.status();
        // Any status other than `READY`, `APPLIED` or `NO_CHANGE` is accepted for every operation.
        // The three success statuses must fit the operation: `SNAPSHOT` needs `READY` with no
        // token, `PREVIEW` needs `READY` with a token, and `APPLY` needs `APPLIED` or `NO_CHANGE`.
        // For example, a `READY` reply to a pending `APPLY` is rejected.
        boolean semantic = status != GameplayPresetTransaction.Status.READY
                && status != GameplayPresetTransaction.Status.APPLIED
                && status != GameplayPresetTransaction.Status.NO_CHANGE
                || switch (pending.operation()) {
                    case SNAPSHOT -> status == GameplayPresetTransaction.Status.READY
                            && response.token() == null;
                    case PREVIEW -> status == GameplayPresetTransaction.Status.READY
                            && response.token() != null;
                    case APPLY -> status == GameplayPresetTransaction.Status.APPLIED
                            || status == GameplayPresetTransaction.Status.NO_CHANGE;
                };
        // On rejection the request stays pending, so a later matching response can still be
        // accepted.
        if (!semantic) return false;
        snapshot = response;
        pending = null;
        return true;
    }

    public synchronized GameplayPresetProtocol.Response snapshot() { return snapshot; }
    public synchronized void clear() { pending = null; snapshot = null; }
}
