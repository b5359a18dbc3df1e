/*
 * Decides whether a player may act through a given mind, returning the first failing reason as a
 * Status. The checks run in order: player availability on the server thread, then a bound and
 * connected mind, then a match with the expected mind, then that the mind is known, then
 * favored-player or operator permission, and finally lifecycle rules. ALLOWED is returned only
 * when every check passes.
 */
package com.sx.sporeaimod;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ChallengeSourceAuthority {
    public enum Status { ALLOWED, PLAYER_UNAVAILABLE, NO_SOURCE, WRONG_SOURCE, FORBIDDEN, SOURCE_UNAVAILABLE }
    private ChallengeSourceAuthority() {}

    public static Status check(ServerPlayer player, UUID expectedMind) {
        // The player must be the exact instance in the server's player list, alive, not
        // spectating, and checked on the server thread.
        if (player == null || player.server == null || !player.server.isSameThread()
                || player.server.overworld() == null || player.server.getPlayerList().getPlayer(player.getUUID()) != player
                || !player.isAlive() || player.isSpectator()) return Status.PLAYER_UNAVAILABLE;
        ServerLevel level = player.server.overworld();
        HiveWorldData hive = HiveWorldData.get(level);
        MultiMindWorldData multi = MultiMindWorldData.get(level);
        UUID bound = hive.getActiveMind(player.getUUID());
        // A missing expected or bound mind, or a player marked disconnected, all report NO_SOURCE.
        if (expectedMind == null || bound == null || multi.isPlayerDisconnected(player.getUUID())) return Status.NO_SOURCE;
        if (!expectedMind.equals(bound)) return Status.WRONG_SOURCE;
        if (!hive.getKnownMindIds().contains(bound)) return Status.SOURCE_UNAVAILABLE;
        UUID favored = hive.getFavoredPlayer(bound);
        // A primary mind with no favored player falls back to the current favored player, then to
        // the first master.
        if (favored == null && hive.isPrimaryMind(bound)) {
            favored = hive.getCurrentFavored() != null ? hive.getCurrentFavored() : hive.getFirstMaster();
        }
        GameProfile owner = player.server.getSingleplayerProfile();
        // Operators and the singleplayer host may act for any mind.
        boolean operator = player.hasPermissions(2)
                || (owner != null && owner.getId().equals(player.getUUID()));
        // Without operator rights, a null favored player always gives FORBIDDEN.
        if (!operator && !player.getUUID().equals(favored)) return Status.FORBIDDEN;
        boolean archived = multi.isArchived(bound);
        // The mind must be declarable in its body state and allowed to act in the world.
        // Hibernation counts while its end tick is after the current game time.
        if (!MindBodyLifecycleRules.canDeclare(hive.bodyState(bound, archived))
                || !MindLifecycleRules.canExecuteWorldActions(true, archived,
                hive.isPermanentlyDead(bound), hive.getHibernationUntil(bound) > level.getGameTime(),
                hive.getMetaState(bound) == 4, hive.isMindGirlDormant(bound),
                hive.hasTrackedProto(bound))) return Status.SOURCE_UNAVAILABLE;
        return Status.ALLOWED;
    }
}
