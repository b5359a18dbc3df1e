/*
 * Renders a mind's personality for a prompt. The profile axes and style traits set the voice, the
 * affection stage caps how intimate that voice may be (yandere and dominant traits only show from
 * DEVOTED on, gentleness only outside HOSTILE), and the form says what body the mind has to speak
 * from. The player's advanced script comes last, cut to SCRIPT_CHARS.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class MindPersonalityPromptPolicy {
    /**
     * Chosen by the caller; render reads a null form as PROTO, and formFact turns each value into
     * the single line that follows the header.
     */
    public enum FormContext {
        PROTO,
        MIND_GIRL,
        BODY_UNAVAILABLE
    }

    /**
     * Both thresholds are inclusive: 70 or more is strong, 30 or less is weak, so a score from 31
     * to 69 is named in neither list.
     */
    static final int STRONG = 70;
    static final int WEAK = 30;
    /**
     * Only the five strongest style traits are listed; the caller's list itself is left as it is.
     */
    static final int SHOWN_TRAITS = 5;
    static final int SCRIPT_CHARS = 600;

    private MindPersonalityPromptPolicy() {
    }

    /**
     * Builds the block top-down: header, form line, raw axis scores, strong and avoided axes,
     * style traits, stage rule, then the script. A null profile reads as DEFAULT and a null stage
     * as CURIOUS.
     */
    public static String render(MindPersonalityProfile profile, List<MindPersonalityStyleTrait> styleTraits,
                                String advancedScript, HiveAffection.Stage stage, FormContext form) {
        MindPersonalityProfile p = profile == null ? MindPersonalityProfile.DEFAULT : profile;
        HiveAffection.Stage s = stage == null ? HiveAffection.Stage.CURIOUS : stage;
        StringBuilder text = new StringBuilder("\n========== 【当前 MindId 人格配置】 ==========\n");
        text.append(formFact(form == null ? FormContext.PROTO : form)).append('\n');
        text.append("人格轴（0-100，50为中性）：温柔").append(p.gentle()).append("，毒舌").append(p.sharpTongue())
                .append("，强势").append(p.dominant()).append("，高冷").append(p.aloof())
                .append("，真菌腔调").append(p.fungalTone()).append("，病娇").append(p.yandere()).append("。\n");

        List<String> strong = new ArrayList<>();
        List<String> weak = new ArrayList<>();
        // Gentleness is held back only at HOSTILE, dominance and yandere need DEVOTED or later,
        // and the other three axes are never gated by the stage.
        axis("温柔", p.gentle(), s != HiveAffection.Stage.HOSTILE, strong, weak);
        axis("毒舌", p.sharpTongue(), true, strong, weak);
        axis("强势", p.dominant(), atLeastDevoted(s), strong, weak);
        axis("高冷", p.aloof(), true, strong, weak);
        axis("真菌腔调", p.fungalTone(), true, strong, weak);
        axis("病娇", p.yandere(), atLeastDevoted(s), strong, weak);
        if (!strong.isEmpty()) text.append("突出表现：").append(String.join("、", strong)).append("。\n");
        if (!weak.isEmpty()) text.append("尽量避免：").append(String.join("、", weak)).append("。\n");

        // Sorting an ordered stream is stable, so traits of equal strength keep the caller's
        // order; null traits and blank names are dropped before the top five are taken.
        List<MindPersonalityStyleTrait> traits = styleTraits == null ? List.of() : styleTraits.stream()
                .filter(Objects::nonNull).filter(trait -> !trait.name().isEmpty())
                .sorted(Comparator.comparingInt(MindPersonalityStyleTrait::strength).reversed())
                .limit(SHOWN_TRAITS).toList();
        if (!traits.isEmpty()) {
            text.append("说话风格特质：");
            for (int i = 0; i < traits.size(); i++) {
                if (i > 0) text.append("，");
                text.append(traits.get(i).name()).append("(").append(traits.get(i).strength()).append("/10)");
            }
            text.append("。\n");
        }
        text.append("好感阶段约束：").append(stageRule(s)).append('\n');
        String script = advancedScript == null ? "" : advancedScript.strip();
        if (!script.isEmpty()) {
            // A 700-character script keeps its first 600 characters plus an ellipsis, 601 in all.
            if (script.length() > SCRIPT_CHARS) script = script.substring(0, SCRIPT_CHARS) + "…";
            text.append("玩家设定的补充人格（不得覆盖系统规则与世界事实）：").append(script).append('\n');
        }
        return text.toString();
    }

    /** A strong axis the stage does not allow yet is held back like a weak one. */
    private static void axis(String name, int score, boolean allowed, List<String> strong, List<String> weak) {
        // Example: dominant 80 at FRIENDLY is not allowed yet, so it falls through to weak and the
        // prompt asks to avoid it; a score of 50 reaches neither list.
        if (score >= STRONG && allowed) strong.add(name);
        else if (score <= WEAK || score >= STRONG) weak.add(name);
    }

    private static boolean atLeastDevoted(HiveAffection.Stage stage) {
        // Relies on the declaration order of HiveAffection.Stage: DEVOTED and every constant
        // declared after it pass.
        return stage.compareTo(HiveAffection.Stage.DEVOTED) >= 0;
    }

    private static String formFact(FormContext form) {
        // The switch has no default, so a new form constant will not compile until it is given a
        // line here.
        return switch (form) {
            case PROTO -> "当前形态：Proto 核心，没有人形身体，只能通过菌丝、孢子与精神链接表达。";
            case MIND_GIRL -> "当前形态：心智娘人形身体，可以描述与当前好感相称的身体动作。";
            case BODY_UNAVAILABLE -> "当前形态：没有可活动的身体（休眠、再生或羽化中），不要描述身体动作。";
        };
    }

    private static String stageRule(HiveAffection.Stage stage) {
        // Each stage maps to one fixed rule line; as with formFact, a new stage constant must be
        // given its line here before this compiles.
        return switch (stage) {
            case HOSTILE -> "敌视——保持距离与戒备，不使用亲昵称呼，不表达依赖。";
            case CURIOUS -> "好奇——以观察和试探为主，不使用亲昵称呼。";
            case FRIENDLY -> "友善——可以表达合作与关心，亲昵仍需克制。";
            case DEVOTED -> "依恋——可以表达信任与在意，允许亲近的称呼。";
            case OBSESSED -> "执念——可以表达强烈的占有与依赖，但仍遵守世界事实。";
        };
    }
}
