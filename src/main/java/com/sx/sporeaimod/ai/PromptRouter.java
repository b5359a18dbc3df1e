/*
 * Classifies one model request before it is sent. A mind in the metamorphosis question phase
 * (metaRequired) always takes the META route. Without world-action rights the request is plain
 * DIALOGUE, so callers that only want to know what the player asked for pass true there. Otherwise
 * the player's text is matched against fixed Chinese and English phrases per capability, an
 * automatic protection event adds SUMMON, and any capability makes the route ACTION. Event
 * descriptions are system text and never add capabilities. isProvocation is the local guess
 * whether a chat line taunts or insults the mind.
 */
package com.sx.sporeaimod.ai;

import com.sx.sporeaimod.SporeEntityCatalog;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public final class PromptRouter {
    /** A quantity of creatures asked for, as in "再来3只" or "派两只". */
    private static final Pattern SUMMON_COUNT =
            Pattern.compile("(再来|来|派|要|召唤|叫|给我)([0-9]+|[零一二两三四五六七八九十百几]+)只");
    private static final Set<String> CALAMITY_NAMES = Set.of("sieger", "howitzer", "stahl",
            "hohlfresser", "gazenbreacher", "kraken", "grakensenker", "leviathan", "hindenburg",
            "verfall", "verfalldrache");

    private static final List<String> MECHANICAL = List.of("曲柄", "摇把", "手摇", "摇一摇", "摇一下",
            "摇一会", "帮我摇", "去摇", "来摇", "摇动", "转动把手", "转把手", "crank", "turn the handle");
    /** A mechanical phrase next to any of these is a stop request, not a new task. */
    private static final List<String> MECHANICAL_STOP = List.of("别摇", "不用摇", "别再摇", "不要摇",
            "停止", "停下", "停手", "先停", "够了", "可以了", "休息吧", "stop", "enough", "don't");
    private static final List<String> CEASEFIRE = List.of("停战", "休战", "停火", "和解", "讲和", "议和",
            "握手言和", "别打了", "不要打了", "不打了", "ceasefire", "cease fire", "truce", "make peace",
            "stop fighting");
    private static final List<String> RECALL = List.of("召回", "撤回", "收回", "遣散", "撤退", "撤兵",
            "解散", "让它们走", "让它们回去", "把怪物收", "都回去", "recall", "dismiss", "retreat",
            "send them back", "call them back");
    private static final List<String> SUMMON = List.of("召唤", "叫几只", "来几只", "派几只", "帮手", "保镖",
            "护卫", "援军", "援兵", "支援", "子体", "小弟", "打手", "爆兵", "附魔师", "祭祀", "献祭",
            "再来点", "多来点", "summon", "spawn", "bodyguard", "reinforcement", "minion", "helpers");
    private static final List<String> ENCHANT = List.of("附魔", "enchant");
    private static final List<String> BUFF = List.of("buff", "增益", "加持", "状态效果", "药水效果", "急迫",
            "抗性提升", "生命恢复", "再生", "回血", "治疗我", "夜视", "隐身", "跳跃提升", "抗火", "防火",
            "水下呼吸", "伤害吸收", "加速", "strength", "regeneration", "resistance", "haste",
            "night vision", "invisibility", "fire resistance", "water breathing", "heal me");
    private static final List<String> ITEM = List.of("给我一", "给我点", "给我些", "送我", "给点", "赏点",
            "饿了", "好饿", "吃的", "食物", "要吃", "物品", "道具", "装备", "钻石", "铁锭", "金锭", "武器",
            "盔甲", "工具", "give me", "hungry", "food", "item");
    private static final List<String> CALAMITY = List.of("灾厄", "灾难级", "天灾", "巨兽", "boss", "calamity");
    private static final List<String> ASSASSINATE = List.of("暗杀", "刺杀", "干掉他", "干掉她", "干掉那",
            "杀了他", "杀了她", "杀了那", "杀掉", "弄死他", "弄死她", "除掉", "assassinate", "kill him",
            "kill her", "kill that", "kill them");
    private static final List<String> CATCH_ANIMAL = List.of("抓一只", "抓只", "抓几只", "抓两只", "抓个",
            "抓点", "捕捉", "打猎", "狩猎", "猎一只", "逮一只", "抓羊", "抓猪", "抓牛", "抓鸡", "catch a",
            "catch some", "hunt");
    private static final List<String> DISPATCH = List.of("侦察", "侦查", "探路", "进攻", "攻击那", "突袭",
            "偷袭", "包围", "出击", "派兵", "巡逻", "跟踪", "scout", "attack", "assault", "raid", "stalk");
    private static final List<String> PROVOCATION = List.of("来打我", "打一架", "单挑", "有种", "弱鸡",
            "废物", "垃圾", "菜鸡", "蠢货", "白痴", "傻瓜", "傻子", "去死", "滚开", "滚蛋", "给我滚", "杀了你",
            "揍你", "打死你", "你算什么", "不服来", "来战", "怕你", "手下败将", "fight me", "come at me",
            "weakling", "loser", "trash", "idiot", "stupid", "go die", "kill you", "coward");

    private PromptRouter() {
    }

    /**
     * Null text becomes empty and null or blank event lines are dropped, so the input is always
     * safe to read.
     */
    public record RouteInput(boolean metaRequired, boolean worldActionsAllowed,
                             boolean automaticProtectionAction, String playerText,
                             List<String> eventDescriptions) {
        public RouteInput {
            playerText = playerText == null ? "" : playerText;
            eventDescriptions = eventDescriptions == null ? List.of()
                    : eventDescriptions.stream().filter(Objects::nonNull)
                    .filter(line -> !line.isBlank()).toList();
        }
    }

    public static PromptRouteDecision route(RouteInput input) {
        if (input == null) return PromptRouteDecision.dialogue();
        if (input.metaRequired()) return PromptRouteDecision.meta();
        if (!input.worldActionsAllowed()) return PromptRouteDecision.dialogue();
        EnumSet<AIActionCapability> capabilities = capabilities(input.playerText());
        if (input.automaticProtectionAction()) capabilities.add(AIActionCapability.SUMMON);
        return PromptRouteDecision.action(capabilities);
    }

    /** True when the line taunts, insults or challenges the mind to a fight. */
    public static boolean isProvocation(String message) {
        return matchesAny(normalize(message), PROVOCATION);
    }

    /**
     * Every capability whose phrases occur in the text. Functional summons ("附魔师", "enchanter")
     * are removed before the enchant check, so asking for an enchanter is a summon, not an
     * enchantment. Generic giving phrases count as ITEM only when nothing more specific matched,
     * so "给我召唤两只" stays a summon.
     */
    static EnumSet<AIActionCapability> capabilities(String playerText) {
        String text = normalize(playerText);
        EnumSet<AIActionCapability> found = EnumSet.noneOf(AIActionCapability.class);
        if (text.isEmpty()) return found;
        if (matchesAny(text, MECHANICAL) && !matchesAny(text, MECHANICAL_STOP)) {
            found.add(AIActionCapability.MECHANICAL);
        }
        if (matchesAny(text, CEASEFIRE)) found.add(AIActionCapability.CEASEFIRE);
        if (matchesAny(text, RECALL)) found.add(AIActionCapability.RECALL);
        if (matchesAny(text, SUMMON) || SUMMON_COUNT.matcher(text).find()) {
            found.add(AIActionCapability.SUMMON);
        }
        String withoutEnchanter = text.replace("附魔师", "").replace("enchanter", "");
        if (matchesAny(withoutEnchanter, ENCHANT)) found.add(AIActionCapability.ENCHANT);
        if (matchesAny(text, BUFF)) found.add(AIActionCapability.BUFF);
        if (matchesAny(text, CALAMITY) || containsWord(text, CALAMITY_NAMES)) {
            found.add(AIActionCapability.CALAMITY);
        }
        if (matchesAny(text, ASSASSINATE)) found.add(AIActionCapability.ASSASSINATE);
        if (matchesAny(text, CATCH_ANIMAL)) found.add(AIActionCapability.CATCH_ANIMAL);
        if (matchesAny(text, DISPATCH)) found.add(AIActionCapability.DISPATCH);
        // A catalogue unit named outright ("来两只knight") is a summon, or a calamity request when
        // the unit is one.
        String named = SporeEntityCatalog.selectAiCatalog(text, 1).explicitUnitId();
        if (!named.isEmpty()) {
            String path = named.substring(named.indexOf(':') + 1);
            found.add(CALAMITY_NAMES.contains(path) ? AIActionCapability.CALAMITY : AIActionCapability.SUMMON);
        }
        if (found.isEmpty() && matchesAny(text, ITEM)) found.add(AIActionCapability.ITEM);
        return found;
    }

    private static String normalize(String text) {
        return text == null ? "" : text.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * Chinese phrases match as substrings. Latin phrases must stand as whole words, so "hunt"
     * matches "go hunt" but not "hunter", while "来knight" still matches "knight".
     */
    private static boolean matchesAny(String text, List<String> phrases) {
        for (String phrase : phrases) {
            if (isLatin(phrase) ? containsWord(text, phrase) : text.contains(phrase)) return true;
        }
        return false;
    }

    private static boolean containsWord(String text, Set<String> words) {
        for (String word : words) {
            if (containsWord(text, word)) return true;
        }
        return false;
    }

    private static boolean containsWord(String text, String word) {
        int from = 0;
        while (true) {
            int at = text.indexOf(word, from);
            if (at < 0) return false;
            int end = at + word.length();
            boolean startOk = at == 0 || !isLatinLetter(text.charAt(at - 1));
            boolean endOk = end == text.length() || !isLatinLetter(text.charAt(end));
            if (startOk && endOk) return true;
            from = at + 1;
        }
    }

    private static boolean isLatin(String phrase) {
        for (int i = 0; i < phrase.length(); i++) {
            char c = phrase.charAt(i);
            if (c > 0x7F) return false;
        }
        return true;
    }

    private static boolean isLatinLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}
