/*
 * Controls the lifecycle of managed calamity wombs paid for with a mind's nutrients. Native protos
 * first pass admission in CalamityCultivationAiRuntime, then a cultivation transaction checks
 * cooldown and existing wombs, debits the startup cost, and tags and spawns the reconstructor.
 * Growth and birth charge per biomass through their own transactions, with the paid biomass kept
 * in the womb's persistent data. Join and leave events keep the hive's womb claims in step with
 * wombs loading, unloading and being destroyed.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class CalamityCultivationRuntime {
    private CalamityCultivationRuntime() { }

    /**
     * A mind id counts only while the hive still tracks this exact proto for it; otherwise null.
     */
    public static UUID trackedNativeMind(Entity proto) {
        if (!(proto != null && proto.level() instanceof ServerLevel level)) return null;
        UUID mindId = MindIdentityManager.peekMindId(proto);
        if (mindId == null) return null;
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        return hive.isTrackedProto(mindId, proto) ? mindId : null;
    }

    /**
     * Protos without a tracked mind start without restriction; tracked ones need admission, which
     * may refuse several times while a query is pending.
     */
    public static boolean canStartNative(Entity proto) {
        UUID mindId = trackedNativeMind(proto);
        return mindId == null || CalamityCultivationAiRuntime.admitNative(proto);
    }

    public static boolean canStartManaged(ServerLevel level, UUID mindId, DeploymentPurpose purpose) {
        // Negative config values are clamped to zero before the transaction sees them.
        if (level == null || mindId == null || !supported(purpose)) return false;
        return CalamityCultivationTransaction.canStart(
                mindId,
                Math.max(0, HiveConfig.CALAMITY_WOMB_MINIMUM_NUTRIENTS.get()),
                Math.max(0, HiveConfig.COST_CALAMITY_BASE.get()),
                store(level, purpose));
    }

    public static boolean insertNative(Entity proto, Level rawLevel, Entity womb) {
        UUID mindId = trackedNativeMind(proto);
        // Untracked protos spawn the womb as a plain entity with no nutrient charge.
        if (mindId == null) return rawLevel.addFreshEntity(womb);
        if (!(rawLevel instanceof ServerLevel level) || !(womb instanceof Mob mob)) return false;
        // Without a valid permit the prepared womb is discarded so it never enters the world.
        if (!CalamityCultivationAiRuntime.permitsNative(proto)) {
            mob.discard();
            return false;
        }
        boolean inserted = insertManaged(level, mindId, mob, DeploymentPurpose.PERSONAL);
        // Reporting the outcome lets a used permit be spent.
        CalamityCultivationAiRuntime.nativeInserted(proto, inserted);
        return inserted;
    }

    public static boolean insertManaged(
            ServerLevel level, UUID mindId, Mob womb, DeploymentPurpose purpose) {
        return insertManaged(level, mindId, womb, purpose, null);
    }

    public record StartupResult(boolean inserted, long debited, long refunded) { }

    /**
     * Same insertion, but also reports the debited and refunded amounts; each stays 0 when the
     * store never debits or refunds.
     */
    public static StartupResult insertManagedObserved(
            ServerLevel level, UUID mindId, Mob womb, DeploymentPurpose purpose) {
        long[] observation = new long[2];
        boolean inserted = insertManaged(level, mindId, womb, purpose, observation);
        return new StartupResult(inserted, observation[0], observation[1]);
    }

    private static boolean insertManaged(
            ServerLevel level, UUID mindId, Mob womb, DeploymentPurpose purpose, long[] observation) {
        if (level == null || mindId == null || womb == null || !supported(purpose)) return false;
        // Only reconstructor entities can become managed wombs.
        if (!"spore:reconstructor".equals(BuiltInRegistries.ENTITY_TYPE
                .getKey(womb.getType()).toString())) return false;
        UUID existingOwner = MindAffiliationManager.getAffiliatedMindId(womb);
        // A womb affiliated with another mind is not taken over; unaffiliated or same-mind wombs
        // pass.
        if (existingOwner != null && !mindId.equals(existingOwner)) return false;
        // The transaction receives the threshold, cost and store plus a tagging step and a spawn
        // step; the tags mark the womb managed, bind it to the mind, start paid biomass at zero
        // and set its lineage.
        boolean inserted = CalamityCultivationTransaction.start(
                mindId, womb.getUUID(),
                Math.max(0, HiveConfig.CALAMITY_WOMB_MINIMUM_NUTRIENTS.get()),
                Math.max(0, HiveConfig.COST_CALAMITY_BASE.get()),
                store(level, purpose, observation),
                () -> {
                    CompoundTag tag = womb.getPersistentData();
                    tag.putBoolean("SporeAIManagedCalamityWomb", true);
                    tag.putUUID("SporeAIManagedWombMind", mindId);
                    tag.putInt("SporeAIManagedWombPaidBiomass", 0);
                    MindAffiliationManager.markLineage(womb, mindId);
                },
                () -> level.addFreshEntity(womb));
        // Any failed start discards the womb so none is left behind.
        if (!inserted) womb.discard();
        return inserted;
    }

    public static boolean isManagedWomb(Entity womb) {
        return womb != null && womb.level() instanceof ServerLevel && managedMind(womb) != null;
    }

    public static boolean canGrowManaged(Entity womb) {
        // Unmanaged wombs grow freely; managed ones only while their affiliation still names the
        // paying mind and the transaction allows another step.
        if (!isManagedWomb(womb)) return true;
        UUID mindId = managedMind(womb);
        if (!mindId.equals(MindAffiliationManager.getAffiliatedMindId(womb))) return false;
        return CalamityGrowthTransaction.canAdvance(mindId,
                Math.max(0, HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get()),
                growthStore(womb));
    }

    public static void advanceManagedClock(Entity womb, Runnable advance) {
        if (!isManagedWomb(womb)) {
            advance.run();
            return;
        }
        UUID mindId = managedMind(womb);
        // A managed womb whose affiliation changed has its clock frozen without any error.
        if (!mindId.equals(MindAffiliationManager.getAffiliatedMindId(womb))) return;
        CalamityGrowthTransaction.advanceClock(mindId,
                Math.max(0, HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get()), growthStore(womb), advance);
    }

    public static boolean tryGrowManaged(Entity womb, int biomass, Runnable writeBiomass) {
        if (!isManagedWomb(womb)) {
            writeBiomass.run();
            return true;
        }
        UUID mindId = managedMind(womb);
        if (!mindId.equals(MindAffiliationManager.getAffiliatedMindId(womb))) return false;
        // The transaction receives the paid biomass recorded on the womb, the requested biomass
        // and the per-biomass price, while the store lets it charge the mind and update the
        // recorded amount.
        return CalamityGrowthTransaction.attempt(
                mindId,
                Math.max(0, womb.getPersistentData()
                        .getInt("SporeAIManagedWombPaidBiomass")),
                biomass,
                Math.max(0, HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get()),
                growthStore(womb),
                writeBiomass);
    }

    /**
     * Store bound to the womb's hive data: nutrients move on the mind's infection points and paid
     * biomass on the womb's tag.
     */
    private static CalamityGrowthTransaction.Store growthStore(Entity womb) {
        ServerLevel level = (ServerLevel) womb.level();
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        return new CalamityGrowthTransaction.Store() {
            @Override public int nutrients(UUID exactMind) {
                return hive.getMindInfectionPoints(exactMind);
            }
            @Override public boolean debit(UUID exactMind, int amount) {
                return hive.tryDeductMindInfectionPoints(exactMind, amount);
            }
            @Override public void refund(UUID exactMind, int amount) {
                // Refund adds in long and caps at Integer.MAX_VALUE, so 2,147,483,000 plus 1,000
                // gives 2,147,483,647 instead of wrapping negative.
                hive.setMindInfectionPoints(exactMind, (int) Math.min(Integer.MAX_VALUE,
                        (long) hive.getMindInfectionPoints(exactMind) + amount));
            }
            @Override public void recordPaid(int biomass) {
                womb.getPersistentData().putInt("SporeAIManagedWombPaidBiomass", biomass);
            }
        };
    }

    public static boolean insertChild(Entity womb, Entity child, int targetBiomass) {
        if (womb == null || child == null || !(womb.level() instanceof ServerLevel level)) {
            return false;
        }
        UUID mindId = managedMind(womb);
        // Birth needs a managed womb still affiliated with its recorded mind.
        if (mindId == null || !mindId.equals(MindAffiliationManager.getAffiliatedMindId(womb))) {
            return false;
        }
        UUID childOwner = MindAffiliationManager.getAffiliatedMindId(child);
        // A child already owned by another mind is refused.
        if (childOwner != null && !mindId.equals(childOwner)) return false;
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        CompoundTag tag = womb.getPersistentData();
        // Negative tag or config values are clamped to zero before they reach the birth
        // transaction along with targetBiomass.
        int paid = Math.max(0, tag.getInt("SporeAIManagedWombPaidBiomass"));
        int price = Math.max(0, HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get());
        boolean inserted = false;
        try {
            inserted = CalamityBirthTransaction.attempt(
                    mindId, paid, targetBiomass, price,
                    new CalamityBirthTransaction.Store() {
                        @Override public boolean debit(UUID exactMind, int amount) {
                            return hive.tryDeductMindInfectionPoints(exactMind, amount);
                        }
                        @Override public void refund(UUID exactMind, int amount) {
                            hive.setMindInfectionPoints(exactMind,
                                    (int) Math.min(Integer.MAX_VALUE,
                                            (long) hive.getMindInfectionPoints(exactMind) + amount));
                        }
                        @Override public void recordPaid(int biomass) {
                            tag.putInt("SporeAIManagedWombPaidBiomass", biomass);
                        }
                    },
                    () -> MindLineageManager.inheritChild(womb, child),
                    () -> level.addFreshEntity(child));
            return inserted;
        } finally {
            // Runs on every exit, including an exception from the transaction, so a child that was
            // not inserted never lingers.
            if (!inserted) child.discard();
        }
    }

    public static boolean hasManagedWomb(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) return false;
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        // The hive's registered claim answers at once; otherwise every loaded entity in every
        // dimension is scanned for a live womb tagged for this mind, so unloaded wombs are found
        // only through the claim.
        if (hive.getManagedWombId(mindId) != null) return true;
        for (ServerLevel dimension : level.getServer().getAllLevels()) {
            for (Entity entity : dimension.getAllEntities()) {
                if (entity.isAlive() && mindId.equals(managedMind(entity))) return true;
            }
        }
        return false;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // LOWEST priority lets other listeners cancel the join first; a canceled join claims
        // nothing.
        if (event == null || event.isCanceled()
                || !(event.getLevel() instanceof ServerLevel level)) return;
        UUID mindId = managedMind(event.getEntity());
        if (mindId == null) return;
        // Any managed womb entering a level, including one loaded from disk, re-registers its
        // claim.
        HiveWorldData.get(level.getServer().overworld())
                .claimManagedWomb(mindId, event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event == null || !(event.getLevel() instanceof ServerLevel level)) return;
        Entity womb = event.getEntity();
        UUID mindId = managedMind(womb);
        if (mindId == null) return;
        // A null removal reason counts as non-destroying, so the claim is kept.
        Entity.RemovalReason reason = womb.getRemovalReason();
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        // Only a destroying removal frees the claim; unloads keep the womb registered
        if (reason != null && reason.shouldDestroy()) {
            hive.releaseManagedWomb(mindId, womb.getUUID());
        } else {
            hive.claimManagedWomb(mindId, womb.getUUID());
        }
    }

    private static UUID managedMind(Entity entity) {
        if (entity == null || !"spore:reconstructor".equals(
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString())) return null;
        CompoundTag tag = entity.getPersistentData();
        // Both the managed flag and the mind UUID must be present; either alone leaves the entity
        // unmanaged.
        return tag.getBoolean("SporeAIManagedCalamityWomb")
                && tag.hasUUID("SporeAIManagedWombMind")
                ? tag.getUUID("SporeAIManagedWombMind") : null;
    }

    private static boolean supported(DeploymentPurpose purpose) {
        // Only personal and war deployments may create managed wombs.
        return purpose == DeploymentPurpose.PERSONAL || purpose == DeploymentPurpose.WAR;
    }

    private static CalamityCultivationTransaction.Store store(
            ServerLevel level, DeploymentPurpose purpose) {
        return store(level, purpose, null);
    }

    private static CalamityCultivationTransaction.Store store(
            ServerLevel level, DeploymentPurpose purpose, long[] observation) {
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        // The tick is read once, so cooldown checks and any cooldown started use the moment the
        // store was made.
        long now = level.getGameTime();
        return new CalamityCultivationTransaction.Store() {
            @Override public int nutrients(UUID mindId) {
                return hive.getMindInfectionPoints(mindId);
            }
            @Override public boolean cooldownReady(UUID mindId) {
                return CalamityDeploymentService.cooldownReady(purpose, now,
                        hive.getCalamityCooldownUntil(mindId),
                        hive.getWarCalamityCooldownUntil(mindId));
            }
            @Override public boolean hasWomb(UUID mindId) {
                return CalamityCultivationRuntime.hasManagedWomb(level, mindId);
            }
            @Override public boolean claimWomb(UUID mindId, UUID wombId) {
                return hive.claimManagedWomb(mindId, wombId);
            }
            @Override public void releaseWomb(UUID mindId, UUID wombId) {
                hive.releaseManagedWomb(mindId, wombId);
            }
            @Override public boolean debit(UUID mindId, int amount) {
                boolean paid = hive.tryDeductMindInfectionPoints(mindId, amount);
                // The debited amount is recorded only when the deduction succeeded.
                if (paid && observation != null) observation[0] = amount;
                return paid;
            }
            @Override public void refund(UUID mindId, int amount) {
                int before = hive.getMindInfectionPoints(mindId);
                hive.setMindInfectionPoints(mindId, (int) Math.min(Integer.MAX_VALUE,
                        (long) hive.getMindInfectionPoints(mindId) + amount));
                if (observation != null) {
                    // Records the real rise in nutrients, capped at the debited amount: 50 debited
                    // and 50 refunded with only 20 of room below Integer.MAX_VALUE records 20.
                    observation[1] = Math.min(observation[0], Math.max(0L,
                            (long) hive.getMindInfectionPoints(mindId) - before));
                }
            }
            @Override public void startCooldown(UUID mindId) {
                // War deployments use their own cooldown field; minutes become ticks via 60 × 20,
                // so 5 minutes sets now + 6000.
                if (purpose == DeploymentPurpose.WAR) {
                    hive.setWarCalamityCooldownUntil(mindId, now
                            + HiveConfig.WAR_CALAMITY_COOLDOWN_MINUTES.get() * 60L * 20L);
                } else {
                    hive.setCalamityCooldownUntil(mindId, now
                            + HiveConfig.CALAMITY_COOLDOWN_MINUTES.get() * 60L * 20L);
                }
            }
        };
    }
}
