/*
 * Reads what an earned advancement means to the hive, from its id alone. Recipe unlocks only move
 * affection (important ones for key items). The mod's own advancements and tab roots are ignored,
 * so granting them never feeds back into the conversation. Every other advancement becomes an
 * event whose intensity comes from a table of notable vanilla advancements or, failing that, from
 * its tab; intensity 9 and up is major, 7 and 8 important, and those two tiers are urgent.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public final class AdvancementAnalyzer {
    static final int MAJOR = 9;
    static final int IMPORTANT = 7;

    private static final Map<String, Integer> KNOWN = Map.ofEntries(
            Map.entry("minecraft:end/kill_dragon", 10),
            Map.entry("minecraft:nether/all_effects", 10),
            Map.entry("minecraft:story/enter_the_end", 9),
            Map.entry("minecraft:end/elytra", 9),
            Map.entry("minecraft:end/dragon_egg", 9),
            Map.entry("minecraft:nether/create_full_beacon", 9),
            Map.entry("minecraft:nether/summon_wither", 9),
            Map.entry("minecraft:nether/netherite_armor", 9),
            Map.entry("minecraft:adventure/kill_all_mobs", 9),
            Map.entry("minecraft:adventure/adventuring_time", 9),
            Map.entry("minecraft:adventure/totem_of_undying", 9),
            Map.entry("minecraft:story/enter_the_nether", 8),
            Map.entry("minecraft:nether/obtain_ancient_debris", 8),
            Map.entry("minecraft:nether/create_beacon", 8),
            Map.entry("minecraft:end/find_end_city", 8),
            Map.entry("minecraft:adventure/hero_of_the_village", 8),
            Map.entry("minecraft:story/mine_diamond", 7),
            Map.entry("minecraft:story/enchant_item", 7),
            Map.entry("minecraft:story/shiny_gear", 7),
            Map.entry("minecraft:story/cure_zombie_villager", 7),
            Map.entry("minecraft:nether/find_fortress", 7),
            Map.entry("minecraft:nether/find_bastion", 7),
            Map.entry("minecraft:nether/get_wither_skull", 7),
            Map.entry("minecraft:end/enter_end_gateway", 7));
    private static final Map<String, Integer> BY_TAB = Map.of(
            "story", 5, "nether", 5, "end", 6, "adventure", 4, "husbandry", 3);
    private static final int OTHER = 4;
    private static final List<String> IMPORTANT_RECIPE_WORDS = List.of("diamond", "netherite", "enchanting_table",
            "beacon", "anvil", "brewing_stand", "end_crystal", "respawn_anchor", "conduit", "ender_chest",
            "shulker_box");

    private AdvancementAnalyzer() {
    }

    public static boolean isRecipeAdvancement(AdvancementHolder advancement) {
        return advancement != null && advancement.id().getPath().startsWith("recipes/");
    }

    /** A recipe for one of the game's key items. */
    public static boolean isImportantRecipe(AdvancementHolder advancement) {
        if (!isRecipeAdvancement(advancement)) return false;
        String path = advancement.id().getPath();
        return IMPORTANT_RECIPE_WORDS.stream().anyMatch(path::contains);
    }

    /** The mod's own advancements and every tab root. */
    public static boolean shouldIgnore(AdvancementHolder advancement) {
        if (advancement == null) return true;
        ResourceLocation id = advancement.id();
        return "spore_ai".equals(id.getNamespace()) || id.getPath().equals("root") || id.getPath().endsWith("/root");
    }

    /** The event for an advancement, or null for recipes and ignored ones. */
    public static HiveEvent analyze(AdvancementHolder advancement, long gameTime) {
        if (shouldIgnore(advancement) || isRecipeAdvancement(advancement)) return null;
        String id = advancement.id().toString();
        int intensity = intensity(advancement.id());
        String tier = intensity >= MAJOR ? "重大成就" : intensity >= IMPORTANT ? "重要成就" : "普通成就";
        return new HiveEvent(HiveEvent.Type.OTHER, gameTime,
                "【玩家成就事实】玩家刚刚真实达成了进度 " + id + "（" + tier + "）。", intensity,
                intensity >= IMPORTANT);
    }

    static int intensity(ResourceLocation id) {
        Integer known = KNOWN.get(id.toString());
        if (known != null) return known;
        if (!"minecraft".equals(id.getNamespace())) return OTHER;
        String path = id.getPath();
        int slash = path.indexOf('/');
        return BY_TAB.getOrDefault(slash < 0 ? path : path.substring(0, slash), OTHER);
    }
}
