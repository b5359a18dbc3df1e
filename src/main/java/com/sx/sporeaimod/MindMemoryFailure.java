/*
 * A memory view, export or import refused for a stated reason. The reason is a short key that the
 * memory screen shows as spore_ai.memory.<reason>.
 */
package com.sx.sporeaimod;

public final class MindMemoryFailure extends RuntimeException {
    private final String reason;

    public MindMemoryFailure(String reason) {
        super(reason);
        this.reason = reason;
    }

    public String reason() {
        return reason;
    }
}
