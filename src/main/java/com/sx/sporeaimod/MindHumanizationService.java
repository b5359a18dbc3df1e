/*
 * Counts the conversations a humanoid mind holds toward its humanization (MindHumanizationRules
 * Progress). At most one conversation counts per game minute, so a burst of replies is one
 * conversation; reaching COMMUNICATION_CONVERSATIONS sets the communication milestone.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class MindHumanizationService {
    /** Ticks that must pass before the next reply counts as a new conversation. */
    static final long CONVERSATION_GAP_TICKS = 20L * 60L;
    static final int COMMUNICATION_CONVERSATIONS = 10;

    private MindHumanizationService() {
    }

    /** Only a mind in human form (meta state 4) with its body awake is humanized by talking. */
    public static void onConversation(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return;
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        if (data.getMetaState(mindId) != 4 || data.isMindGirlDormant(mindId)) return;
        long now = player.serverLevel().getGameTime();
        MindHumanizationRules.Progress progress = data.getHumanizationProgress(mindId);
        long last = progress.lastConversationTick();
        if (last >= 0 && now >= last && now - last < CONVERSATION_GAP_TICKS) return;
        int conversations = progress.conversations() + 1;
        data.setHumanizationProgress(mindId, new MindHumanizationRules.Progress(conversations, now,
                progress.travel(), progress.communication() || conversations >= COMMUNICATION_CONVERSATIONS,
                progress.companionship(), progress.crisis()));
    }
}
