/*
 * The mod's common settings, read from config/spore_ai-common.toml. Every value the mod reads is
 * defined here with its default; numbers are range-checked, and an out-of-range entry keeps the
 * default.
 */
package com.sx.sporeaimod;

import java.util.List;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Declares each setting on one shared ModConfigSpec builder and exposes it as a public static
 * handle that other code reads at runtime. Static fields initialize in textual order, so each
 * define call registers its key on B as the class loads. The static block then passes B to
 * WarCoreRaidConfig and MultiMindConfig so they can add their own entries, and only after that
 * does SPEC build the finished spec. Numeric entries carry inclusive bounds, enum entries accept
 * only the listed constants, and list entries accept only strings and may be empty.
 */
public final class HiveConfig {
    /**
     * Saved by constant name under AI_PROVIDER_PRESET, so renaming or removing a constant leaves
     * an existing file entry that no longer matches any value.
     */
    public enum AIProviderPreset { DEEPSEEK, ZHIPU_GLM, VOLCENGINE_DOUBAO, OPENAI, GOOGLE_GEMINI, ALIBABA_QWEN, CUSTOM, AUTO }

    /**
     * The value type of LETHAL_RESCUE_MODE, which defaults to TOTEM.
     */
    public enum RescueMode { TOTEM, TELEPORT }

    /**
     * The value type of LETHAL_RESCUE_TELEPORT_DESTINATION, which defaults to PLAYER_SPAWN.
     */
    public enum TeleportDestination { PLAYER_SPAWN, HIVE_NEARBY, HIVE_ORIGIN }

    /**
     * Must stay declared above every field that calls it, because static initializers run top to
     * bottom and a use before this line would find it null.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    // AI connection
    public static final ModConfigSpec.BooleanValue ENABLE_AI = B.define("ENABLE_AI", true);
    /**
     * The default DEEPSEEK preset goes with the default API_URL and MODEL strings below.
     */
    public static final ModConfigSpec.EnumValue<AIProviderPreset> AI_PROVIDER_PRESET = B.defineEnum("AI_PROVIDER_PRESET", AIProviderPreset.DEEPSEEK);
    /**
     * A plain string entry: only its type is checked, so any text is accepted without a format
     * check.
     */
    public static final ModConfigSpec.ConfigValue<String> API_URL = B.define("API_URL", "https://api.deepseek.com/chat/completions");
    /**
     * Has no validator beyond the string type, so a blank key passes loading unchanged.
     */
    public static final ModConfigSpec.ConfigValue<String> API_KEY = B.define("API_KEY", "");
    public static final ModConfigSpec.ConfigValue<String> MODEL = B.define("MODEL", "deepseek-chat");
    /**
     * A free string defaulting to "auto"; nothing here limits which language names are accepted.
     */
    public static final ModConfigSpec.ConfigValue<String> REPLY_LANGUAGE = B.define("REPLY_LANGUAGE", "auto");
    public static final ModConfigSpec.BooleanValue THINKING_ENABLED = B.define("THINKING_ENABLED", false);
    public static final ModConfigSpec.BooleanValue ENABLE_CHAT = B.define("ENABLE_CHAT", true);
    public static final ModConfigSpec.BooleanValue ENABLE_ACTIVE_CHAT = B.define("ENABLE_ACTIVE_CHAT", true);
    /**
     * Bounded to 10..3600 seconds, so an entry of 5 or 7200 is not kept.
     */
    public static final ModConfigSpec.IntValue THINK_INTERVAL_SECONDS = B.defineInRange("THINK_INTERVAL_SECONDS", 120, 10, 3600);
    public static final ModConfigSpec.BooleanValue SHOW_FAILURE_REASON = B.define("SHOW_FAILURE_REASON", true);

    // Affection, minds and players
    public static final ModConfigSpec.BooleanValue ENABLE_AFFECTION = B.define("ENABLE_AFFECTION", true);
    /**
     * Each affection bound is range-checked on its own, so nothing here keeps INITIAL between MIN
     * and MAX; for example INITIAL 300 with MAX 200 passes both checks.
     */
    public static final ModConfigSpec.DoubleValue INITIAL_AFFECTION = B.defineInRange("INITIAL_AFFECTION", 10.0, 0.0, 1000.0);
    /**
     * Shares the 0..1000 range with INITIAL_AFFECTION, while MIN_AFFECTION may go as low as -1000.
     */
    public static final ModConfigSpec.DoubleValue MAX_AFFECTION = B.defineInRange("MAX_AFFECTION", 200.0, 0.0, 1000.0);
    public static final ModConfigSpec.DoubleValue MIN_AFFECTION = B.defineInRange("MIN_AFFECTION", 0.0, -1000.0, 1000.0);
    /**
     * Declared as an integer although the affection values are doubles; both thresholds use the
     * range 0..1000 and are not checked against each other.
     */
    public static final ModConfigSpec.IntValue CALAMITY_AFFECTION_THRESHOLD = B.defineInRange("CALAMITY_AFFECTION_THRESHOLD", 120, 0, 1000);
    public static final ModConfigSpec.IntValue YANDERE_AFFECTION_THRESHOLD = B.defineInRange("YANDERE_AFFECTION_THRESHOLD", 180, 0, 1000);
    /**
     * A double threshold in the same 0..1000 range as the affection values it is compared with.
     */
    public static final ModConfigSpec.DoubleValue SPORE_IMMUNITY_AFFECTION_THRESHOLD = B.defineInRange("SPORE_IMMUNITY_AFFECTION_THRESHOLD", 50.0, 0.0, 1000.0);
    public static final ModConfigSpec.BooleanValue ENABLE_MULTIPLAYER = B.define("ENABLE_MULTIPLAYER", true);
    public static final ModConfigSpec.BooleanValue DYNAMIC_FAVORED_PLAYER = B.define("DYNAMIC_FAVORED_PLAYER", true);
    public static final ModConfigSpec.BooleanValue ALLOW_MULTIPLE_MIND_GIRL_ROMANCE = B.define("ALLOW_MULTIPLE_MIND_GIRL_ROMANCE", true);
    public static final ModConfigSpec.BooleanValue ENABLE_PLAYER_TRACKING = B.define("ENABLE_PLAYER_TRACKING", true);
    /**
     * Must be at least 1 second, so a zero sampling period cannot be configured.
     */
    public static final ModConfigSpec.IntValue TRACKING_SAMPLE_SECONDS = B.defineInRange("TRACKING_SAMPLE_SECONDS", 30, 1, 3600);
    public static final ModConfigSpec.BooleanValue AUTO_CREATE_PROTO = B.define("AUTO_CREATE_PROTO", true);
    /**
     * Up to one million; the underscores are only Java digit separators.
     */
    public static final ModConfigSpec.IntValue INITIAL_INFECTION_POINTS = B.defineInRange("INITIAL_INFECTION_POINTS", 100, 0, 1_000_000);
    /**
     * Zero is allowed, which permits a limit of no revives.
     */
    public static final ModConfigSpec.IntValue MAX_REVIVE_COUNT = B.defineInRange("MAX_REVIVE_COUNT", 3, 0, 100);
    /**
     * A double, so fractional minutes such as 2.5 are allowed, and 0 is accepted.
     */
    public static final ModConfigSpec.DoubleValue HIBERNATION_MINUTES = B.defineInRange("HIBERNATION_MINUTES", 10.0, 0.0, 1440.0);
    public static final ModConfigSpec.BooleanValue ENABLE_METAMORPHOSIS = B.define("ENABLE_METAMORPHOSIS", true);
    /**
     * Ranges over 0..1000 like the affection values.
     */
    public static final ModConfigSpec.DoubleValue METAMORPHOSIS_AFFECTION_REQ = B.defineInRange("METAMORPHOSIS_AFFECTION_REQ", 100.0, 0.0, 1000.0);
    public static final ModConfigSpec.BooleanValue ENABLE_MEMORY_PERSISTENCE = B.define("ENABLE_MEMORY_PERSISTENCE", true);
    public static final ModConfigSpec.BooleanValue ENABLE_MIND_CONFLICT_SYSTEM = B.define("ENABLE_MIND_CONFLICT_SYSTEM", true);
    /**
     * The three conflict-kill values work together: a per-kill amount, a cap, and a window length
     * that must be at least 1 second while the other two may be 0.
     */
    public static final ModConfigSpec.IntValue CONFLICT_KILL_NUTRIENTS = B.defineInRange("CONFLICT_KILL_NUTRIENTS", 5, 0, 10_000);
    public static final ModConfigSpec.IntValue CONFLICT_KILL_NUTRIENT_CAP = B.defineInRange("CONFLICT_KILL_NUTRIENT_CAP", 100, 0, 1_000_000);
    public static final ModConfigSpec.IntValue CONFLICT_KILL_NUTRIENT_WINDOW_SECONDS = B.defineInRange("CONFLICT_KILL_NUTRIENT_WINDOW_SECONDS", 600, 1, 86_400);

    // Costs in nutrients
    public static final ModConfigSpec.IntValue COST_BUFF_BASE = B.defineInRange("COST_BUFF_BASE", 10, 0, 100_000);
    /**
     * A per-level amount; total cost for a level count is left to the code that reads it.
     */
    public static final ModConfigSpec.IntValue COST_ENCHANT_PER_LEVEL = B.defineInRange("COST_ENCHANT_PER_LEVEL", 15, 0, 100_000);
    /**
     * An integer multiplier from 0 to 1000, so fractional scaling such as 1.5 cannot be written.
     */
    public static final ModConfigSpec.IntValue COST_ITEM_MULTIPLIER = B.defineInRange("COST_ITEM_MULTIPLIER", 1, 0, 1000);
    public static final ModConfigSpec.IntValue COST_LETHAL_RESCUE = B.defineInRange("COST_LETHAL_RESCUE", 50, 0, 100_000);
    public static final ModConfigSpec.IntValue COST_SUMMON_ENCHANTER = B.defineInRange("COST_SUMMON_ENCHANTER", 30, 0, 100_000);
    /**
     * Allows up to one million, a wider range than the other costs, which stop at 100,000.
     */
    public static final ModConfigSpec.IntValue COST_CALAMITY_BASE = B.defineInRange("COST_CALAMITY_BASE", 100, 0, 1_000_000);
    /**
     * The validator rejects any element that is not a string; an empty list is allowed and is the
     * default.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BUFF_BLACKLIST = B.defineListAllowEmpty("BUFF_BLACKLIST", List.of(), o -> o instanceof String);

    // Helpers and calamities
    public static final ModConfigSpec.BooleanValue ENABLE_AUTO_PROTECT_SUMMON = B.define("ENABLE_AUTO_PROTECT_SUMMON", false);
    /**
     * Bounded to 1..64, so the follow distance is never zero.
     */
    public static final ModConfigSpec.IntValue HELPER_FOLLOW_DISTANCE = B.defineInRange("HELPER_FOLLOW_DISTANCE", 8, 1, 64);
    public static final ModConfigSpec.IntValue HELPER_IDLE_DESPAWN_SECONDS = B.defineInRange("HELPER_IDLE_DESPAWN_SECONDS", 60, 1, 86_400);
    /**
     * At least 10 seconds per cycle.
     */
    public static final ModConfigSpec.IntValue HUNTING_CYCLE_SECONDS = B.defineInRange("HUNTING_CYCLE_SECONDS", 300, 10, 86_400);
    public static final ModConfigSpec.IntValue CALAMITY_GUARD_DISTANCE = B.defineInRange("CALAMITY_GUARD_DISTANCE", 16, 1, 256);
    /**
     * Zero is allowed for both calamity cooldowns; the war cooldown below has a separate entry
     * with a longer default.
     */
    public static final ModConfigSpec.IntValue CALAMITY_COOLDOWN_MINUTES = B.defineInRange("CALAMITY_COOLDOWN_MINUTES", 5, 0, 1440);
    public static final ModConfigSpec.IntValue WAR_CALAMITY_COOLDOWN_MINUTES = B.defineInRange("WAR_CALAMITY_COOLDOWN_MINUTES", 10, 0, 1440);
    public static final ModConfigSpec.IntValue CALAMITY_WOMB_MINIMUM_NUTRIENTS = B.defineInRange("CALAMITY_WOMB_MINIMUM_NUTRIENTS", 50, 0, 1_000_000);
    /**
     * Its lower bound is 1 rather than 0, unlike the other nutrient settings.
     */
    public static final ModConfigSpec.IntValue CALAMITY_NUTRIENT_PER_BIOMASS = B.defineInRange("CALAMITY_NUTRIENT_PER_BIOMASS", 1, 1, 10_000);
    public static final ModConfigSpec.BooleanValue PLAYER_CALAMITY_SKIP_CULTIVATION = B.define("PLAYER_CALAMITY_SKIP_CULTIVATION", false);
    public static final ModConfigSpec.BooleanValue REQUIRE_DEEP_WATER_FOR_AQUATIC_CALAMITIES = B.define("REQUIRE_DEEP_WATER_FOR_AQUATIC_CALAMITIES", false);
    public static final ModConfigSpec.BooleanValue PROTO_PROVOCATION_PURSUIT_ENABLED = B.define("PROTO_PROVOCATION_PURSUIT_ENABLED", true);
    /**
     * Accepts any strings; the entries are not checked against known units at load time.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PROTO_PURSUIT_UNITS = B.defineListAllowEmpty("PROTO_PURSUIT_UNITS", List.of(), o -> o instanceof String);

    // Lethal rescue
    public static final ModConfigSpec.BooleanValue LETHAL_RESCUE_FIRST = B.define("LETHAL_RESCUE_FIRST", true);
    public static final ModConfigSpec.EnumValue<RescueMode> LETHAL_RESCUE_MODE = B.defineEnum("LETHAL_RESCUE_MODE", RescueMode.TOTEM);
    public static final ModConfigSpec.EnumValue<TeleportDestination> LETHAL_RESCUE_TELEPORT_DESTINATION = B.defineEnum("LETHAL_RESCUE_TELEPORT_DESTINATION", TeleportDestination.PLAYER_SPAWN);
    /**
     * Bounded to 1..256 blocks.
     */
    public static final ModConfigSpec.IntValue LETHAL_RESCUE_TELEPORT_RADIUS = B.defineInRange("LETHAL_RESCUE_TELEPORT_RADIUS", 16, 1, 256);
    /**
     * A double, so fractional minutes are allowed; 0 is also accepted.
     */
    public static final ModConfigSpec.DoubleValue LETHAL_RESCUE_COOLDOWN_MINUTES = B.defineInRange("LETHAL_RESCUE_COOLDOWN_MINUTES", 5.0, 0.0, 1440.0);
    public static final ModConfigSpec.DoubleValue LETHAL_RESCUE_AFFECTION_THRESHOLD = B.defineInRange("LETHAL_RESCUE_AFFECTION_THRESHOLD", 80.0, 0.0, 1000.0);
    public static final ModConfigSpec.BooleanValue ENABLE_TOTEM_PERMADEATH_RESCUE = B.define("ENABLE_TOTEM_PERMADEATH_RESCUE", true);

    // Challenges
    public static final ModConfigSpec.BooleanValue CHALLENGE_ENABLED = B.define("CHALLENGE_ENABLED", true);
    /**
     * At least 1 active challenge, at most 64.
     */
    public static final ModConfigSpec.IntValue CHALLENGE_MAX_ACTIVE = B.defineInRange("CHALLENGE_MAX_ACTIVE", 4, 1, 64);

    // Memory compaction
    public static final ModConfigSpec.BooleanValue MEMORY_COMPACTION_ENABLED = B.define("MEMORY_COMPACTION_ENABLED", true);
    /**
     * Bounded below by 4.
     */
    public static final ModConfigSpec.IntValue MEMORY_COMPACTION_THRESHOLD = B.defineInRange("MEMORY_COMPACTION_THRESHOLD", 80, 4, 10_000);
    /**
     * The default 8192 equals the maximum, so this value can only be lowered, down to 1024.
     */
    public static final ModConfigSpec.IntValue MEMORY_COMPACTION_BYTES = B.defineInRange("MEMORY_COMPACTION_BYTES", 8192, 1024, 8192);
    public static final ModConfigSpec.IntValue MEMORY_CONTEXT_LIMIT = B.defineInRange("MEMORY_CONTEXT_LIMIT", 20, 1, 1000);
    public static final ModConfigSpec.IntValue MEMORY_COMPACTION_COOLDOWN = B.defineInRange("MEMORY_COMPACTION_COOLDOWN", 30, 0, 86_400);
    /**
     * Bounded to 1..16.
     */
    public static final ModConfigSpec.IntValue MEMORY_COMPACTION_REQUESTS = B.defineInRange("MEMORY_COMPACTION_REQUESTS", 1, 1, 16);
    public static final ModConfigSpec.IntValue MEMORY_COMPACTION_MIND_BUDGET = B.defineInRange("MEMORY_COMPACTION_MIND_BUDGET", 20, 1, 10_000);
    public static final ModConfigSpec.IntValue MEMORY_COMPACTION_SERVER_BUDGET = B.defineInRange("MEMORY_COMPACTION_SERVER_BUDGET", 100, 1, 100_000);
    public static final ModConfigSpec.BooleanValue MEMORY_MERGE_ENABLED = B.define("MEMORY_MERGE_ENABLED", true);
    /**
     * The group size and maximum level both lie in 2..8 and are not checked against each other.
     */
    public static final ModConfigSpec.IntValue MEMORY_MERGE_GROUP = B.defineInRange("MEMORY_MERGE_GROUP", 4, 2, 8);
    public static final ModConfigSpec.IntValue MEMORY_MERGE_MAX_LEVEL = B.defineInRange("MEMORY_MERGE_MAX_LEVEL", 3, 2, 8);

    // War
    public static final ModConfigSpec.BooleanValue ENABLE_WAR_AI_STRATEGY = B.define("ENABLE_WAR_AI_STRATEGY", false);
    /**
     * Both hourly limits accept 0.
     */
    public static final ModConfigSpec.IntValue WAR_AI_MAX_REQUESTS_PER_MIND_PER_HOUR = B.defineInRange("WAR_AI_MAX_REQUESTS_PER_MIND_PER_HOUR", 12, 0, 3600);
    public static final ModConfigSpec.IntValue WAR_AI_TOKEN_BUDGET_PER_MIND_PER_HOUR = B.defineInRange("WAR_AI_TOKEN_BUDGET_PER_MIND_PER_HOUR", 24_000, 0, 10_000_000);
    public static final ModConfigSpec.BooleanValue ENABLE_STRATEGIC_WAR_THEATER = B.define("ENABLE_STRATEGIC_WAR_THEATER", true);
    public static final ModConfigSpec.BooleanValue ENABLE_BACKGROUND_WAR_SIMULATION = B.define("ENABLE_BACKGROUND_WAR_SIMULATION", true);
    /**
     * At least 5 seconds between background passes.
     */
    public static final ModConfigSpec.IntValue BACKGROUND_WAR_INTERVAL_SECONDS = B.defineInRange("BACKGROUND_WAR_INTERVAL_SECONDS", 60, 5, 3600);
    /**
     * Between 1 and 64 campaigns for each pass.
     */
    public static final ModConfigSpec.IntValue BACKGROUND_WAR_MAX_CAMPAIGNS_PER_TICK = B.defineInRange("BACKGROUND_WAR_MAX_CAMPAIGNS_PER_TICK", 2, 1, 64);
    /**
     * Bounded to 16..2048 blocks.
     */
    public static final ModConfigSpec.IntValue WAR_SUPPLY_LINK_DISTANCE = B.defineInRange("WAR_SUPPLY_LINK_DISTANCE", 256, 16, 2048);
    public static final ModConfigSpec.IntValue WAR_NODE_CAPTURE_SECONDS = B.defineInRange("WAR_NODE_CAPTURE_SECONDS", 60, 5, 3600);
    /**
     * May be 0, unlike the other war timers in this group, whose minimums start at 5 or 10.
     */
    public static final ModConfigSpec.IntValue WAR_AI_EVENT_COALESCE_SECONDS = B.defineInRange("WAR_AI_EVENT_COALESCE_SECONDS", 5, 0, 60);
    public static final ModConfigSpec.IntValue WAR_STRATEGY_DECISION_INTERVAL_SECONDS = B.defineInRange("WAR_STRATEGY_DECISION_INTERVAL_SECONDS", 300, 10, 3600);
    /**
     * Its bounds 10..7200 are wider than the 10..3600 of the decision interval above.
     */
    public static final ModConfigSpec.IntValue WAR_AI_QUIET_BACKOFF_MAX_SECONDS = B.defineInRange("WAR_AI_QUIET_BACKOFF_MAX_SECONDS", 1800, 10, 7200);
    public static final ModConfigSpec.IntValue WAR_STALEMATE_MINUTES = B.defineInRange("WAR_STALEMATE_MINUTES", 20, 1, 1440);
    /**
     * A fraction in 0.5..1.0; the default 0.70 means seventy percent.
     */
    public static final ModConfigSpec.DoubleValue WAR_TERRITORIAL_VICTORY_SHARE = B.defineInRange("WAR_TERRITORIAL_VICTORY_SHARE", 0.70, 0.5, 1.0);
    public static final ModConfigSpec.IntValue WAR_TERRITORIAL_VICTORY_HOLD_MINUTES = B.defineInRange("WAR_TERRITORIAL_VICTORY_HOLD_MINUTES", 5, 1, 1440);
    public static final ModConfigSpec.BooleanValue ENABLE_WAR_CAMPAIGN_ESCALATION = B.define("ENABLE_WAR_CAMPAIGN_ESCALATION", true);
    public static final ModConfigSpec.BooleanValue ENABLE_WAR_PHASE_REGRESSION = B.define("ENABLE_WAR_PHASE_REGRESSION", true);
    public static final ModConfigSpec.BooleanValue ENABLE_ADVANCED_WAR_UNIT_TIERS = B.define("ENABLE_ADVANCED_WAR_UNIT_TIERS", false);
    /**
     * Each phase minimum accepts 0..86,400 seconds and is checked alone; the defaults rise 60,
     * 120, 180, 240.
     */
    public static final ModConfigSpec.IntValue WAR_MOBILIZATION_MIN_SECONDS = B.defineInRange("WAR_MOBILIZATION_MIN_SECONDS", 60, 0, 86_400);
    public static final ModConfigSpec.IntValue WAR_SKIRMISH_MIN_SECONDS = B.defineInRange("WAR_SKIRMISH_MIN_SECONDS", 120, 0, 86_400);
    public static final ModConfigSpec.IntValue WAR_BATTLE_MIN_SECONDS = B.defineInRange("WAR_BATTLE_MIN_SECONDS", 180, 0, 86_400);
    public static final ModConfigSpec.IntValue WAR_ESCALATION_MIN_SECONDS = B.defineInRange("WAR_ESCALATION_MIN_SECONDS", 240, 0, 86_400);
    /**
     * Like the phase minimums, bounded to 0..86,400 seconds.
     */
    public static final ModConfigSpec.IntValue WAR_CALAMITY_MIN_TOTAL_SECONDS = B.defineInRange("WAR_CALAMITY_MIN_TOTAL_SECONDS", 600, 0, 86_400);
    public static final ModConfigSpec.IntValue WAR_IDLE_DECAY_DELAY_SECONDS = B.defineInRange("WAR_IDLE_DECAY_DELAY_SECONDS", 300, 0, 86_400);
    public static final ModConfigSpec.IntValue WAR_REGRESSION_COOLDOWN_SECONDS = B.defineInRange("WAR_REGRESSION_COOLDOWN_SECONDS", 120, 0, 86_400);
    /**
     * Default promotion pressures rise 10, 35, 80, 150 across the four phases; each is
     * range-checked alone, so that order is not enforced.
     */
    public static final ModConfigSpec.DoubleValue WAR_MOBILIZATION_PROMOTION_PRESSURE = B.defineInRange("WAR_MOBILIZATION_PROMOTION_PRESSURE", 10.0, 0.0, 100_000.0);
    public static final ModConfigSpec.DoubleValue WAR_SKIRMISH_PROMOTION_PRESSURE = B.defineInRange("WAR_SKIRMISH_PROMOTION_PRESSURE", 35.0, 0.0, 100_000.0);
    public static final ModConfigSpec.DoubleValue WAR_BATTLE_PROMOTION_PRESSURE = B.defineInRange("WAR_BATTLE_PROMOTION_PRESSURE", 80.0, 0.0, 100_000.0);
    public static final ModConfigSpec.DoubleValue WAR_ESCALATION_PROMOTION_PRESSURE = B.defineInRange("WAR_ESCALATION_PROMOTION_PRESSURE", 150.0, 0.0, 100_000.0);
    /**
     * A decay amount per minute; 0 is accepted.
     */
    public static final ModConfigSpec.DoubleValue WAR_PRESSURE_DECAY_PER_MINUTE = B.defineInRange("WAR_PRESSURE_DECAY_PER_MINUTE", 10.0, 0.0, 100_000.0);
    /**
     * Default regression pressures fall 120, 60, 25, 5 from calamity down to skirmish; each is
     * checked alone.
     */
    public static final ModConfigSpec.DoubleValue WAR_REGRESSION_CALAMITY_PRESSURE = B.defineInRange("WAR_REGRESSION_CALAMITY_PRESSURE", 120.0, 0.0, 100_000.0);
    public static final ModConfigSpec.DoubleValue WAR_REGRESSION_ESCALATION_PRESSURE = B.defineInRange("WAR_REGRESSION_ESCALATION_PRESSURE", 60.0, 0.0, 100_000.0);
    public static final ModConfigSpec.DoubleValue WAR_REGRESSION_BATTLE_PRESSURE = B.defineInRange("WAR_REGRESSION_BATTLE_PRESSURE", 25.0, 0.0, 100_000.0);
    public static final ModConfigSpec.DoubleValue WAR_REGRESSION_SKIRMISH_PRESSURE = B.defineInRange("WAR_REGRESSION_SKIRMISH_PRESSURE", 5.0, 0.0, 100_000.0);
    /**
     * The pressure amounts for single events share the bounds 0..10,000; their defaults run from 1
     * for a unit attack to 40 for a destroyed core.
     */
    public static final ModConfigSpec.DoubleValue WAR_PRESSURE_UNIT_ATTACK = B.defineInRange("WAR_PRESSURE_UNIT_ATTACK", 1.0, 0.0, 10_000.0);
    public static final ModConfigSpec.DoubleValue WAR_PRESSURE_UNIT_KILL = B.defineInRange("WAR_PRESSURE_UNIT_KILL", 5.0, 0.0, 10_000.0);
    public static final ModConfigSpec.DoubleValue WAR_PRESSURE_MIND_GIRL_ATTACK = B.defineInRange("WAR_PRESSURE_MIND_GIRL_ATTACK", 12.0, 0.0, 10_000.0);
    public static final ModConfigSpec.DoubleValue WAR_PRESSURE_CORE_ATTACK = B.defineInRange("WAR_PRESSURE_CORE_ATTACK", 15.0, 0.0, 10_000.0);
    public static final ModConfigSpec.DoubleValue WAR_PRESSURE_CORE_DESTROYED = B.defineInRange("WAR_PRESSURE_CORE_DESTROYED", 40.0, 0.0, 10_000.0);
    /**
     * A multiplier in 0..100 with a default of 2.0.
     */
    public static final ModConfigSpec.DoubleValue BREAK_TRUCE_PENALTY_MULTIPLIER = B.defineInRange("BREAK_TRUCE_PENALTY_MULTIPLIER", 2.0, 0.0, 100.0);
    /**
     * Defaults double at almost every step: 20, 50, 100, 200, 400; each tier is checked alone.
     */
    public static final ModConfigSpec.IntValue WAR_NUTRIENT_TIER_1 = B.defineInRange("WAR_NUTRIENT_TIER_1", 20, 0, 1_000_000);
    public static final ModConfigSpec.IntValue WAR_NUTRIENT_TIER_2 = B.defineInRange("WAR_NUTRIENT_TIER_2", 50, 0, 1_000_000);
    public static final ModConfigSpec.IntValue WAR_NUTRIENT_TIER_3 = B.defineInRange("WAR_NUTRIENT_TIER_3", 100, 0, 1_000_000);
    public static final ModConfigSpec.IntValue WAR_NUTRIENT_TIER_4 = B.defineInRange("WAR_NUTRIENT_TIER_4", 200, 0, 1_000_000);
    public static final ModConfigSpec.IntValue WAR_NUTRIENT_TIER_5 = B.defineInRange("WAR_NUTRIENT_TIER_5", 400, 0, 1_000_000);
    /**
     * The five tier lists default to empty and accept any strings.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_TIER_1_UNITS = B.defineListAllowEmpty("WAR_TIER_1_UNITS", List.of(), o -> o instanceof String);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_TIER_2_UNITS = B.defineListAllowEmpty("WAR_TIER_2_UNITS", List.of(), o -> o instanceof String);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_TIER_3_UNITS = B.defineListAllowEmpty("WAR_TIER_3_UNITS", List.of(), o -> o instanceof String);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_TIER_4_UNITS = B.defineListAllowEmpty("WAR_TIER_4_UNITS", List.of(), o -> o instanceof String);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_TIER_5_UNITS = B.defineListAllowEmpty("WAR_TIER_5_UNITS", List.of(), o -> o instanceof String);

    static {
        // These two calls must come after every field above and before SPEC, so that the entries
        // they add are in the built spec.
        WarCoreRaidConfig.define(B);
        MultiMindConfig.define(B);
    }

    /**
     * Builds the spec from everything added to B so far, so an entry defined later in class
     * initialization would not be part of it.
     */
    public static final ModConfigSpec SPEC = B.build();

    /**
     * Private and empty, since the class only holds static handles.
     */
    private HiveConfig() {
    }
}
