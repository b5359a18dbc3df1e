// Stand-in for net.minecraft.Util (Minecraft): the platform, whose open-file/open-link actions only print what would be opened.
package net.minecraft;

import java.io.File;
import java.net.URI;
import java.util.Locale;

public class Util {
    private Util() {}

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        /**
         * Only prints; Minecraft's OS methods hand the URI or file to the system to open.
         */
        public void openUri(URI uri) { System.out.println("[open uri] " + uri); }
        public void openFile(File file) { System.out.println("[open file] " + file); }
        public void openUri(String uri) { System.out.println("[open uri] " + uri); }
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("solaris") || name.contains("sunos")) return OS.SOLARIS;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
