/*
 * Developer chat commands for the dormant-totem cycle, for operators (permission level 2): "!spore
 * dev totem dormant" puts the active mind's loaded humanoid body into dormancy the way a lost fight
 * does, handing its totem to the favored player, so revival and the totem's last rescue can be
 * tried. "!spore dev totem" alone, or with anything else, shows the usage.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class DormantMindTotemDeveloperCommandService {
    static final String PREFIX = "!spore dev totem";
    static final int PERMISSION_LEVEL = 2;

    private DormantMindTotemDeveloperCommandService() {
    }

    /**
     * True when the message is one of these commands (trimmed, any case, runs of spaces as one),
     * whether or not the player may use it; other chat is left alone.
     */
    public static boolean handle(ServerPlayer player, String message) {
        if (player == null || message == null) return false;
        String text = message.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        if (!text.equals(PREFIX) && !text.startsWith(PREFIX + " ")) return false;
        if (!player.hasPermissions(PERMISSION_LEVEL)) {
            reply(player, "spore_ai.dev_totem.denied", ChatFormatting.RED);
            return true;
        }
        if (text.substring(PREFIX.length()).trim().equals("dormant")) {
            forceDormancy(player);
        } else {
            reply(player, "spore_ai.dev_totem.usage", ChatFormatting.GRAY);
        }
        return true;
    }

    private static void forceDormancy(ServerPlayer player) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            reply(player, "spore_ai.dev_totem.no_mind", ChatFormatting.RED);
            return;
        }
        Entity body = MindIdentityManager.findMindEntity(player.server, mindId);
        if (!(body instanceof HumanoidMindEntity mindGirl) || !mindGirl.isAlive()) {
            reply(player, "spore_ai.dev_totem.no_body", ChatFormatting.RED);
            return;
        }
        reply(player, HivemindAIController.enterMindGirlDormancy(mindGirl, false)
                ? "spore_ai.dev_totem.dormant" : "spore_ai.dev_totem.already_dormant", ChatFormatting.YELLOW);
    }

    private static void reply(ServerPlayer player, String key, ChatFormatting color) {
        player.sendSystemMessage(Component.translatable(key).withStyle(color));
    }
}
