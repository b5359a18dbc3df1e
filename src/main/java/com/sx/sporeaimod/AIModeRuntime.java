/*
 * Whether AI mode is on for the running server, and the tickets requests carry to prove they were
 * started under the mode still in force. Each server start, stop and mode change installs a new
 * AIModeEpoch, so tickets from before stop being accepted. commit runs its action under the same
 * lock a mode change takes, so an action either runs before the change or not at all.
 * AIModeSettingsService binds the server and flips the mode.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIModeEpoch;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;

public final class AIModeRuntime {
    private static final Object LOCK = new Object();
    private static long sequence;
    private static volatile AIModeEpoch current = new AIModeEpoch(null, false, 0L);

    private AIModeRuntime() {
    }

    /** The ticket of whichever server is bound; null while AI mode is off. */
    public static AIModeEpoch.Ticket captureCurrent() {
        return current.ticket();
    }

    /** Null while AI mode is off, or when server is not the bound server. */
    public static AIModeEpoch.Ticket capture(MinecraftServer server) {
        AIModeEpoch epoch = current;
        return server != null && epoch.server() == server ? epoch.ticket() : null;
    }

    public static boolean accepts(AIModeEpoch.Ticket ticket) {
        return ticket != null && current.ticket() == ticket;
    }

    /**
     * Runs the action and returns true only while the ticket is accepted. Nested commits on the
     * same thread are fine; the lock is reentrant.
     */
    public static boolean commit(AIModeEpoch.Ticket ticket, Runnable action) {
        Objects.requireNonNull(action, "action");
        synchronized (LOCK) {
            if (!accepts(ticket)) return false;
            action.run();
            return true;
        }
    }

    /** The same object until the AI settings change (mode flip, server start or stop). */
    public static Object settingsRevision() {
        return current;
    }

    static boolean enabled(MinecraftServer server) {
        AIModeEpoch epoch = current;
        return server != null && epoch.server() == server && epoch.enabled();
    }

    static boolean bound(MinecraftServer server) {
        return server != null && current.server() == server;
    }

    static void open(MinecraftServer server, boolean enabled) {
        synchronized (LOCK) {
            install(server, enabled);
        }
    }

    static void close(MinecraftServer server) {
        synchronized (LOCK) {
            if (current.server() == server) install(null, false);
        }
    }

    /** False when server is not the bound server; a flip to the current state changes nothing. */
    static boolean set(MinecraftServer server, boolean enabled) {
        synchronized (LOCK) {
            if (server == null || current.server() != server) return false;
            if (current.enabled() != enabled) install(server, enabled);
            return true;
        }
    }

    private static void install(MinecraftServer server, boolean enabled) {
        current = new AIModeEpoch(server, enabled, ++sequence);
    }
}
