/*
 * Reads a player's war command context from the running server: the player's active mind, whether
 * the player may have it act, and every other living, unarchived mind the world knows.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class WarCommandServerGateway {
    private WarCommandServerGateway() {
    }

    public static WarCommandCoordinator.Context context(ServerPlayer player) {
        if (player == null) return WarCommandCoordinator.context(null, null, false, List.of());
        UUID source = MindIdentityManager.resolveActiveMind(player);
        boolean authorized = source != null && MindActionAuthority.canExecuteWorldActions(player, source);
        HiveWorldData hive = HiveWorldData.get(player.server.overworld());
        MultiMindWorldData state = MultiMindWorldData.get(player.server.overworld());
        List<WarCommandCoordinator.Candidate> known = new ArrayList<>();
        for (UUID mindId : hive.getKnownMindIds()) {
            if (mindId == null || state.isArchived(mindId) || hive.isPermanentlyDead(mindId)) continue;
            known.add(new WarCommandCoordinator.Candidate(mindId, hive.getMindName(mindId),
                    MindIdentityManager.shortId(mindId)));
        }
        return WarCommandCoordinator.context(source, player.getUUID(), authorized, known);
    }
}
