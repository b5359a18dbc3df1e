/*
 * Turns the REPLY_LANGUAGE setting and the player's game locale into prompt text. normalize maps a
 * setting or locale ("zh_cn", "en-US", "English", "中文") to a language tag such as "zh-CN" or "en",
 * or to "auto" when it names none. systemGuidance is the stable line in the system prompt;
 * directive is the per-request line that names the language to use for one player.
 */
package com.sx.sporeaimod.ai;

import java.util.Locale;
import java.util.Map;

public final class ReplyLanguagePolicy {
    public static final String AUTO = "auto";
    private static final Map<String, String> NAMES = Map.ofEntries(
            Map.entry("english", "en"), Map.entry("chinese", "zh-CN"), Map.entry("中文", "zh-CN"),
            Map.entry("简体中文", "zh-CN"), Map.entry("simplified chinese", "zh-CN"),
            Map.entry("繁體中文", "zh-TW"), Map.entry("繁体中文", "zh-TW"), Map.entry("traditional chinese", "zh-TW"),
            Map.entry("japanese", "ja"), Map.entry("日本語", "ja"), Map.entry("korean", "ko"), Map.entry("한국어", "ko"),
            Map.entry("russian", "ru"), Map.entry("русский", "ru"), Map.entry("german", "de"), Map.entry("deutsch", "de"),
            Map.entry("french", "fr"), Map.entry("français", "fr"), Map.entry("spanish", "es"), Map.entry("español", "es"),
            Map.entry("portuguese", "pt"), Map.entry("português", "pt"));

    private ReplyLanguagePolicy() {
    }

    /**
     * Returns "auto" or a tag matching [A-Za-z]{2,8}(-[A-Za-z0-9]{1,8})* of at most 35 characters:
     * the language in lower case, a two-letter region in upper case, a four-letter script in
     * title case. "zh_cn" gives "zh-CN"; blank, "auto" and unknown names give "auto".
     */
    public static String normalize(String value) {
        if (value == null) return AUTO;
        String trimmed = value.trim();
        if (trimmed.isEmpty() || trimmed.equalsIgnoreCase(AUTO)) return AUTO;
        String named = NAMES.get(trimmed.toLowerCase(Locale.ROOT));
        if (named != null) return named;
        String tag = trimmed.replace('_', '-');
        if (tag.length() > 35 || !tag.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{1,8})*")) return AUTO;
        String[] parts = tag.split("-");
        StringBuilder out = new StringBuilder(parts[0].toLowerCase(Locale.ROOT));
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            if (part.length() == 2 && part.chars().allMatch(Character::isLetter)) part = part.toUpperCase(Locale.ROOT);
            else if (part.length() == 4 && part.chars().allMatch(Character::isLetter))
                part = part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1).toLowerCase(Locale.ROOT);
            else part = part.toLowerCase(Locale.ROOT);
            out.append('-').append(part);
        }
        return out.toString();
    }

    /**
     * The system-prompt line. It depends only on the setting, so it stays the same from request
     * to request.
     */
    public static String systemGuidance(String configured) {
        String tag = normalize(configured);
        if (tag.equals(AUTO)) {
            return "Reply language: write player-visible text (response, memory) in the language of the player's "
                    + "latest message; if that is unclear, use the player's game language named in the request. "
                    + "JSON keys and enum values stay in English.";
        }
        return "Reply language: write player-visible text (response, memory) in " + label(tag)
                + ", whatever language the player uses. JSON keys and enum values stay in English.";
    }

    /**
     * The per-request line: the configured language wins; with "auto" the player's game locale is
     * used, and without either the model follows the player's own words.
     */
    public static String directive(String configured, String clientLocale) {
        String tag = normalize(configured);
        if (tag.equals(AUTO)) tag = normalize(clientLocale);
        if (tag.equals(AUTO)) return "【回复语言】使用玩家最近一句话所用的语言回复。";
        return "【回复语言】用 " + label(tag) + " 写出所有玩家可见的文字（response、memory）；JSON 字段名与枚举值保持英文。";
    }

    // "zh-CN" gives "zh-CN (Chinese (China))".
    private static String label(String tag) {
        String name = Locale.forLanguageTag(tag).getDisplayName(Locale.ENGLISH);
        return name.isBlank() || name.equalsIgnoreCase(tag) ? tag : tag + " (" + name + ")";
    }
}
