/*
 * One mind's affection for one player, always inside MIN_AFFECTION..MAX_AFFECTION. The on* methods
 * are the game events that move it; each adds a fixed step. The stage reads the value against the
 * configured thresholds (initial value, spore immunity, metamorphosis, yandere), so the same value
 * can fall in another stage when the settings change.
 */
package com.sx.sporeaimod;

import java.util.Locale;

public final class HiveAffection {
    /** Ordered from coldest to most attached; the prompt and personality policy read the name. */
    public enum Stage {
        /** Below the initial affection: the player has hurt the hive. */
        HOSTILE,
        /** From the initial affection up to the spore-immunity threshold. */
        CURIOUS,
        /** From spore immunity up to the metamorphosis requirement. */
        FRIENDLY,
        /** From the metamorphosis requirement up to the yandere threshold. */
        DEVOTED,
        /** At or above the yandere threshold. */
        OBSESSED
    }

    static final double CHAT = 0.5;
    static final double IMPORTANT_CHAT = 1.0;
    static final double EXPLICIT_LOCATION = 2.0;
    static final double RECIPE = 0.1;
    static final double IMPORTANT_RECIPE = 0.5;
    static final double MAJOR_ADVANCEMENT = 3.0;
    static final double IMPORTANT_ADVANCEMENT = 1.5;
    static final double NORMAL_ADVANCEMENT = 0.5;
    static final double PROTO_ATTACKED = -5.0;
    static final double SPORE_KILL = -1.0;
    static final double POWERFUL_SPORE_KILL = -3.0;
    static final double MOB_KILL = 0.2;
    static final double DANGEROUS_MOB_KILL = 1.0;
    static final double RUNNING_SAMPLE = -0.2;
    static final double IGNORING_HIVE = -1.0;

    private double value;

    /** Starts at the configured initial affection. */
    public HiveAffection() {
        this(HiveConfig.INITIAL_AFFECTION.get());
    }

    public HiveAffection(double initial) {
        set(initial);
    }

    public double get() {
        return value;
    }

    /** Clamped to the configured range. */
    public void set(double affection) {
        double min = HiveConfig.MIN_AFFECTION.get();
        double max = Math.max(min, HiveConfig.MAX_AFFECTION.get());
        value = Math.max(min, Math.min(max, affection));
    }

    public void remove(double amount) {
        set(value - amount);
    }

    public void onChat() { set(value + CHAT); }
    public void onImportantChat() { set(value + IMPORTANT_CHAT); }
    public void onExplicitLocation() { set(value + EXPLICIT_LOCATION); }
    public void onRecipeUnlocked(boolean important) { set(value + (important ? IMPORTANT_RECIPE : RECIPE)); }
    public void onMajorAdvancement() { set(value + MAJOR_ADVANCEMENT); }
    public void onImportantAdvancement() { set(value + IMPORTANT_ADVANCEMENT); }
    public void onNormalAdvancement() { set(value + NORMAL_ADVANCEMENT); }
    public void onProtoAttacked() { set(value + PROTO_ATTACKED); }
    public void onSporeKill(boolean powerful) { set(value + (powerful ? POWERFUL_SPORE_KILL : SPORE_KILL)); }
    public void onMobKill(boolean dangerous) { set(value + (dangerous ? DANGEROUS_MOB_KILL : MOB_KILL)); }
    public void onRunningSample() { set(value + RUNNING_SAMPLE); }
    public void onIgnoringHive() { set(value + IGNORING_HIVE); }

    public Stage stage() {
        if (value >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) return Stage.OBSESSED;
        if (value >= HiveConfig.METAMORPHOSIS_AFFECTION_REQ.get()) return Stage.DEVOTED;
        if (value >= HiveConfig.SPORE_IMMUNITY_AFFECTION_THRESHOLD.get()) return Stage.FRIENDLY;
        if (value >= HiveConfig.INITIAL_AFFECTION.get()) return Stage.CURIOUS;
        return Stage.HOSTILE;
    }

    /** The affection block of a dialogue prompt: value, range and stage. */
    public String toPrompt() {
        double max = HiveConfig.MAX_AFFECTION.get();
        return "\n========== 【当前好感阶段】 ==========\n"
                + "你对当前玩家的好感度：" + String.format(Locale.ROOT, "%.1f", value)
                + " / " + String.format(Locale.ROOT, "%.0f", max)
                + "；好感阶段：" + stage().name() + "（" + describe(stage()) + "）。\n"
                + "称呼、亲密程度和情绪强度不得超出这个阶段。\n";
    }

    private static String describe(Stage stage) {
        return switch (stage) {
            case HOSTILE -> "敌视：玩家伤害过你，保持戒备与冷淡";
            case CURIOUS -> "好奇：你在观察这个玩家，尚无信任";
            case FRIENDLY -> "友善：你愿意与玩家合作，孢子不再伤害他";
            case DEVOTED -> "依恋：你信任并在意玩家";
            case OBSESSED -> "执念：强烈的占有与依赖";
        };
    }
}
