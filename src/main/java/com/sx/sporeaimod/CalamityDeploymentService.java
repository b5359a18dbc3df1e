/*
 * Decides whether and how a spore calamity mob is put into the world for a mind, either as a
 * player's personal guard or as a war unit. The top-level static helpers are pure checks on phase,
 * nutrients, cost and cooldown. Runtime.deploy runs those checks against the HiveWorldData read
 * from the overworld. It then takes one of three paths: it reuses an idle matching mob within 100
 * blocks, summons the calamity directly, or spawns a managed womb that CalamityCultivationRuntime
 * carries on with. Infection points are the currency; they are debited before or after spawning
 * depending on the path, and given back when placement or insertion fails. canDeployWar repeats
 * deploy's war checks without side effects, so a caller can test before committing.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CalamityDeploymentService {
    /**
     * Entity id spawned instead of the requested calamity whenever a new unit must be cultivated.
     * It is also what Result.unitId reports in that case, so callers see the womb rather than the
     * calamity they asked for.
     */
    public static final String MANAGED_WOMB_ID = "spore:reconstructor";
    public static final String MANAGED_WOMB_TAG = "SporeAIManagedCalamityWomb";
    public static final String MANAGED_WOMB_MIND_TAG = "SporeAIManagedWombMind";
    public static final String MANAGED_WOMB_PAID_TAG = "SporeAIManagedWombPaidBiomass";

    /**
     * Entries are all lower case because isKnownCalamityId trims and lower-cases its input before
     * the lookup.
     */
    private static final Set<String> KNOWN_CALAMITY_IDS = Set.of(
            "spore:sieger","spore:howitzer","spore:stahl","spore:hohlfresser",
            "spore:gazenbreacher","spore:kraken","spore:grakensenker","spore:leviathan",
            "spore:hindenburg","spore:verfall","spore:verfalldrache"
    );

    private CalamityDeploymentService() {
    }

    /**
     * A direct summon skips womb cultivation and spawns the calamity itself. It needs all three
     * conditions, so war deployments and implicit personal requests never take this path.
     */
    public static boolean directPlayerSummon(DeploymentPurpose purpose, boolean explicitPlayerRequest, boolean enabled) {
        return purpose == DeploymentPurpose.PERSONAL && explicitPlayerRequest && enabled;
    }

    /**
     * Null or blank ids are rejected before normalising. Matching uses Locale.ROOT, so "
     * SPORE:Kraken " matches regardless of the server locale.
     */
    public static boolean isKnownCalamityId(String unitId) {
        if (unitId == null || unitId.isBlank()) return false;
        return KNOWN_CALAMITY_IDS.contains(unitId.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * War deployment needs the calamity phase, war calamities enabled in tuning, and the mind's
     * nutrients at or above the fifth military threshold, plus the three readiness flags. Negative
     * nutrients and a negative threshold are both clamped to zero before comparing.
     */
    public static boolean isWarEligible(WarPhase phase, int sourceNutrients, WarTuning tuning,
                                        boolean cooldownReady, boolean entityValid,
                                        boolean environmentValid) {
        if (phase != WarPhase.CALAMITY || tuning == null || !tuning.warCalamitiesEnabled()) return false;
        List<Integer> thresholds = tuning.militaryNutrientThresholds();
        // The fifth entry of the thresholds list is used. For example, [50, 100, 200, 300, 500]
        // gives 500, while a list with fewer than five entries falls back to 400.
        int t5 = thresholds.size() >= 5 ? thresholds.get(4) : 400;
        return Math.max(0, sourceNutrients) >= Math.max(0, t5)
                && cooldownReady
                && entityValid
                && environmentValid;
    }

    // Every full 10 blocks of distance adds a tenth of the unit cost (at least 1).
    public static int warCost(int unitCost, double distanceToContext) {
        // A non-positive unit cost makes the price unaffordable rather than free, because
        // canAffordWar can never reach Integer.MAX_VALUE unless points are already at the maximum.
        if (unitCost <= 0) return Integer.MAX_VALUE;
        // Truncation means 39.9 blocks counts as three bands, and a negative distance counts as
        // zero bands.
        int bands = (int) Math.max(0.0, distanceToContext / 10.0);
        // The sum is done in long and then clamped, so very large distances saturate at
        // Integer.MAX_VALUE instead of wrapping negative. Example: unitCost 200 at 35 blocks gives
        // 3 bands of 20, so 260. unitCost 5 at 25 blocks gives 2 bands of 1, so 7.
        long cost = (long) unitCost + (long) bands * Math.max(1, unitCost / 10);
        return (int) Math.min(Integer.MAX_VALUE, cost);
    }

    public static boolean canAffordWar(int availableNutrients, int unitCost, double distanceToContext) {
        return availableNutrients >= warCost(unitCost, distanceToContext);
    }

    /**
     * War and personal deployments keep separate cooldown clocks, and each purpose checks only its
     * own. Any other purpose value is never ready.
     */
    public static boolean cooldownReady(DeploymentPurpose purpose, long now, long personalUntil, long warUntil) {
        return purpose == DeploymentPurpose.WAR ? now >= warUntil : purpose == DeploymentPurpose.PERSONAL && now >= personalUntil;
    }

    /**
     * Server-side side of the service that reads and writes hive state and spawns entities. All
     * members are static and keep no state of their own.
     */
    public static final class Runtime {
        /**
         * Half-width, in blocks, of the cube searched around the source anchor for an idle
         * calamity that can be reused instead of paying for a new one.
         */
        private static final int EXISTING_SEARCH_RADIUS = 100;
        /**
         * Largest ring radius findNearestDeepWater searches for aquatic calamities. The search
         * steps 4 blocks per ring, so this allows 33 rings.
         */
        private static final int DEEP_WATER_SEARCH_RADIUS = 128;

        private Runtime() {
        }

        /**
         * unit is the reused mob, the directly summoned calamity or the womb. cost is the
         * totalCost deploy settled on for the chosen path, which for a womb is the base fee.
         */
        public record Result(boolean success, Mob unit, String unitId, int cost) {
            /**
             * Failure value with no unit, an empty id and zero cost. deploy returns it on every
             * rejection.
             */
            public static Result none() {
                return new Result(false, null, "", 0);
            }
        }

        /**
         * Side-effect-free prediction of whether a war deploy would pass. It mirrors deploy's war
         * checks: valid entity id, war cooldown, deep water when needed, phase and threshold, and
         * affordability. It also requires either a reusable unit or room to start a managed womb.
         */
        public static boolean canDeployWar(ServerLevel level, UUID sourceMindId,
                                           String calamityId, Vec3 sourceAnchor,
                                           Vec3 targetContext, WarPhase warPhase,
                                           WarTuning warTuning) {
            if (level == null || sourceMindId == null || sourceAnchor == null || targetContext == null) {
                return false;
            }
            String cleanId = normalizeCalamityId(calamityId);
            ResourceLocation entityLoc = ResourceLocation.tryParse(cleanId);
            boolean entityValid = entityLoc != null
                    && BuiltInRegistries.ENTITY_TYPE.containsKey(entityLoc);
            if (!entityValid) {
                return false;
            }
            // Hive data always comes from the overworld, whichever dimension the level is, so
            // cooldowns and points are global per mind.
            HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
            boolean cooldownReady = cooldownReady(
                    DeploymentPurpose.WAR,
                    level.getGameTime(),
                    hive.getCalamityCooldownUntil(sourceMindId),
                    hive.getWarCalamityCooldownUntil(sourceMindId)
            );
            // The deep water search is only run when the config demands it and the id is aquatic.
            // Note that this check searches around sourceAnchor, whereas deploy searches around
            // the source mind's position.
            boolean environmentValid = !requiresDeepWater()
                    || !isWaterCalamity(entityLoc)
                    || findNearestDeepWater(level, sourceAnchor, DEEP_WATER_SEARCH_RADIUS) != null;
            // entityValid is passed as true because an invalid id has already returned false
            // above. Nutrients are read twice, once for the threshold gate and once for the cost
            // check.
            return isWarEligible(
                    warPhase,
                    hive.getMindInfectionPoints(sourceMindId),
                    warTuning,
                    cooldownReady,
                    true,
                    environmentValid
            )
                    && canAffordWar(
                    hive.getMindInfectionPoints(sourceMindId),
                    UnitNutrientCostService.cost(cleanId),
                    sourceAnchor.distanceTo(targetContext)
            )
                    && (hasReusableWarCalamity(level, sourceMindId, entityLoc, sourceAnchor)
                    || CalamityCultivationRuntime.canStartManaged(
                    level,
                    sourceMindId,
                    DeploymentPurpose.WAR
            ));
        }

        /**
         * A mob qualifies when it has the same registry type, currently has no target, lacks the
         * spore_helper tag, and is either unaffiliated or already belongs to this mind. Inflating
         * a zero-size box by the radius gives the same 200-block cube deploy searches.
         */
        private static boolean hasReusableWarCalamity(
                ServerLevel level,
                UUID mindId,
                ResourceLocation entityId,
                Vec3 anchor
        ) {
            return !level.getEntitiesOfClass(
                    Mob.class,
                    new AABB(anchor, anchor).inflate(EXISTING_SEARCH_RADIUS),
                    mob -> {
                        UUID owner = MindAffiliationManager.getAffiliatedMindId(mob);
                        return entityId.equals(
                                BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType())
                        )
                                && mob.getTarget() == null
                                && !mob.getTags().contains("spore_helper")
                                && (owner == null || mindId.equals(owner));
                    }
            ).isEmpty();
        }

        /**
         * Restores the exact point total captured before a personal deduction rather than adding
         * the cost back. Any other change to the mind's points in between is overwritten.
         */
        private static void rollbackPersonalDeployment(
                HiveWorldData hive,
                UUID sourceMindId,
                int mindPointsBefore
        ) {
            if (hive == null || sourceMindId == null) {
                return;
            }
            hive.setMindInfectionPoints(sourceMindId, mindPointsBefore);
        }

        /**
         * Order matters throughout. Validation and cooldown checks run first, then path selection
         * and pricing, then payment. Spawn placement is chosen only after payment, so a failed
         * placement can roll the payment back. Cooldowns are started only after the unit is
         * confirmed in the world. personalPlayer may be null for war deployments, and every
         * feedback call below tolerates that.
         */
        public static Result deploy(DeploymentPurpose purpose, ServerLevel level, ServerPlayer personalPlayer,
                                    UUID sourceMindId, Entity sourceMind, LivingEntity warTarget,
                                    String calamityId, Vec3 targetContext, boolean allowOverdraft,
                                    WarPhase warPhase, WarTuning warTuning,
                                    boolean explicitPlayerRequest) {
            if (purpose == null || level == null || sourceMindId == null) {
                return Result.none();
            }
            // Only the personal and war purposes are handled; any other value returns without
            // feedback.
            if (purpose != DeploymentPurpose.PERSONAL && purpose != DeploymentPurpose.WAR) {
                return Result.none();
            }
            if (purpose == DeploymentPurpose.PERSONAL && personalPlayer == null) {
                return Result.none();
            }
            // A war deploy needs a source mind to stand in as the anchor, and at least one of a
            // living target or a context point to aim at.
            if (purpose == DeploymentPurpose.WAR && (sourceMind == null || (warTarget == null && targetContext == null))) {
                return Result.none();
            }

            String cleanId = normalizeCalamityId(calamityId);
            ResourceLocation entityLoc = ResourceLocation.tryParse(cleanId);
            boolean entityValid = entityLoc != null && BuiltInRegistries.ENTITY_TYPE.containsKey(entityLoc);
            // The failure is reported to the player only when one is present, through
            // personalFailure. War calls fail silently.
            if (!entityValid) {
                personalFailure(personalPlayer, sourceMindId,
                        Component.translatable("spore_ai.text.507abb6e7a03", cleanId));
                return Result.none();
            }

            HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
            long now = level.getGameTime();
            // The personal cooldown value is read again below to compute the remaining seconds for
            // the message.
            boolean cooldownReady = cooldownReady(purpose, now, hive.getCalamityCooldownUntil(sourceMindId), hive.getWarCalamityCooldownUntil(sourceMindId));
            // The war guard above guarantees that warTarget is non-null whenever targetContext is
            // null in war mode, so this fallback cannot dereference null.
            Vec3 context = targetContext != null ? targetContext : purpose == DeploymentPurpose.PERSONAL ? personalPlayer.position() : warTarget.position();
            // Null here means either that deep water is not required, or that no deep water was
            // found. environmentValid distinguishes the two. The found point is reused later by
            // warSpawnPosition, so war deployment does not search twice.
            Vec3 precheckedDeepWater = !requiresDeepWater() || !isWaterCalamity(entityLoc)
                    ? null
                    : findNearestDeepWater(
                            level,
                            purpose == DeploymentPurpose.WAR ? sourceMind.position() : context,
                            DEEP_WATER_SEARCH_RADIUS
                    );
            boolean environmentValid = !requiresDeepWater()
                    || !isWaterCalamity(entityLoc)
                    || precheckedDeepWater != null;
            if (purpose == DeploymentPurpose.WAR) {
                // Negative point balances are treated as zero for the war threshold check.
                int sourceNutrients = Math.max(0, hive.getMindInfectionPoints(sourceMindId));
                if (!isWarEligible(warPhase, sourceNutrients, warTuning, cooldownReady, entityValid, environmentValid)) {
                    return Result.none();
                }
            } else {
                if (!cooldownReady) {
                    personalFailure(
                            personalPlayer,
                            sourceMindId,
                            Component.translatable(
                                    "spore_ai.action_feedback.calamity_cooldown",
                                    Math.max(0L, (hive.getCalamityCooldownUntil(sourceMindId) - now + 19L) / 20L)
                            )
                    );
                    return Result.none();
                }
                if (!environmentValid) {
                    personalFailure(
                            personalPlayer,
                            sourceMindId,
                            Component.translatable(
                                    "spore_ai.text.e1be8a229a1a",
                                    SporeEntityCatalog.displayName(cleanId)
                            )
                    );                    return Result.none();
                }
            }
            // A personal anchor is the hive origin for that player, while a war anchor is the
            // source mind itself. For personal deployments, the distance priced below is therefore
            // how far the player stands from the hive origin, not how far away the target is.
            Vec3 sourceAnchor = purpose == DeploymentPurpose.PERSONAL
                    ? HiveBrain.INSTANCE.getHiveOrigin(personalPlayer) : sourceMind.position();
            double distanceToContext = purpose == DeploymentPurpose.PERSONAL
                    ? personalPlayer.position().distanceTo(sourceAnchor) : sourceAnchor.distanceTo(context);
            AABB searchBox = new AABB(sourceAnchor.x - EXISTING_SEARCH_RADIUS, sourceAnchor.y - EXISTING_SEARCH_RADIUS, sourceAnchor.z - EXISTING_SEARCH_RADIUS, sourceAnchor.x + EXISTING_SEARCH_RADIUS, sourceAnchor.y + EXISTING_SEARCH_RADIUS, sourceAnchor.z + EXISTING_SEARCH_RADIUS);
            // Same qualifying rules as hasReusableWarCalamity. Only the first match is used, in
            // whatever order the level returns entities.
            List<Mob> existing = level.getEntitiesOfClass(Mob.class, searchBox, candidate -> {
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType());
                if (id == null || !id.equals(entityLoc) || candidate.getTarget() != null || candidate.getTags().contains("spore_helper")) return false;
                UUID affiliation = MindAffiliationManager.getAffiliatedMindId(candidate);
                return affiliation == null || sourceMindId.equals(affiliation);
            });
            Mob calamityToUse = existing.isEmpty() ? null : existing.get(0);
            int unitCost = UnitNutrientCostService.cost(cleanId);
            // Negative config values for the base fee are clamped to zero.
            int featureBaseCost = Math.max(0, HiveConfig.COST_CALAMITY_BASE.get());
            // Example: distance 45 with unitCost 150 gives 4 bands of 15, so a penalty of 60.
            // Units cheaper than 10 still add at least 1 per band.
            int distancePenalty = (int)(distanceToContext / 10.0) * Math.max(1, unitCost / 10);
            // Continuing the example: reusing a unit costs max(10, 60) = 60, a new war unit costs
            // warCost = 150 + 60 = 210, and a new personal unit with a base fee of 100 costs 100 +
            // 150 + 60 = 310.
            int totalCost = calamityToUse != null ? Math.max(10, distancePenalty) : purpose == DeploymentPurpose.WAR ? warCost(unitCost, distanceToContext) : featureBaseCost + unitCost + distancePenalty;
            boolean direct = directPlayerSummon(purpose, explicitPlayerRequest, HiveConfig.PLAYER_CALAMITY_SKIP_CULTIVATION.get());
            // Every new war unit and every non-direct personal unit goes through womb cultivation.
            // If no womb can be started, the message depends on whether this mind already has one.
            if (calamityToUse == null && !direct) {
                int minimumNutrients = Math.max(0, HiveConfig.CALAMITY_WOMB_MINIMUM_NUTRIENTS.get());
                boolean activeWomb = CalamityCultivationRuntime.hasManagedWomb(level, sourceMindId);
                if (!CalamityCultivationRuntime.canStartManaged(
                        level,
                        sourceMindId,
                        purpose
                )) {
                    // The reserve shown to the player is the larger of the configured minimum and
                    // the base fee.
                    int required = Math.max(minimumNutrients, featureBaseCost);
                    personalFailure(personalPlayer, sourceMindId,
                            activeWomb
                                    ? Component.translatable(
                                    "spore_ai.action_feedback.womb_active"
                            )
                                    : Component.translatable(
                                    "spore_ai.action_feedback.womb_reserve",
                                    required
                            ));

                    return Result.none();
                }
                // A new calamity is cultivated in a managed womb, which only costs the base fee up front.
                totalCost = featureBaseCost;
            }
            // Snapshot taken before any deduction, so a failed personal placement can be rolled
            // back to exactly this value.
            int personalMindPointsBefore = purpose == DeploymentPurpose.PERSONAL
                    ? hive.getMindInfectionPoints(sourceMindId)
                    : 0;
            // Only a reused unit is paid for here. A direct summon pays after the entity is built,
            // and the womb path's debit is reported later through startup.debited().
            if (calamityToUse != null && !deduct(purpose, hive, personalPlayer, sourceMindId, totalCost, allowOverdraft)) {
                personalFailure(personalPlayer, sourceMindId, Component.translatable("spore_ai.text.947d7f8c8038", totalCost, SporeEntityCatalog.displayName(cleanId)));
                return Result.none();
            }

            Vec3 spawnPos;
            if (purpose == DeploymentPurpose.PERSONAL) {
                double guardDistance = HiveConfig.CALAMITY_GUARD_DISTANCE.get();
                spawnPos = calamityToUse != null
                        ? personalGuardPosition(level, personalPlayer, calamityToUse, guardDistance)
                        : personalSpawnPosition(level, personalPlayer, entityLoc, guardDistance);
            } else {
                spawnPos = warSpawnPosition(
                        level,
                        sourceMind,
                        context,
                        entityLoc,
                        precheckedDeepWater
                );
            }
            // No spawn point is found when no deep water exists, when the war anchor's chunk is
            // not loaded, or when the guard search fails. Only reused units were charged by this
            // point, so only they are refunded; new units just get the message.
            if (spawnPos == null) {
                long actualRefund = -1L;
                if (calamityToUse != null && purpose == DeploymentPurpose.PERSONAL) {
                    int beforeRefund = hive.getMindInfectionPoints(sourceMindId);
                    rollbackPersonalDeployment(
                            hive,
                            sourceMindId,
                            personalMindPointsBefore
                    );
                    // The refund reported is the actual rise in points, capped at totalCost. For
                    // example, 40 points after paying and a snapshot of 100, with totalCost 60,
                    // reports 60.
                    actualRefund = Math.min(
                            totalCost,
                            Math.max(
                                    0L,
                                    (long) hive.getMindInfectionPoints(sourceMindId)
                                            - beforeRefund
                            )
                    );
                } else if (calamityToUse != null) {
                    // A reused war unit gets its cost added back rather than restored from a
                    // snapshot, since no snapshot is taken for war.
                    refundWar(hive, sourceMindId, totalCost);
                }
                MutableComponent detail = Component.translatable(
                        "spore_ai.text.6f9df5bb01f3",
                        SporeEntityCatalog.displayName(cleanId)
                );
                // A non-negative actualRefund marks the personal rollback case, which is reported
                // together with its settlement. Every other case gets a plain failure message.
                if (actualRefund >= 0L && personalPlayer != null) {
                    MindActionFeedbackService.observed(
                            personalPlayer,
                            sourceMindId,
                            MindActionFeedbackRules.rejected(
                                    MindActionFeedbackRules.Kind.CALAMITY,
                                    "deployment_rejected"
                            ),
                            detail,
                            new MindActionDiagnosticLedger.Settlement(
                                    totalCost,
                                    0L,
                                    actualRefund
                            )
                    );
                } else {
                    personalFailure(
                            personalPlayer,
                            sourceMindId,
                            detail
                    );
                }
                return Result.none();
            }

            Mob deployed = calamityToUse;
            boolean created = false;
            if (deployed == null) {
                // A direct summon creates the calamity itself, and every other new unit creates
                // the womb entity. A type that cannot be created, or one that does not produce a
                // Mob, is rejected before any points are spent on it.
                ResourceLocation wombLoc = ResourceLocation.tryParse(direct ? cleanId : MANAGED_WOMB_ID);
                EntityType<?> type = wombLoc == null ? null : BuiltInRegistries.ENTITY_TYPE.get(wombLoc);
                Entity spawned = type == null ? null : type.create(level);
                if (!(spawned instanceof Mob mob)) {
                    personalFailure(personalPlayer, sourceMindId, Component.translatable("spore_ai.text.48f4a9d5ed74"));
                    return Result.none();
                }
                deployed = mob;
                created = true;
            }

            // A reused personal unit is teleported to its guard point. A newly created unit is
            // positioned before it is added to the level. A reused war unit stays where it is and
            // is steered only by the objective applied below.
            if (purpose == DeploymentPurpose.PERSONAL && calamityToUse != null) {
                deployed.teleportTo(spawnPos.x, spawnPos.y, spawnPos.z);
            } else if (created) {
                deployed.moveTo(
                        spawnPos.x,
                        spawnPos.y,
                        spawnPos.z,
                        purpose == DeploymentPurpose.PERSONAL
                                ? personalPlayer.getYRot() + 180.0f
                                : sourceMind.getYRot(),
                        0.0f
                );
            }
            if (purpose == DeploymentPurpose.PERSONAL) {
                // This runs before insertion, so a new unit enters the world already tagged to the
                // mind, and for personal deployments also to the player.
                MindIdentityManager.markHelperForMind(deployed, sourceMindId, personalPlayer.getUUID());
            } else {
                MindAffiliationManager.markDeployed(deployed, sourceMindId);
                WarCombatObjectiveRuntime.apply(
                        deployed,
                        new WarCombatObjectiveRuntime.Objective(warTarget, context)
                );
            }

            // Points are deducted before insertion so a summon is never added without being paid
            // for. If payment fails, the unfinished entity is discarded and never enters the
            // level.
            if (created && direct) {
                if (!hive.tryDeductMindInfectionPoints(sourceMindId, totalCost)) {
                    deployed.discard();
                    personalFailure(personalPlayer, sourceMindId,
                            Component.translatable("spore_ai.text.b538f33934eb", totalCost,
                                    hive.getMindInfectionPoints(sourceMindId)));
                    return Result.none();
                }
                boolean inserted = false;
                long actualRefund = 0L;
                // The finally block discards the entity and refunds the cost both when
                // addFreshEntity returns false and when it throws. In the throwing case the
                // exception still propagates after the refund.
                try {
                    inserted = level.addFreshEntity(deployed);
                } finally {
                    if (!inserted) {
                        deployed.discard();
                        int beforeRefund = hive.getMindInfectionPoints(sourceMindId);
                        // refundWar is used for the personal direct path too; it simply adds the
                        // cost back to the current balance.
                        refundWar(hive, sourceMindId, totalCost);
                        actualRefund = Math.min(
                                totalCost,
                                Math.max(
                                        0L,
                                        (long) hive.getMindInfectionPoints(sourceMindId)
                                                - beforeRefund
                                )
                        );
                    }
                }
                if (!inserted) {
                    MindActionFeedbackService.observed(
                            personalPlayer,
                            sourceMindId,
                            MindActionFeedbackRules.rejected(
                                    MindActionFeedbackRules.Kind.CALAMITY,
                                    "deployment_rejected"
                            ),
                            Component.translatable("spore_ai.action_feedback.spawn_failed"),
                            new MindActionDiagnosticLedger.Settlement(
                                    totalCost,
                                    0L,
                                    actualRefund
                            )
                    );
                    return Result.none();
                }
                // Direct summons are only ever personal, so the personal cooldown is the one
                // started here.
                startCooldown(hive, sourceMindId, now);
            }
            CalamityCultivationRuntime.StartupResult startup = null;
            if (created && !direct) {
                // The womb is inserted by the cultivation runtime. Its debited and refunded
                // amounts come from the StartupResult, not from totalCost, and no cooldown is
                // started here for the womb path.
                startup = CalamityCultivationRuntime.insertManagedObserved(
                        level,
                        sourceMindId,
                        deployed,
                        purpose
                );
                if (!startup.inserted()) {
                    // The womb is discarded when insertion fails. Feedback with the runtime's own
                    // settlement is sent only to a present player.
                    deployed.discard();
                                        if (personalPlayer != null) {
                        MindActionFeedbackService.observed(
                                personalPlayer,
                                sourceMindId,
                                MindActionFeedbackRules.rejected(
                                        MindActionFeedbackRules.Kind.CALAMITY,
                                        "deployment_rejected"
                                ),
                                Component.translatable(
                                        "spore_ai.action_feedback.spawn_failed"
                                ),
                                new MindActionDiagnosticLedger.Settlement(
                                        startup.debited(),
                                        0L,
                                        startup.refunded()
                                )
                        );
                    }
                    return Result.none();
                }
            }
            // Reused units start the cooldown matching their purpose, and only after every failure
            // exit above has been passed.
            if (!created) {
                if (purpose == DeploymentPurpose.WAR) {
                    startWarCooldown(hive, sourceMindId, now);
                } else {
                    startCooldown(hive, sourceMindId, now);
                }
            }

            // The effects mark the spawn point for every successful path, including a reused unit
            // that was only teleported or retargeted.
            spawnCalamityEffects(level, spawnPos);
            if (purpose == DeploymentPurpose.PERSONAL) {
                Component calamityName = SporeEntityCatalog.displayName(cleanId);
                // The message varies by path: a direct summon names the calamity and its cost, a
                // new womb gets its own message, and a reused unit names the calamity.
                Component detail = created && direct
                        ? Component.translatable(
                        "spore_ai.calamity.direct_success",
                        calamityName,
                        totalCost
                )
                        : created
                        ? Component.translatable(
                        "spore_ai.text.5dd18e8298a1"
                )
                        : Component.translatable(
                        "spore_ai.text.5851e7b00296",
                        calamityName
                );
                // Only the womb path reports the runtime's debit and refund amounts. The direct
                // and reuse paths report totalCost with no refund.
                if (created && direct) {
                    MindActionFeedbackService.observed(
                            personalPlayer,
                            sourceMindId,
                            MindActionFeedbackRules.calamity(
                                    true,
                                    false
                            ),
                            detail,
                            new MindActionDiagnosticLedger.Settlement(
                                    totalCost,
                                    totalCost,
                                    0L
                            )
                    );
                } else if (startup != null) {
                    MindActionFeedbackService.observed(
                            personalPlayer,
                            sourceMindId,
                            MindActionFeedbackRules.calamity(
                                    true,
                                    true
                            ),
                            detail,
                            new MindActionDiagnosticLedger.Settlement(
                                    startup.debited(),
                                    startup.debited(),
                                    startup.refunded()
                            )
                    );                } else {
                    MindActionFeedbackService.observed(
                            personalPlayer,
                            sourceMindId,
                            MindActionFeedbackRules.calamity(
                                    true,
                                    false
                            ),
                            detail,
                            new MindActionDiagnosticLedger.Settlement(
                                    totalCost,
                                    totalCost,
                                    0L
                            )
                    );
                }
            }
            // Whenever a womb was created instead of the requested calamity, the womb id is
            // returned in place of the calamity id.
            return new Result(
                    true,
                    deployed,
                    created && !direct ? MANAGED_WOMB_ID : cleanId,
                    totalCost
            );
        }

        /**
         * Convenience overload that passes explicitPlayerRequest as false, so calls through it
         * never take the direct summon path.
         */
        public static Result deploy(DeploymentPurpose purpose, ServerLevel level,
                                    ServerPlayer personalPlayer, UUID sourceMindId,
                                    Entity sourceMind, LivingEntity warTarget,
                                    String calamityId, Vec3 targetContext,
                                    boolean allowOverdraft, WarPhase warPhase,
                                    WarTuning warTuning) {
            return deploy(
                    purpose,
                    level,
                    personalPlayer,
                    sourceMindId,
                    sourceMind,
                    warTarget,
                    calamityId,
                    targetContext,
                    allowOverdraft,
                    warPhase,
                    warTuning,
                    false
            );
        }

        /**
         * A non-positive amount succeeds without touching the balance. Otherwise the outcome
         * depends entirely on whether the hive can cover the amount.
         */
        private static boolean deduct(DeploymentPurpose purpose, HiveWorldData hive, ServerPlayer player, UUID sourceMindId, int amount, boolean allowOverdraft) {
            if (amount <= 0) {
                return true;
            }
            return hive.tryDeductMindInfectionPoints(sourceMindId, amount);
        }

        private static void refundWar(HiveWorldData hive, UUID sourceMindId, int amount) {
            if (hive == null || sourceMindId == null || amount <= 0) {
                return;
            }
            // Adds the amount back onto the current balance. This is unlike
            // rollbackPersonalDeployment, which restores an earlier snapshot.
            hive.setMindInfectionPoints(sourceMindId, hive.getMindInfectionPoints(sourceMindId) + amount);
        }

        private static void startCooldown(HiveWorldData hive, UUID sourceMindId, long now) {
            // The configured minutes are converted to ticks at 20 per second. For example, 5
            // minutes gives 6000 ticks after now.
            long cooldownTicks = HiveConfig.CALAMITY_COOLDOWN_MINUTES.get() * 60L * 20L;
            hive.setCalamityCooldownUntil(sourceMindId, now + cooldownTicks);
        }

        private static void startWarCooldown(HiveWorldData hive, UUID sourceMindId, long now) {
            // Same conversion as the personal cooldown, but written to the separate war clock that
            // cooldownReady checks for war deployments.
            long cooldownTicks = HiveConfig.WAR_CALAMITY_COOLDOWN_MINUTES.get() * 60L * 20L;
            hive.setWarCalamityCooldownUntil(sourceMindId, now + cooldownTicks);
        }

        // Generic requests for "a calamity" fall back to the sieger; bare paths get the spore namespace.
        private static String normalizeCalamityId(String calamityId) {
            // A null id is matched as an empty string. The generic keywords are checked against
            // fuzzyMatchId's result, not against the raw input.
            String cleanId = SporeEntityCatalog.fuzzyMatchId(calamityId == null ? "" : calamityId);
            if (cleanId.equals("true") || cleanId.equals("yes") || cleanId.equals("calamity") || cleanId.contains("灾厄")) {
                cleanId = "spore:sieger";
            }
            // Any result without a namespace is placed under spore. For example, a match of
            // "kraken" becomes "spore:kraken", while an id that already has a namespace is kept as
            // is.
            if (!cleanId.contains(":")) {
                cleanId = "spore:" + cleanId;
            }
            return cleanId;
        }

        private static boolean requiresDeepWater() {
            // The null check lets this read as false when the config entry is absent, instead of
            // failing.
            return HiveConfig.REQUIRE_DEEP_WATER_FOR_AQUATIC_CALAMITIES != null
                    && HiveConfig.REQUIRE_DEEP_WATER_FOR_AQUATIC_CALAMITIES.get();
        }

        /**
         * Only these four spore ids need deep water. Any other namespace, or a null id, counts as
         * land.
         */
        private static boolean isWaterCalamity(ResourceLocation id) {
            if (id == null || !"spore".equals(id.getNamespace())) {
                return false;
            }
            return switch (id.getPath()) {
                case "gazenbreacher", "kraken", "grakensenker", "leviathan" -> true;
                default -> false;
            };
        }

        /**
         * Aquatic calamities skip the look-direction placement entirely and take the nearest deep
         * water around the player, or null when none is found.
         */
        private static Vec3 personalSpawnPosition(ServerLevel level, ServerPlayer player, ResourceLocation calamityId, double distance) {
            if (requiresDeepWater() && isWaterCalamity(calamityId)) {
                return findNearestDeepWater(level, player.position(), DEEP_WATER_SEARCH_RADIUS);
            }
            Vec3 look = player.getLookAngle();
            Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
            // Looking almost straight up or down leaves too little horizontal component to
            // normalise, so the spawn falls back to the +Z direction.
            if (horizontal.lengthSqr() < 0.01D) {
                horizontal = new Vec3(0.0D, 0.0D, 1.0D);
            }
            horizontal = horizontal.normalize();
            double x = player.getX() + horizontal.x * distance;
            double z = player.getZ() + horizontal.z * distance;
            String path = calamityId.getPath();
            double y;
            // These two paths spawn 8 blocks above the player. All others are placed on the
            // heightmap surface of the target column.
            if (path.equals("hindenburg") || path.equals("verfall")) {
                y = player.getY() + 8.0D;
            } else {
                y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
            }
            return new Vec3(x, y, z);
        }

        /**
         * Puts a reused unit at the guard distance from the player, on the side where it already
         * stands. If it stands on top of the player, it goes behind the player's look direction
         * instead.
         */
        private static Vec3 personalGuardPosition(ServerLevel level, ServerPlayer player, Mob calamity, double distance) {
            Vec3 away = calamity.position().subtract(player.position());
            Vec3 horizontal = new Vec3(away.x, 0.0D, away.z);
            if (horizontal.lengthSqr() < 0.01D) {
                Vec3 look = player.getLookAngle();
                horizontal = new Vec3(-look.x, 0.0D, -look.z);
            }
            horizontal = horizontal.normalize();
            double x = player.getX() + horizontal.x * distance;
            double z = player.getZ() + horizontal.z * distance;
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(calamity.getType());
            String path = id == null ? "" : id.getPath();
            if (requiresDeepWater() && isWaterCalamity(id)) {
                // Aquatic units search a smaller 64-block radius, centred on the guard point at
                // the unit's current height.
                return findNearestDeepWater(level, new Vec3(x, calamity.getY(), z), 64);
            }
            // For those two paths, the height keeps the unit at least 8 blocks above the player
            // and never moves it lower than it already is.
            double y = path.equals("hindenburg") || path.equals("verfall")
                    ? Math.max(calamity.getY(), player.getY() + 8.0D)
                    : level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
            return new Vec3(x, y, z);
        }

        private static Vec3 warSpawnPosition(
                ServerLevel level,
                Entity sourceMind,
                Vec3 target,
                ResourceLocation calamityId,
                Vec3 knownDeepWater
        ) {
            // Aquatic war units reuse the water point already found in deploy, which is null when
            // none was found.
            if (requiresDeepWater() && isWaterCalamity(calamityId)) {
                return knownDeepWater;
            }
            Vec3 delta = target.subtract(sourceMind.position());
            // When source and target coincide, the direction falls back to +X so that the scaling
            // below stays defined.
            Vec3 direction = delta.lengthSqr() < 1e-6D
                    ? new Vec3(1.0D, 0.0D, 0.0D)
                    : delta.normalize();
            UUID owner =
                    MindAffiliationManager.getAffiliatedMindId(sourceMind);
            Vec3 staging = WarCombatObjectiveRuntime.stagingAnchor(
                    level,
                    owner,
                    sourceMind,
                    target
            );
            // The spawn is 6 blocks past the staging anchor, heading toward the target. A point in
            // an unloaded chunk returns null, which makes deploy refund the cost and reject the
            // deployment.
            Vec3 anchor = staging.add(direction.scale(6.0D));
            BlockPos approximate = BlockPos.containing(anchor);
            if (!level.hasChunkAt(approximate)) {
                return null;
            }
            int surfaceY = level.getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    approximate.getX(),
                    approximate.getZ()
            );
            // Placed one block above the value the heightmap reports for that column. The second
            // chunk check covers the adjusted position.
            BlockPos spawn = new BlockPos(
                    approximate.getX(),
                    surfaceY + 1,
                    approximate.getZ()
            );
            return level.hasChunkAt(spawn)
                    ? Vec3.atBottomCenterOf(spawn)
                    : null;
        }

        // Searches rings of growing radius around the center, scanning each sampled column top-down.
        private static Vec3 findNearestDeepWater(ServerLevel level, Vec3 center, int radius) {
            BlockPos base = BlockPos.containing(center);
            // Rings grow by 4 blocks. Ring 0 is a single point, and later rings take max(8, 2r)
            // samples: 8 at radius 4, 16 at radius 8, and 256 at radius 128. The first hit wins,
            // so nearer rings are searched before farther ones.
            for (int currentRadius = 0; currentRadius <= radius; currentRadius += 4) {
                int samples = currentRadius == 0 ? 1 : Math.max(8, currentRadius * 2);
                for (int sample = 0; sample < samples; sample++) {
                    double angle = (Math.PI * 2.0D * sample) / samples;
                    int x = base.getX() + (int) Math.round(Math.cos(angle) * currentRadius);
                    int z = base.getZ() + (int) Math.round(Math.sin(angle) * currentRadius);
                    // Each column is scanned from 24 above the base down to 32 below, clamped to
                    // stay inside the build limits. The first deep spot found while descending is
                    // returned.
                    for (int y = Math.min(level.getMaxBuildHeight() - 3, base.getY() + 24); y >= Math.max(level.getMinBuildHeight() + 2, base.getY() - 32); y--) {
                        BlockPos water = new BlockPos(x, y, z);
                        if (isDeepWaterColumn(level, water)) {
                            // The x and z are centred on the block, and y is the block's own y,
                            // which lies inside the water.
                            return new Vec3(x + 0.5D, y, z + 0.5D);
                        }
                    }
                }
            }
            return null;
        }

        /**
         * A position counts as deep when it and the blocks one above, one below and two below are
         * all water, four stacked in total. Unloaded chunks never count, and they are not loaded
         * to check.
         */
        private static boolean isDeepWaterColumn(ServerLevel level, BlockPos pos) {
            if (!level.hasChunkAt(pos)) {
                return false;
            }
            return level.getFluidState(pos).is(FluidTags.WATER)
                    && level.getFluidState(pos.above()).is(FluidTags.WATER)
                    && level.getFluidState(pos.below()).is(FluidTags.WATER)
                    && level.getFluidState(pos.below(2)).is(FluidTags.WATER);
        }

        private static void spawnCalamityEffects(ServerLevel level, Vec3 pos) {
            // The lightning bolt is visual only, so it marks the spawn without dealing damage.
            LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(level);
            if (lightning != null) {
                lightning.moveTo(pos);
                lightning.setVisualOnly(true);
                level.addFreshEntity(lightning);
            }
            // Both sounds are played with no excluded player, so everyone nearby hears them at low
            // pitch.
            level.playSound(null, BlockPos.containing(pos), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3.0F, 0.5F);
            level.playSound(null, BlockPos.containing(pos), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 2.0F, 0.5F);
        }

        /**
         * Sends rejection feedback only when a player is present. War deployments without a player
         * therefore fail silently.
         */
        private static void personalFailure(
                ServerPlayer player,
                UUID sourceMindId,
                Component message
        ) {
            if (player != null) {
                MindActionFeedbackService.failed(
                        player,
                        sourceMindId,
                        MindActionFeedbackRules.Kind.CALAMITY,
                        "deployment_rejected",
                        message
                );
            }
        }
    }
}
