/*
 * Decides whether a player may have a given mind act in the world. It refuses outright during
 * native recovery or when MindBodyLifecycleRules rejects the mind's body state. Otherwise it
 * passes the remaining facts to MindLifecycleRules.canExecuteWorldActions.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class MindActionAuthority {
    private MindActionAuthority() {}

    public static boolean canExecuteWorldActions(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return false;
        }
        UUID activeMindId = MindIdentityManager.resolveActiveMind(player);
        HiveWorldData hive = HiveWorldData.get(player.serverLevel().getServer().overworld());
        if (hive.isNativeRecoveryActive(mindId)) {
            return false;
        }
        MultiMindWorldData multi =
                MultiMindWorldData.get(player.serverLevel().getServer().overworld());
        if (!MindBodyLifecycleRules.canDeclare(
                hive.bodyState(mindId, multi.isArchived(mindId)))) {
            return false;
        }
        // The mind counts as hibernating while the current game time is still below its stored
        // hibernation end.
        long now = player.serverLevel().getGameTime();
        // Meta state 4 marks the human form.
        boolean humanForm = hive.getMetaState(mindId) == 4;
        // Whether this is the player's active mind is passed as a flag; the final rule weighs it
        // together with the other states.
        return MindLifecycleRules.canExecuteWorldActions(
                mindId.equals(activeMindId),
                multi.isArchived(mindId),
                hive.isPermanentlyDead(mindId),
                now < hive.getHibernationUntil(mindId),
                humanForm,
                hive.isMindGirlDormant(mindId),
                hive.hasTrackedProto(mindId));
    }
}
