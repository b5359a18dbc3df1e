/*
 * Achievements for support a mind sends into a player's fights: combat units summoned at a player's
 * request, and calamities called in during conversation.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class MindWarAchievementManager {
    static final String COMBAT_SUPPORT_ADVANCEMENT = "combat_support";
    static final String CALAMITY_SUPPORT_ADVANCEMENT = "calamity_support";

    private MindWarAchievementManager() {
    }

    /** Every online player bound to the deploying mind earns combat_support. */
    public static void onPersonalCombatSupportDeployed(ServerLevel level, UUID mindId, String unitId,
            int count, long gameTime) {
        if (level == null || mindId == null || count <= 0) return;
        for (ServerPlayer player : MindAchievementService.boundPlayers(level.getServer(), mindId)) {
            MindAchievementService.grantToPlayer(player, COMBAT_SUPPORT_ADVANCEMENT);
        }
    }

    /** The requesting player earns calamity_support once a calamity asked for in conversation arrived. */
    public static void onRequestedCalamitySupportSucceeded(ServerPlayer player, boolean requestedInConversation,
            CalamityDeploymentService.Runtime.Result result) {
        if (player == null || !requestedInConversation || result == null || !result.success()) return;
        MindAchievementService.grantToPlayer(player, CALAMITY_SUPPORT_ADVANCEMENT);
    }
}
