/*
 * Checks a player's manual dispatch before a core raid starts: the player needs an active mind it
 * may have act, a known mode and count, and a living core of another mind in the player's level as
 * target. WarCoreRaidService then applies the raid limits and the mode's own needs.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

public final class ManualDispatchService {
    private ManualDispatchService() {
    }

    public static WarDispatchResult requestDetailed(ServerPlayer player, String mode, int count, BlockPos destination,
                                                    Mob targetCore) {
        if (player == null) return WarDispatchResult.denied("invalid");
        UUID source = MindIdentityManager.resolveActiveMind(player);
        if (source == null) return WarDispatchResult.denied("no_mind");
        if (!MindActionAuthority.canExecuteWorldActions(player, source)) return WarDispatchResult.denied("authority");
        if (!(WarCoreRaidService.MODE_NEW.equals(mode) || WarCoreRaidService.MODE_EXISTING.equals(mode))
                || count < 1 || count > 256 || destination == null) {
            return WarDispatchResult.denied("invalid");
        }
        if (targetCore == null || !targetCore.isAlive() || targetCore.level() != player.level()
                || !WarCombatObjectiveRuntime.isCore(targetCore)) {
            return WarDispatchResult.denied("invalid");
        }
        UUID target = MindAffiliationManager.getAffiliatedMindId(targetCore);
        if (target == null) return WarDispatchResult.denied("invalid");
        if (target.equals(source)) return WarDispatchResult.denied("own_target");
        return WarCoreRaidService.startManual(player, source, target, targetCore, mode, count, destination);
    }
}
