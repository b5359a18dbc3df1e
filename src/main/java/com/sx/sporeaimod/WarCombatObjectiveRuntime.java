/*
 * Points war units at what they fight for. An objective names a living target, or only a place
 * (context) to march to; apply turns it into the mob's target and a move order and keeps the unit
 * from despawning while it serves. stagingAnchor picks where a war deployment forms up, and isCore
 * tells a mind's registered core body from its other units.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class WarCombatObjectiveRuntime {
    static final double MARCH_SPEED = 1.0;

    private WarCombatObjectiveRuntime() {
    }

    /** target may be null, leaving context as the place to go; context may be null with a target. */
    public record Objective(LivingEntity target, Vec3 context) {
    }

    public static void apply(Mob mob, Objective objective) {
        if (mob == null || objective == null || !mob.isAlive()) return;
        mob.setPersistenceRequired();
        LivingEntity target = objective.target();
        if (target != null && target.isAlive() && target.level() == mob.level() && target != mob) {
            mob.setTarget(target);
            mob.getNavigation().moveTo(target, MARCH_SPEED);
            return;
        }
        Vec3 context = objective.context();
        if (context == null) return;
        // A unit whose target is gone or elsewhere drops it and marches on to the place.
        if (mob.getTarget() != null && (!mob.getTarget().isAlive() || mob.getTarget().level() != mob.level())) {
            mob.setTarget(null);
        }
        mob.getNavigation().moveTo(context.x, context.y, context.z, MARCH_SPEED);
    }

    /**
     * Where units of owner form up against target: the owner's active territory node in this level
     * that lies nearest the target, when it is nearer than the source itself, else the source.
     */
    public static Vec3 stagingAnchor(ServerLevel level, UUID owner, Entity source, Vec3 target) {
        Vec3 base = source.position();
        if (level == null || owner == null || target == null) return base;
        String dimension = level.dimension().location().toString();
        double best = base.distanceToSqr(target);
        MultiMindWorldData state = MultiMindWorldData.get(level.getServer().overworld());
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) {
            if (!node.active() || !owner.equals(node.ownerMindId()) || !dimension.equals(node.dimension())) continue;
            Vec3 at = Vec3.atBottomCenterOf(node.pos());
            double distance = at.distanceToSqr(target);
            if (distance < best) {
                best = distance;
                base = at;
            }
        }
        return base;
    }

    /** True for the living body a mind registered as its active core node. */
    public static boolean isCore(Mob mob) {
        if (mob == null || !(mob.level() instanceof ServerLevel level)) return false;
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(mob);
        if (mindId == null) return false;
        TerritoryNodeRecord core = MultiMindWorldData.get(level.getServer().overworld()).coreNode(mindId);
        return core != null && core.active() && mob.getUUID().equals(core.coreEntityId());
    }
}
