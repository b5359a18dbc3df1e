/*
 * Grants the mod's advancements (data/spore_ai/advancement/<id>.json) to players.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MindAchievementService {
    private MindAchievementService() {
    }

    /**
     * Awards every criterion still open. Returns true only when this call completed something; an
     * unknown id or an advancement already done gives false.
     */
    public static boolean grantToPlayer(ServerPlayer player, String id) {
        if (player == null || player.server == null || id == null || id.isBlank()) return false;
        AdvancementHolder advancement = player.server.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("spore_ai", id));
        if (advancement == null) return false;
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
        List<String> remaining = new ArrayList<>();
        progress.getRemainingCriteria().forEach(remaining::add);
        boolean granted = false;
        for (String criterion : remaining) {
            granted |= player.getAdvancements().award(advancement, criterion);
        }
        return granted;
    }

    /** Online players whose active mind is mindId, read without binding anyone. */
    static List<ServerPlayer> boundPlayers(MinecraftServer server, UUID mindId) {
        List<ServerPlayer> players = new ArrayList<>();
        if (server == null || mindId == null) return players;
        HiveWorldData data = HiveWorldData.get(server.overworld());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (mindId.equals(data.getActiveMind(player.getUUID()))) players.add(player);
        }
        return players;
    }
}
