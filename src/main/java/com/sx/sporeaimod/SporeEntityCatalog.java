/*
 * The Spore units and calamities a mind may name in a model reply, with the Chinese and English
 * words players use for them. selectAiCatalog picks the entries a request needs: an entry named
 * outright (its id, path or name) scores highest, then entries whose role words occur in the
 * query; calamities match by role only when the query asks for a calamity. With no match at all the ordinary units are offered in table order, or the calamities
 * when the query asks for one. The excerpt lists exact ids, because the reply's unit and
 * wish_calamity fields must hold one of them. The capability form narrows the excerpt to what the
 * request was routed for. fuzzyMatchId and resolveAllowedUnitMention turn a model's free text back
 * into a table id, and displayName names an id through the host mod's entity translation key.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIActionCapability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class SporeEntityCatalog {
    /** First line of every AI excerpt, so a prompt that already holds one can be recognised. */
    public static final String AI_CATALOG_HEADER = "【孢子实体图鉴】unit 与 wish_calamity 只能填写下列精确ID：";
    private static final int NAMED_SCORE = 10;
    private static final int ROLE_SCORE = 3;

    private record Entry(String id, String name, String role, boolean calamity,
                         List<String> names, List<String> roleWords) {
        String path() {
            return id.substring(id.indexOf(':') + 1);
        }
    }

    private static final List<Entry> AI_ENTRIES = List.of(
            unit("spore:inf_human", "感染者", "基础步兵，造价低、适合人海", List.of("感染者", "感染人"),
                    List.of("步兵", "炮灰", "人海", "便宜", "数量")),
            unit("spore:knight", "菌骑士", "近战重甲，正面护卫", List.of("骑士"),
                    List.of("保镖", "护卫", "近战", "坦克", "肉盾", "保护", "bodyguard")),
            unit("spore:vanguard", "先锋", "近战突击，冲在最前", List.of("先锋"),
                    List.of("突击", "冲锋", "近战", "进攻")),
            unit("spore:wendigo", "温迪戈", "高速近战追击", List.of("温迪戈"),
                    List.of("追击", "速度", "快")),
            unit("spore:leaper", "跳跃者", "跳扑突袭，也会狩猎", List.of("跳跃者"),
                    List.of("突袭", "狩猎", "打猎")),
            unit("spore:scamper", "窜行者", "小型快速，会狩猎", List.of("窜行者"),
                    List.of("狩猎", "打猎", "小型")),
            unit("spore:spitter", "喷吐者", "远程酸液火力", List.of("喷吐者"),
                    List.of("远程", "火力", "射击", "输出", "洗地")),
            unit("spore:braurei", "布劳雷", "强力近战，常随增益出现", List.of("布劳雷"),
                    List.of("增益", "buff", "强力")),
            unit("spore:vigil", "守望者", "侦察哨兵，远距离观察", List.of("守望者", "哨兵"),
                    List.of("侦察", "侦查", "观察", "探路", "scout")),
            unit("spore:delusioner", "迷惑者", "施法单位，可担任附魔师或祭祀者", List.of("迷惑者"),
                    List.of("附魔师", "祭祀", "施法", "法师")),
            unit("spore:inf_evoker", "菌染唤魔者", "施法战斗单位，不是祭祀者", List.of("菌染唤魔者", "唤魔者"),
                    List.of("施法", "法师")),
            calamity("spore:sieger", "攻城者", "陆地攻城", List.of("攻城", "拆")),
            calamity("spore:howitzer", "榴弹巨炮", "远程炮击", List.of("炮击", "远程", "火力")),
            calamity("spore:stahl", "钢铁巨兽", "重装陆地", List.of("重装", "钢铁")),
            calamity("spore:hohlfresser", "掘洞者", "陆地掘进", List.of("地下", "挖")),
            calamity("spore:gazenbreacher", "破浪者", "水生，需要深水", List.of("水", "海")),
            calamity("spore:kraken", "海妖", "水生，需要深水", List.of("水", "海")),
            calamity("spore:grakensenker", "沉没者", "水生，需要深水", List.of("水", "海")),
            calamity("spore:leviathan", "利维坦", "水生，需要深水", List.of("水", "海")),
            calamity("spore:hindenburg", "兴登堡", "空中", List.of("空中", "飞")),
            calamity("spore:verfall", "腐朽者", "空中", List.of("空中", "飞")),
            calamity("spore:verfalldrache", "腐朽之龙", "巨龙", List.of("龙")));

    private SporeEntityCatalog() {
    }

    /**
     * explicitUnitId is the one entry the query named outright, or empty when it named none or
     * several. The two-argument form is the empty selection.
     */
    public record AiCatalogSelection(String text, int count, String explicitUnitId) {
        public AiCatalogSelection {
            text = text == null ? "" : text;
            count = Math.max(0, count);
            explicitUnitId = explicitUnitId == null ? "" : explicitUnitId;
        }

        public AiCatalogSelection(String text, int count) {
            this(text, count, "");
        }
    }

    /**
     * At most limit entries, best score first and table order among equals. A limit of 0 or less
     * lists nothing but still reports the named entry.
     */
    public static AiCatalogSelection selectAiCatalog(String query, int limit) {
        return select(query, limit, true, true, false);
    }

    /**
     * Only calamities (always counted as asked for) for a request routed to CALAMITY alone, only
     * ordinary units for SUMMON alone, both kinds otherwise. The named entry is reported whichever
     * kinds are listed.
     */
    public static AiCatalogSelection selectAiCatalog(String query, int limit,
                                                     Set<AIActionCapability> capabilities) {
        boolean summon = capabilities != null && capabilities.contains(AIActionCapability.SUMMON);
        boolean calamity = capabilities != null && capabilities.contains(AIActionCapability.CALAMITY);
        return select(query, limit, summon || !calamity, calamity || !summon, calamity && !summon);
    }

    private static AiCatalogSelection select(String query, int limit, boolean units, boolean calamities,
                                             boolean calamityRoute) {
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        boolean wantsCalamity = calamityRoute || q.contains("灾厄") || q.contains("calamity") || q.contains("boss");
        List<Entry> named = new ArrayList<>();
        List<Scored> scored = new ArrayList<>();
        for (int index = 0; index < AI_ENTRIES.size(); index++) {
            Entry entry = AI_ENTRIES.get(index);
            int score = 0;
            if (isNamed(q, entry)) {
                score += NAMED_SCORE;
                named.add(entry);
            }
            if (!(entry.calamity() ? calamities : units)) continue;
            // Role words alone never bring in a calamity the query did not ask for.
            if (!entry.calamity() || wantsCalamity) {
                for (String word : entry.roleWords()) {
                    if (q.contains(word)) score += ROLE_SCORE;
                }
            }
            if (score > 0 && entry.calamity() == wantsCalamity) score++;
            if (score > 0) scored.add(new Scored(entry, score, index));
        }
        String explicit = named.size() == 1 ? named.getFirst().id() : "";
        if (limit <= 0) return new AiCatalogSelection("", 0, explicit);
        List<Entry> chosen = new ArrayList<>();
        scored.sort(Comparator.comparingInt(Scored::score).reversed().thenComparingInt(Scored::index));
        for (Scored candidate : scored) {
            if (chosen.size() >= limit) break;
            chosen.add(candidate.entry());
        }
        // With only one kind allowed, that kind fills the fallback even when the query asked for
        // the other one.
        boolean fallbackCalamity = units && calamities ? wantsCalamity : calamities;
        if (chosen.isEmpty()) {
            for (Entry entry : AI_ENTRIES) {
                if (chosen.size() >= limit) break;
                if (entry.calamity() == fallbackCalamity) chosen.add(entry);
            }
        }
        StringBuilder text = new StringBuilder(AI_CATALOG_HEADER);
        for (Entry entry : chosen) {
            text.append("\n- ").append(entry.id()).append("｜").append(entry.name()).append("｜")
                    .append(entry.role());
            if (entry.calamity()) text.append("｜灾厄级，填 wish_calamity");
        }
        return new AiCatalogSelection(text.toString(), chosen.size(), explicit);
    }

    /**
     * The host mod's translated entity name; an id without a namespace is read as a spore id, and
     * text that is no id at all is shown as it is.
     */
    public static Component displayName(String id) {
        String clean = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        ResourceLocation key = ResourceLocation.tryParse(clean.contains(":") ? clean : "spore:" + clean);
        if (clean.isEmpty() || key == null) return Component.literal(clean);
        return Component.translatable("entity." + key.getNamespace() + "." + key.getPath());
    }

    /**
     * The table id a model's unit text means: an exact id, bare path or name, or else the one
     * entry the text names. Blank gives ""; text naming no entry or several comes back
     * canonicalised but otherwise unchanged, so the caller's validation can report it.
     */
    public static String fuzzyMatchId(String text) {
        String clean = SporeUnitCatalog.canonicalizeId(text);
        if (clean.isEmpty()) return "";
        for (Entry entry : AI_ENTRIES) {
            if (clean.equals(entry.id()) || clean.equals(entry.path()) || clean.equals(entry.name())
                    || entry.names().contains(clean)) {
                return entry.id();
            }
        }
        String spaced = text.trim().toLowerCase(Locale.ROOT);
        Entry only = null;
        for (Entry entry : AI_ENTRIES) {
            if (!isNamed(spaced, entry)) continue;
            if (only != null) return clean;
            only = entry;
        }
        return only == null ? clean : only.id();
    }

    /**
     * The one ordinary unit a reply names, or "" when it names none or several; calamities are
     * never taken from free text.
     */
    public static String resolveAllowedUnitMention(String response) {
        String q = response == null ? "" : response.toLowerCase(Locale.ROOT);
        String found = "";
        for (Entry entry : AI_ENTRIES) {
            if (entry.calamity() || !isNamed(q, entry)) continue;
            if (!found.isEmpty()) return "";
            found = entry.id();
        }
        return found;
    }

    /**
     * A listed name matches as a substring; the bare path, also within the full id, must stand as a
     * Latin word, so neither "verfall" nor "spore:verfall" matches inside "spore:verfalldrache".
     */
    private static boolean isNamed(String query, Entry entry) {
        if (query.isEmpty()) return false;
        for (String name : entry.names()) {
            if (query.contains(name)) return true;
        }
        if (query.contains(entry.name().toLowerCase(Locale.ROOT))) return true;
        String path = entry.path();
        int from = 0;
        while (true) {
            int at = query.indexOf(path, from);
            if (at < 0) return false;
            int end = at + path.length();
            if ((at == 0 || !isWordChar(query.charAt(at - 1)))
                    && (end == query.length() || !isWordChar(query.charAt(end)))) {
                return true;
            }
            from = at + 1;
        }
    }

    private static boolean isWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_';
    }

    private static Entry unit(String id, String name, String role, List<String> names,
                              List<String> roleWords) {
        return new Entry(id, name, role, false, names, roleWords);
    }

    private static Entry calamity(String id, String name, String role, List<String> roleWords) {
        return new Entry(id, name, role, true, List.of(name), roleWords);
    }

    private record Scored(Entry entry, int score, int index) {}
}
