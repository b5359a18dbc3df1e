/*
 * One stretch of AI mode on one server: which server it belongs to, whether AI mode is on, and the
 * single ticket handed out while it lasts. AIModeRuntime replaces the epoch on every server start,
 * stop and mode change, so a ticket compares equal to the current one only until then.
 */
package com.sx.sporeaimod.ai;

import net.minecraft.server.MinecraftServer;

public final class AIModeEpoch {
    private final MinecraftServer server;
    private final boolean enabled;
    private final long sequence;
    private final Ticket ticket;

    /** The epoch number only tells epochs apart in logs; identity is what counts. */
    public AIModeEpoch(MinecraftServer server, boolean enabled, long sequence) {
        this.server = server;
        this.enabled = enabled;
        this.sequence = sequence;
        // No server or AI mode off: there is nothing to capture.
        this.ticket = server != null && enabled ? new Ticket(this) : null;
    }

    public MinecraftServer server() {
        return server;
    }

    public boolean enabled() {
        return enabled;
    }

    public long sequence() {
        return sequence;
    }

    /** Null while AI mode is off or no server is bound. */
    public Ticket ticket() {
        return ticket;
    }

    @Override
    public String toString() {
        return "AIModeEpoch[" + sequence + (enabled ? ", on" : ", off") + "]";
    }

    /** Opaque proof that a request was started under this epoch; compared by identity. */
    public static final class Ticket {
        private final AIModeEpoch epoch;

        private Ticket(AIModeEpoch epoch) {
            this.epoch = epoch;
        }

        public AIModeEpoch epoch() {
            return epoch;
        }

        @Override
        public String toString() {
            return "AIModeEpoch.Ticket[" + epoch.sequence + "]";
        }
    }
}
