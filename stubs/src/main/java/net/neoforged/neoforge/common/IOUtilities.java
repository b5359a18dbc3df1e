// Stand-in for net.neoforged.neoforge.common.IOUtilities (NeoForge): the stand-in writes synchronously, so there is nothing to wait for.
package net.neoforged.neoforge.common;

public final class IOUtilities {
    private IOUtilities() {
    }

    public static void waitUntilIOWorkerComplete() {
    }
}
