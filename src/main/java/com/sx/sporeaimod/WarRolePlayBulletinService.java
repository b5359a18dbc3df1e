/*
 * Lets a mind announce a war plan the provider chose, in its own words, to the players it speaks to
 * (those whose active mind it is, and its favored player). A mind speaks at most once per
 * SPACING_TICKS, and not again for the same action in the same words under the same personality.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class WarRolePlayBulletinService {
    /** One minute. */
    public static final long SPACING_TICKS = 1_200L;

    private static final Map<UUID, Spoken> LAST = new HashMap<>();

    private record Spoken(long tick, WarStrategyAction action, String text, long personalityRevision) {
    }

    private WarRolePlayBulletinService() {
    }

    public static synchronized void clearAll() {
        LAST.clear();
    }

    public static synchronized void clearForMind(UUID mindId) {
        if (mindId != null) LAST.remove(mindId);
    }

    public static void onPlanAccepted(MinecraftServer server, UUID mindId, WarStrategyPlan plan, String bulletin,
                                      MindPersonalityProfile profile, long personalityRevision, long tick) {
        if (server == null || mindId == null || plan == null || bulletin == null || bulletin.isBlank()) return;
        String text = bulletin.strip();
        synchronized (WarRolePlayBulletinService.class) {
            Spoken last = LAST.get(mindId);
            if (last != null && tick - last.tick() < SPACING_TICKS) return;
            if (last != null && last.action() == plan.action() && last.text().equals(text)
                    && last.personalityRevision() == personalityRevision) return;
            LAST.put(mindId, new Spoken(tick, plan.action(), text, personalityRevision));
        }
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        String name = MindIdentityManager.getContextualDisplayName(server, mindId, false);
        Component line = Component.literal("[" + name + "] " + text).withStyle(ChatFormatting.GOLD);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (mindId.equals(hive.getActiveMind(player.getUUID()))
                    || player.getUUID().equals(hive.getFavoredPlayer(mindId))) {
                player.sendSystemMessage(line);
            }
        }
    }
}
