/*
 * Defines the fixed difficulty presets and the validated settings record they produce, plus a
 * field-by-field diff between two settings. Every Settings value, whether built here, by the short
 * constructor or by the protocol decoder, passes through the same range checks. select maps a
 * preset to its settings and passes CUSTOM input through unchanged. changes compares two settings
 * in a fixed key order and reports each difference as strings.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Immutable gameplay presets. */
public final class GameplayPresetRules {
    private GameplayPresetRules() {}

    /** Difficulty preset. */
    public enum Preset {
        PEACEFUL,
        BEGINNER,
        NORMAL,
        HARD,
        HELL,
        CUSTOM
    }

    /** Block-damage participation level. */
    public enum BlockDamage {
        NONE,
        ENEMY_WAR_ASSETS_ONLY,
        FULL_WAR_DAMAGE
    }

    /** Deployment and pursuit pacing settings. */
    public record Settings(int deploymentIntervalSeconds, int deploymentBatch, int activeFronts,
                           int unitsPerFront, int recoveryGraceSeconds,
                           boolean autonomousCalamities, BlockDamage blockDamage,
                           boolean pursuitEnabled, int pursuitIntervalSeconds,
                           int pursuitMaxUnits) {
        /** Enables pursuit every 180 seconds with at most 3 units. */
        public Settings(int interval, int batch, int fronts, int units, int grace,
                        boolean calamities, BlockDamage damage) {
            // The short form fills pursuit with enabled, a 180-second interval and 3 units, and
            // still goes through the full range checks.
            this(interval, batch, fronts, units, grace, calamities, damage, true, 180, 3);
        }

        /** Rejects invalid values instead of clamping them. */
        public Settings {
            // Bounds are inclusive, so a deployment interval of 0 or 86400 passes and 86401
            // throws.
            range(deploymentIntervalSeconds, 0, 86_400);
            range(deploymentBatch, 0, 64);
            range(activeFronts, 1, 16);
            range(unitsPerFront, 1, 128);
            range(recoveryGraceSeconds, 0, 3_600);
            Objects.requireNonNull(blockDamage);
            // Pursuit interval and unit count must stay in range even when pursuit is disabled,
            // which is why PEACEFUL still carries 180 and 3.
            range(pursuitIntervalSeconds, 10, 3_600);
            range(pursuitMaxUnits, 1, 16);
        }
    }

    /** One immutable setting difference. */
    public record Change(String key, String before, String after) {}

    public static Settings survival() {
        // Returns the same values as NORMAL through a new instance.
        return normal();
    }

    public static Settings normal() {
        // Uses the short constructor, so pursuit is enabled every 180 seconds with at most 3
        // units.
        return new Settings(30, 4, 3, 24, 180, true, BlockDamage.ENEMY_WAR_ASSETS_ONLY);
    }

    /** Selects an exact preset; CUSTOM keeps the caller supplied configuration. */
    public static Settings select(Preset preset, Settings custom) {
        Objects.requireNonNull(preset);
        // Custom is required even for fixed presets, although only CUSTOM returns it.
        Objects.requireNonNull(custom);
        return switch (preset) {
            case PEACEFUL -> new Settings(120, 2, 3, 24, 300, false,
                    BlockDamage.NONE, false, 180, 3);
            case BEGINNER -> new Settings(60, 2, 3, 24, 300, false,
                    BlockDamage.NONE, true, 360, 1);
            case NORMAL -> normal();
            case HARD -> new Settings(20, 4, 3, 24, 180, true,
                    BlockDamage.ENEMY_WAR_ASSETS_ONLY, true, 90, 3);
            case HELL -> new Settings(10, 4, 3, 24, 180, true,
                    BlockDamage.ENEMY_WAR_ASSETS_ONLY, true, 45, 3);
            // Returns the caller's instance as is. It was already range-checked when constructed.
            case CUSTOM -> custom;
        };
    }

    /** Returns every setting that differs, in declaration order. */
    public static List<Change> changes(Settings from, Settings to) {
        // Example: normal to HARD yields two changes, deploymentIntervalSeconds from 30 to 20 and
        // pursuitIntervalSeconds from 180 to 90. Identical settings give an empty list.
        Objects.requireNonNull(from);
        Objects.requireNonNull(to);
        var result = new ArrayList<Change>();
        add(result, "deploymentIntervalSeconds", from.deploymentIntervalSeconds(), to.deploymentIntervalSeconds());
        add(result, "deploymentBatch", from.deploymentBatch(), to.deploymentBatch());
        add(result, "activeFronts", from.activeFronts(), to.activeFronts());
        add(result, "unitsPerFront", from.unitsPerFront(), to.unitsPerFront());
        add(result, "recoveryGraceSeconds", from.recoveryGraceSeconds(), to.recoveryGraceSeconds());
        add(result, "autonomousCalamities", from.autonomousCalamities(), to.autonomousCalamities());
        add(result, "blockDamage", from.blockDamage(), to.blockDamage());
        add(result, "pursuitEnabled", from.pursuitEnabled(), to.pursuitEnabled());
        add(result, "pursuitIntervalSeconds", from.pursuitIntervalSeconds(), to.pursuitIntervalSeconds());
        add(result, "pursuitMaxUnits", from.pursuitMaxUnits(), to.pursuitMaxUnits());
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    private static void add(List<Change> changes, String key, Object from, Object to) {
        // Ints are boxed, so equals compares values. The before and after strings come from
        // toString, which gives enum names for blockDamage.
        if (!from.equals(to)) changes.add(new Change(key, from.toString(), to.toString()));
    }

    private static void range(int value, int minimum, int maximum) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException("preset setting outside allowed range");
        }
    }
}
