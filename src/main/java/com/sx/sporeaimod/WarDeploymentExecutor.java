/*
 * Carries out the deployment side of a mind's adopted war plan. COMMIT_CALAMITY sends one war
 * calamity from the mind's core against the opponent's core through CalamityDeploymentService:
 * a free idle calamity of the mind is reused, otherwise a managed womb starts cultivating one.
 * calamityAvailable asks the same question without side effects, for the strategy's legal actions.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class WarDeploymentExecutor {
    /** Asks CalamityDeploymentService for its generic calamity when no tier-5 calamity is configured. */
    static final String GENERIC_CALAMITY = "calamity";

    private WarDeploymentExecutor() {
    }

    /** Where a war calamity of mindId would come from and go to, or null when it cannot be sent. */
    private record Sortie(ServerLevel level, Entity source, LivingEntity target, Vec3 targetContext, String calamityId,
                          WarPhase phase, WarTuning tuning) {
    }

    public static boolean calamityAvailable(MinecraftServer server, MultiMindWorldData state, WarCampaignRecord campaign,
                                            UUID mindId, long tick) {
        return sortie(server, state, campaign, mindId, tick) != null;
    }

    public static void executeCalamityStrategy(MinecraftServer server, MultiMindWorldData state,
                                               WarCampaignRecord campaign, UUID mindId, long tick) {
        Sortie sortie = sortie(server, state, campaign, mindId, tick);
        if (sortie == null) {
            Sporeai.LOGGER.info("[WarAI] calamity skipped mind={}: not available", mindId);
            return;
        }
        CalamityDeploymentService.Runtime.Result result = CalamityDeploymentService.Runtime.deploy(
                DeploymentPurpose.WAR, sortie.level(), null, mindId, sortie.source(), sortie.target(),
                sortie.calamityId(), sortie.targetContext(), false, sortie.phase(), sortie.tuning());
        Sporeai.LOGGER.info("[WarAI] calamity mind={} unit={} success={} cost={}",
                mindId, result.unitId(), result.success(), result.cost());
    }

    /**
     * The source is the mind's active core body; the target is the opponent's active core in the
     * same level, its body when loaded, else its node's place. The calamity is the first
     * configured tier-5 calamity (custom tiers on) that could be deployed, else the generic one.
     */
    private static Sortie sortie(MinecraftServer server, MultiMindWorldData state, WarCampaignRecord campaign,
                                 UUID mindId, long tick) {
        if (server == null || state == null || campaign == null || mindId == null) return null;
        UUID opponent = mindId.equals(campaign.firstMindId()) ? campaign.secondMindId()
                : mindId.equals(campaign.secondMindId()) ? campaign.firstMindId() : null;
        if (opponent == null) return null;
        TerritoryNodeRecord own = state.coreNode(mindId);
        TerritoryNodeRecord enemy = state.coreNode(opponent);
        if (own == null || enemy == null || !own.active() || !enemy.active()
                || !own.dimension().equals(enemy.dimension())) return null;
        ServerLevel level = WarCoreRaidService.levelOf(server, own.dimension());
        Entity source = level == null ? null : level.getEntity(own.coreEntityId());
        if (source == null || !source.isAlive()) return null;
        Entity enemyCore = level.getEntity(enemy.coreEntityId());
        LivingEntity target = enemyCore instanceof LivingEntity living && living.isAlive() ? living : null;
        Vec3 context = target != null ? target.position() : Vec3.atBottomCenterOf(enemy.pos());
        WarTuning tuning = WarTuning.fromConfig();
        WarPhase phase = campaign.phase(tuning, tick);
        for (String calamityId : calamities(tuning)) {
            if (CalamityDeploymentService.Runtime.canDeployWar(level, mindId, calamityId, source.position(), context,
                    phase, tuning)) {
                return new Sortie(level, source, target, context, calamityId, phase, tuning);
            }
        }
        return null;
    }

    private static List<String> calamities(WarTuning tuning) {
        if (!tuning.advancedCustomUnitTiersEnabled()) return List.of(GENERIC_CALAMITY);
        List<String> configured = tuning.customTier5Units().stream()
                .filter(CalamityDeploymentService::isKnownCalamityId).toList();
        return configured.isEmpty() ? List.of(GENERIC_CALAMITY) : configured;
    }
}
