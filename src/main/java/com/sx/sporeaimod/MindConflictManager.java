/*
 * Where two minds stand with each other as fighting reads it: the stored relation, with an expired
 * truce counting as NEUTRAL (as MultiMindWorldData weighs it) and every pair NEUTRAL while the
 * conflict system is off. Only minds in CONFLICT may hurt or target each other's bodies.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

public final class MindConflictManager {
    private MindConflictManager() {
    }

    /** Relations are read from the overworld and truces timed on its clock, whatever level is passed. */
    public static MindRelationState relationState(ServerLevel level, UUID firstMindId, UUID secondMindId) {
        if (level == null || firstMindId == null || secondMindId == null || firstMindId.equals(secondMindId)
                || !MindConflictTuning.fromConfig().enabled()) {
            return MindRelationState.NEUTRAL;
        }
        ServerLevel overworld = level.getServer().overworld();
        MindRelationRecord relation = MultiMindWorldData.get(overworld).getRelation(firstMindId, secondMindId);
        if (relation == null) return MindRelationState.NEUTRAL;
        if (relation.state() == MindRelationState.TRUCE && relation.truceUntil() <= overworld.getGameTime()) {
            return MindRelationState.NEUTRAL;
        }
        return relation.state();
    }

    public static boolean isInConflict(ServerLevel level, UUID firstMindId, UUID secondMindId) {
        return relationState(level, firstMindId, secondMindId) == MindRelationState.CONFLICT;
    }

    /**
     * A spore mob may pick a humanoid mind body as its target only when it fights for another mind
     * that is in conflict with the body's mind; an unaffiliated spore never may.
     */
    public static boolean canNativeRivalTarget(Mob attacker, HumanoidMindEntity target) {
        if (attacker == null || target == null || !(attacker.level() instanceof ServerLevel level)) return false;
        UUID attackerMind = MindAffiliationManager.getAffiliatedMindId(attacker);
        UUID targetMind = MindIdentityManager.peekMindId(target);
        return attackerMind != null && targetMind != null && !attackerMind.equals(targetMind)
                && isInConflict(level, attackerMind, targetMind);
    }
}
