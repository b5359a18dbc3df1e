/*
 * Prompt facts about who is speaking with whom, so the model never mixes up the mind, the player
 * and the body that was hit.
 */
package com.sx.sporeaimod;

public final class MindDialogueIdentityFacts {
    private MindDialogueIdentityFacts() {
    }

    /** The participants block of a dialogue prompt. */
    public static String participants(String mindName, String playerName) {
        return "\n========== 【对话参与者】 ==========\n"
                + "你是心智「" + text(mindName) + "」；正在与你对话的玩家是「" + text(playerName) + "」。\n"
                + "用第一人称说你自己，用第二人称称呼这个玩家；不要把玩家的话当成你说的，也不要替玩家发言。\n";
    }

    /** The event line for a player hitting this mind's body: humanoid or proto, heavy or light. */
    public static String playerHit(String playerName, boolean humanoid, boolean heavy) {
        String body = humanoid ? "你的心智娘身体" : "你的 Proto 核心";
        return "【真实受击事件】玩家「" + text(playerName) + "」攻击了" + body + "，"
                + (heavy ? "造成了重创。" : "造成了轻伤。")
                + "这是刚刚真实发生的伤害，按当前好感阶段和人格作出反应。";
    }

    private static String text(String value) {
        return value == null || value.isBlank() ? "?" : value;
    }
}
