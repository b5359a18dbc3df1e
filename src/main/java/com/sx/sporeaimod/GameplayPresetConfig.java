/*
 * The gameplay settings in effect. GameplayPresetRuntime publishes what the world's preset file
 * holds; with nothing published the defaults apply.
 */
package com.sx.sporeaimod;

public final class GameplayPresetConfig {
    private static volatile GameplayPresetRules.Settings published;

    private GameplayPresetConfig() {
    }

    public static GameplayPresetRules.Settings defaults() {
        return GameplayPresetRules.survival();
    }

    /** Null goes back to the defaults. */
    public static void publish(GameplayPresetRules.Settings settings) {
        published = settings;
    }

    /** Never null. */
    public static GameplayPresetRules.Settings snapshot() {
        GameplayPresetRules.Settings current = published;
        return current == null ? defaults() : current;
    }

    public static int recoveryGraceSeconds() {
        return snapshot().recoveryGraceSeconds();
    }

    public static boolean pursuitEnabled() {
        return snapshot().pursuitEnabled();
    }

    public static int pursuitMaxUnits() {
        return snapshot().pursuitMaxUnits();
    }

    public static int pursuitIntervalSeconds() {
        return snapshot().pursuitIntervalSeconds();
    }
}
