/*
 * Core-raid settings; they exist once define has added them to a spec, and are null before.
 */
package com.sx.sporeaimod;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class WarCoreRaidConfig {
    /** A mind holding at most this many nutrients is weak enough to be a core-raid target. */
    public static ModConfigSpec.IntValue WEAK_NUTRIENTS;

    private WarCoreRaidConfig() {
    }

    public static void define(ModConfigSpec.Builder builder) {
        WEAK_NUTRIENTS = builder.defineInRange("WAR_CORE_RAID_WEAK_NUTRIENTS", 20, 0, 1_000_000);
    }
}
