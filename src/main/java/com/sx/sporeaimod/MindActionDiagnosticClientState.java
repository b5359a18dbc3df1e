/*
 * Client-side holder for one outstanding diagnostic request and the response that answered it.
 * begin records the request id and wipes earlier results. accept keeps only a response whose id
 * matches the pending one and then clears the pending id, so late or repeated replies are ignored.
 * All methods synchronize on the instance.
 */
package com.sx.sporeaimod;

import java.util.Objects;
import java.util.UUID;

public final class MindActionDiagnosticClientState {
    private UUID pending;
    private MindActionDiagnosticProtocol.Response snapshot;
    private boolean limited;

    public synchronized void begin(UUID request) {
        pending = Objects.requireNonNull(request);
        snapshot = null; limited = false;
    }

    public synchronized boolean accept(MindActionDiagnosticProtocol.Response response) {
        if (response == null || !response.requestId().equals(pending)) return false;
        pending = null; snapshot = response; limited = false; return true;
    }

    public synchronized MindActionDiagnosticProtocol.Response snapshot() { return snapshot; }

    /**
     * Stores a synthetic denied response for the pending request and flags it as rate limited; it
     * fails if the id is not the pending one.
     */
    public synchronized boolean acceptLimited(UUID request) {
        if (!accept(MindActionDiagnosticProtocol.Response.denied(request))) return false;
        limited = true;
        return true;
    }

    public synchronized boolean rateLimited() { return limited; }

    public synchronized void clear() {
        pending = null; snapshot = null; limited = false;
    }
}
