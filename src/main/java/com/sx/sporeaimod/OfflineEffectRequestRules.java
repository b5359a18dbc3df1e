/*
 * Parses chat requests for a potion-style buff or an enchantment into kind, id and level. Buff
 * prefixes are tried before enchant prefixes; text with neither is NONE, and any malformed request
 * is INVALID with an empty id and level 0.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;

public final class OfflineEffectRequestRules {
    public enum Kind { NONE, INVALID, BUFF, ENCHANT }
    public record Request(Kind kind, String id, int level) {}
    public static final List<String> BUFFS = List.of("speed", "strength", "resistance", "regeneration", "water_breathing", "night_vision", "haste", "absorption");
    private OfflineEffectRequestRules() {}

    public static Request parse(String raw) {
        if (raw == null) return new Request(Kind.NONE, "", 0);
        String s = raw.trim().toLowerCase(Locale.ROOT); String rest = null; Kind kind = Kind.NONE;
        for (String p : List.of("请求效果", "request buff", "запрос эффекта", "効果要求", "demander effet", "effekt anfordern")) if (s.equals(p) || s.startsWith(p + " ")) { rest = s.substring(p.length()).trim(); kind = Kind.BUFF; break; }
        if (rest == null) for (String p : List.of("请求附魔", "request enchant", "запрос чар", "エンチャント要求", "demander enchantement", "verzauberung anfordern")) if (s.equals(p) || s.startsWith(p + " ")) { rest = s.substring(p.length()).trim(); kind = Kind.ENCHANT; break; }
        if (rest == null) return new Request(Kind.NONE, "", 0);
        if (raw.length() > 256 || rest.isEmpty()) return new Request(Kind.INVALID, "", 0);
        // At most an id and a level are allowed, e.g. "request buff speed 2" becomes BUFF, speed,
        // 2.
        String[] parts = rest.split("\\s+"); if (parts.length > 2) return new Request(Kind.INVALID, "", 0);
        String id = parts[0];
        if (kind == Kind.BUFF) {
            // A minecraft: prefix is stripped so that ids match the bare names in BUFFS; any other
            // namespace fails the lookup.
            if (id.startsWith("minecraft:")) id = id.substring("minecraft:".length());
            if (!BUFFS.contains(id)) return new Request(Kind.INVALID, "", 0);
        } else {
            // Enchant ids without a namespace get minecraft:, then must be a lowercase namespaced
            // id.
            if (!id.contains(":")) id = "minecraft:" + id;
            if (!id.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) return new Request(Kind.INVALID, "", 0);
        }
        // The level defaults to 1; buffs accept 1 to 5 and enchants 1 to 255, while a non-numeric
        // or overflowing level throws NumberFormatException and becomes INVALID.
        try { int level = parts.length == 2 ? Integer.parseInt(parts[1]) : 1; return level >= 1 && level <= (kind == Kind.BUFF ? 5 : 255) ? new Request(kind, id, level) : new Request(Kind.INVALID, "", 0); }
        catch (NumberFormatException e) { return new Request(Kind.INVALID, "", 0); }
    }
}
