/*
 * The user prompt of a war strategy ask. It starts with HEADER, which names the task to the model,
 * then the personality, the compact facts, what each legal action does, and the
 * reply format: {"action":..., "targets":[...], "bulletin":...}.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;

public final class WarStrategyPrompt {
    public static final String HEADER = "【战争策略决策】";
    /** The advanced personality script is cut to this many characters. */
    static final int SCRIPT_LIMIT = 300;

    private WarStrategyPrompt() {
    }

    /**
     * Builds the prompt in a fixed order: header, role line, one personality line, facts, one line
     * per legal action, output rules, then any extra text. A null profile, null style list or
     * blank script shortens the personality line rather than failing.
     */
    public static String renderCompact(WarStrategyCompactProtocol.Prepared prepared, MindPersonalityProfile profile,
                                       List<MindPersonalityStyleTrait> styleTraits, String advancedScript,
                                       String extra) {
        StringBuilder prompt = new StringBuilder(HEADER).append('\n')
                .append("你是下面这个心智，正与另一个心智交战。根据战场事实，为自己选定接下来的战争方针；"
                        + "服务器只执行可选行动中的一项，其余一律无效。\n");
        prompt.append("【人格】").append(profile == null ? "默认" : profile.toString());
        List<String> traits = new ArrayList<>();
        if (styleTraits != null) {
            for (MindPersonalityStyleTrait trait : styleTraits) {
                if (trait != null && trait.name() != null && !trait.name().isBlank()) {
                    // Each kept trait renders as name(strength), and kept traits are joined by
                    // commas; for example, two traits give "a(3),b(5)". Traits that are null or
                    // have a blank name are skipped.
                    traits.add(trait.name() + "(" + trait.strength() + ")");
                }
            }
        }
        // The style segment appears only when at least one trait survives the filter.
        if (!traits.isEmpty()) prompt.append("；风格=").append(String.join(",", traits));
        String script = advancedScript == null ? "" : advancedScript.strip();
        if (!script.isEmpty()) {
            prompt.append("；设定=")
                    .append(script.length() > SCRIPT_LIMIT ? script.substring(0, SCRIPT_LIMIT) : script);
        }
        prompt.append("\n【战场事实】\n").append(prepared.facts()).append('\n');
        prompt.append("【行动说明】\n");
        // Only legal actions are described, in the order prepared lists them, so the model never
        // reads the meaning of a forbidden action.
        for (WarStrategyAction action : prepared.legalActions()) {
            prompt.append(action.name()).append("：").append(meaning(action)).append('\n');
        }
        prompt.append("【最终输出】只输出一个 JSON 对象：{\"action\":\"可选行动之一\",\"targets\":[\"T1\"],"
                + "\"bulletin\":\"以你的口吻对玩家说的一句战况宣言，不超过40字，不要写 T1、N1 这类代号\"}。"
                + "targets 只填可选目标里的代号，只有 ATTACK 必须填写，其他行动填 []。");
        // The stripped extra text comes last, after the output rules; null or blank extra adds
        // nothing, not even the newline.
        if (extra != null && !extra.isBlank()) prompt.append('\n').append(extra.strip());
        return prompt.toString();
    }

    private static String meaning(WarStrategyAction action) {
        // The switch expression has no default branch, so a new WarStrategyAction constant will
        // not compile until it gets a meaning here.
        return switch (action) {
            case HOLD -> "按兵不动，保存实力";
            case DEFEND -> "从补给节点派出分队守住自己的节点";
            case ATTACK -> "从补给节点派出分队进攻 targets 中的敌方节点";
            case RAID_CORE -> "派出突袭队直扑对手核心";
            case COMMIT_CALAMITY -> "投入一只灾厄级单位参战";
            case LAST_STAND -> "背水一战，全部分队死守自己的节点";
            case RETREAT -> "撤回在外的突袭队和分队";
            case SEEK_TRUCE -> "寻求停战，对手也同意时双方停战";
            case ACCEPT_SURRENDER -> "接受对手的投降，对手让出核心以外的节点";
        };
    }
}
