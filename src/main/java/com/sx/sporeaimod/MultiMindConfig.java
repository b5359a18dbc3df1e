/*
 * Settings for how players share minds' AI profiles. They exist once define has added them to a
 * spec and are null before; readers fall back to HYBRID and an empty allowlist.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class MultiMindConfig {
    /** Who besides operators may change a mind's AI profiles. */
    public static ModConfigSpec.EnumValue<MindAIProfilePermissionMode> AI_PROFILE_PERMISSION_MODE;
    /** Player UUIDs or names allowed to change AI profiles under GLOBAL_ALLOWLIST and HYBRID. */
    public static ModConfigSpec.ConfigValue<List<? extends String>> AI_PROFILE_ALLOWLIST;

    private MultiMindConfig() {
    }

    public static void define(ModConfigSpec.Builder builder) {
        AI_PROFILE_PERMISSION_MODE = builder.defineEnum("AI_PROFILE_PERMISSION_MODE", MindAIProfilePermissionMode.HYBRID);
        AI_PROFILE_ALLOWLIST = builder.defineListAllowEmpty("AI_PROFILE_ALLOWLIST", List.of(), o -> o instanceof String);
    }
}
