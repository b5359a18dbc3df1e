/*
 * The spore scanner's readout of a spore mob: which mind it fights for, and what that mind is to
 * the scanning player's active mind (their own, a helper of theirs, archived, or neutral, in
 * conflict or in truce with it). The mind's short id is shown where identities are shown.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

public final class MindAffiliationInspection {
    private MindAffiliationInspection() {
    }

    public static Component describe(MinecraftServer server, ServerPlayer player, Mob mob) {
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(mob);
        if (mindId == null) {
            return Component.translatable("spore_ai.scanner.unaffiliated", mob.getName())
                    .withStyle(ChatFormatting.GRAY);
        }
        String mindName = MindIdentityManager.getDisplayName(server, mindId);
        if (MindIdentityManager.shouldShowIdentityDetails(server)) {
            mindName += " #" + MindIdentityManager.shortId(mindId);
        }
        UUID ownMind = HiveWorldData.get(server.overworld()).getActiveMind(player.getUUID());
        String standing;
        ChatFormatting color;
        if (mindId.equals(ownMind)) {
            standing = MindIdentityManager.isOwnedHelper(mob, player) ? "own_helper" : "own";
            color = ChatFormatting.GREEN;
        } else if (MultiMindWorldData.get(server.overworld()).isArchived(mindId)) {
            standing = "archived";
            color = ChatFormatting.DARK_GRAY;
        } else {
            MindRelationState state = MindConflictManager.relationState(server.overworld(), ownMind, mindId);
            standing = state.name().toLowerCase(Locale.ROOT);
            color = switch (state) {
                case CONFLICT -> ChatFormatting.RED;
                case TRUCE -> ChatFormatting.YELLOW;
                case NEUTRAL -> ChatFormatting.GRAY;
            };
        }
        return Component.translatable("spore_ai.scanner.affiliation", mob.getName(), mindName,
                Component.translatable("spore_ai.scanner.standing." + standing)).withStyle(color);
    }
}
