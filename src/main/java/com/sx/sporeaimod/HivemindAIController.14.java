/*
 * Runs the world-side actions a player's mind can perform: dispatching a scout, raising an assault
 * wave, summoning a sacrificer or enchanter helper, recalling helpers, and admitting offline unit
 * and eclosion requests. The paid summons follow one pattern: begin a nutrient payment, build and
 * tag the mob, report delivery only once the world accepts the entity, then close the payment and
 * send feedback in a finally block so every exit is reported. Shared state lives on the
 * PlayerMind: activeScouts, tempMinions (one despawn deadline per helper), helperIdleTicks and
 * enchanterActiveUntil. The public offline entry points run their checks in a fixed order and act
 * only when all of them pass.
 */
package com.sx.sporeaimod;
import com.mojang.logging.LogUtils;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    /**
     * Pending scout: the spawned scout's UUID, its level, the target point, and the game tick at
     * which the scout is due.
     */
    private static final class ActiveScout {
        final UUID scoutUuid; final ServerLevel level; final Vec3 targetPos; final long triggerTick;
        ActiveScout(UUID s, ServerLevel l, Vec3 t, long tick) { scoutUuid = s; level = l; targetPos = t; triggerTick = tick; }
    }
    /**
     * Helper with a despawn deadline in game ticks; the summon paths keep at most one entry per
     * entity UUID.
     */
    private static final class TempMinion {
        final UUID entityId; final long despawnTime;
        TempMinion(UUID e, long d) { entityId = e; despawnTime = d; }
    }

    /**
     * Spawns a scout on the ground under targetPos and records it in mind.activeScouts. The
     * finally block always sends one feedback message: RUNNING with count 1 if the world accepted
     * the entity, otherwise FAILED with reason spawn_failed. This includes the early returns for a
     * missing type or a non-Mob entity.
     */
    private static void executeDispatchScout(ServerPlayer player, Vec3 targetPos, PlayerMind mind) {
        boolean accepted = false;
        try {
            ServerLevel level = player.serverLevel();
            // Starts two blocks above the target and steps down through blocks with empty
            // collision shapes. For target y 64 with solid ground at 63, the scan passes 66, 65
            // and 64 and stops at 63, so sy is 64.0. The scan also stops at the world's minimum
            // build height.
            BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos(targetPos.x, targetPos.y + 2, targetPos.z);
            while (mpos.getY() > level.getMinBuildHeight() && level.getBlockState(mpos).getCollisionShape(level, mpos).isEmpty()) {
                mpos.move(Direction.DOWN);
            }
            double sy = mpos.getY() + 1.0;
            EntityType<?> vigilType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:vigil"));
            if(vigilType == null) return;
            Entity spawned = vigilType.create(level);
            if (!(spawned instanceof Mob scout)) return;
            // Round-trips the mob through NBT because the variant is only set through the saved
            // tag. Variant 0 is written, then the tag is loaded back.
            CompoundTag tag = new CompoundTag(); scout.saveWithoutId(tag);
            tag.putInt("Variant", 0); scout.load(tag);
            scout.moveTo(targetPos.x, sy, targetPos.z, 0f, 0f);
            MindIdentityManager.markHelper(scout, player); scout.addTag("spore_scout");
            if (level.addFreshEntity(scout)) {
                accepted = true;
                spawnEmergeEffect(level, new Vec3(targetPos.x, sy, targetPos.z), scout);
                // The scout becomes due 60 game ticks after spawning, which is three seconds at
                // the normal 20 ticks per second.
                long triggerTick = level.getGameTime() + 60L;
                mind.activeScouts.add(new ActiveScout(scout.getUUID(), level, targetPos, triggerTick));
            } else {
                // A mob the level refused is discarded so no unregistered entity is left holding
                // the helper mark.
                scout.discard();
            }
        } catch (RuntimeException failure) {
            LogUtils.getLogger().warn("Scout deployment failed", failure);
        } finally {
            MindActionFeedbackService.send(player, mind.mindId,
                    new MindActionFeedbackRules.Outcome(MindActionFeedbackRules.Kind.SCOUT,
                    accepted ? MindActionFeedbackRules.Stage.RUNNING :
                    MindActionFeedbackRules.Stage.FAILED, 1, accepted ? 1 : 0,
                    accepted ? "" : "spawn_failed"),
                    Component.translatable(accepted ? "spore_ai.action_feedback.scout_started" :
                            "spore_ai.action_feedback.spawn_failed"));
        }
    }

    /**
     * Spawns four mobs, each of a type picked at random, around targetPos with the wither spawn
     * sound. The ground search matches the scout's, run separately for each position. The call to
     * addFreshEntity is not checked, so the emerge effect plays even if a spawn is refused.
     */
    private static void triggerAssaultWave(ServerLevel level, Vec3 targetPos, ServerPlayer player) {
        level.playSound(null, BlockPos.containing(targetPos), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.5f, 0.4f);
        String[] waveUnits = {"spore:knight", "spore:vanguard", "spore:leaper"};
        for (int i = 0; i < 4; i++) {
            String unit = waveUnits[ThreadLocalRandom.current().nextInt(waveUnits.length)];
            // Each offset is (r - 0.5) * 6 with r in [0,1), so it lies in [-3, 3). For example, r
            // = 0.9 gives +2.4 blocks.
            double rx = targetPos.x + (ThreadLocalRandom.current().nextDouble() - 0.5) * 6.0;
            double rz = targetPos.z + (ThreadLocalRandom.current().nextDouble() - 0.5) * 6.0;
            BlockPos rPos = BlockPos.containing(rx, targetPos.y + 2, rz);
            BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos(rPos.getX(), rPos.getY(), rPos.getZ());
            while (mpos.getY() > level.getMinBuildHeight() && level.getBlockState(mpos).getCollisionShape(level, mpos).isEmpty()) mpos.move(Direction.DOWN);
            double sy = mpos.getY() + 1.0;
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(unit));
            if (type != null) {
                Entity spawned = type.create(level);
                if (spawned instanceof Mob mob) {
                    // Random yaw in [0, 360) so the wave does not all face one way.
                    mob.moveTo(rx, sy, rz, ThreadLocalRandom.current().nextFloat() * 360.0f, 0f);
                    MindIdentityManager.markHelper(mob, player); level.addFreshEntity(mob);
                    spawnEmergeEffect(level, new Vec3(rx, sy, rz), mob);
                }
            }
        }
        player.sendSystemMessage(Component.translatable("spore_ai.text.448760f72ab8").withStyle(ChatFormatting.ITALIC));
    }

    /**
     * Turns a helper into a stationary, harmless prop. It drops its target, gets the
     * peaceful-helper tag, and has its base attack damage and movement speed set to 0 and its
     * knockback resistance set to 1.0. Any attribute the mob lacks is skipped.
     */
    private static void makeDeliveryProp(Mob mob) {
        mob.setTarget(null); mob.addTag("spore_peaceful_helper");
        AttributeInstance damageAttr = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damageAttr != null) damageAttr.setBaseValue(0.0);
        AttributeInstance speedAttr = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) speedAttr.setBaseValue(0.0);
        AttributeInstance kbResistAttr = mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kbResistAttr != null) kbResistAttr.setBaseValue(1.0);
    }


    /**
     * Cost tier comes from substring tests on the item's registry path, checked from the highest
     * tier down. The first match wins, so enchanted_golden_apple scores 8 before the gold test at
     * 2 can apply. diamond_sword gives 4, and any other item gives 1. The tier is then multiplied
     * by the configured item multiplier.
     */
    private static int getItemCost(Item item) {
        String path = BuiltInRegistries.ITEM.getKey(item).getPath().toLowerCase(Locale.ROOT);
        int baseCost = 1;
        if (path.contains("netherite") || path.contains("enchanted_golden_apple")) baseCost = 8;
        else if (path.contains("diamond") || path.contains("emerald") || path.contains("ender_pearl") || path.contains("blaze_rod")) baseCost = 4;
        else if (path.contains("gold") || path.contains("redstone") || path.contains("lapis") || path.contains("slime_ball")) baseCost = 2;
        return baseCost * HiveConfig.COST_ITEM_MULTIPLIER.get();
    }

    private static void executeSummonSacrificer(ServerPlayer player, PlayerMind mind) {
        HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
        // The mind counts as hibernating while the current game time is below its stored
        // hibernation end tick. During that time the sacrifice costs 1; otherwise it uses the
        // enchanter summon cost.
        boolean isHibernating = player.serverLevel().getGameTime() < data.getHibernationUntil(mind.mindId);
        int cost = isHibernating ? 1 : HiveConfig.COST_SUMMON_ENCHANTER.get();
        UUID feedbackMind = mind.mindId;
        // Overdraft is not allowed here. A null payment means the cost cannot be covered, so
        // insufficient-nutrient feedback is sent and nothing spawns.
        ActionNutrientPayment payment = ActionNutrientPayment.begin(player, feedbackMind, cost, false);
        if (payment == null) {
            MindActionFeedbackService.insufficient(player, feedbackMind,
                    MindActionFeedbackRules.Kind.SACRIFICE, cost);
            return;
        }
        boolean accepted = false;
        Mob helper = null;
        try {
            ServerLevel level = player.serverLevel();
            Vec3 spawnPos = getSafeSpawnPosNear(level, player, 2.5);
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:delusioner"));
            // Returning from inside the try still runs the finally block, which closes the payment
            // and reports a failed spawn.
            if(type == null) return;
            Entity spawned = type.create(level);
            if (!(spawned instanceof Mob sacrificer)) return;
            helper = sacrificer;
            // Variant 0 on spore:delusioner marks the sacrificer; the enchanter path writes
            // Variant 1 on the same type.
            CompoundTag tag = new CompoundTag(); sacrificer.saveWithoutId(tag); tag.putInt("Variant", 0); sacrificer.load(tag);
            sacrificer.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot() + 180.0F, 0f);
            MindIdentityManager.markHelperForMind(sacrificer, feedbackMind, player.getUUID());
            sacrificer.addTag("spore_sacrificer"); makeDeliveryProp(sacrificer); sacrificer.getLookControl().setLookAt(player, 360f, 360f);
            if (level.addFreshEntity(sacrificer)) {
                // Delivery is reported only after the level accepts the entity, so the payment
                // never records delivery for a mob that was not added.
                payment.delivered(cost);
                accepted = true;
                // Removes any stale entry before adding, keeping one deadline per UUID. The
                // deadline is 20 * 60 = 1200 ticks, one minute, from now.
                mind.tempMinions.removeIf(m -> m.entityId.equals(sacrificer.getUUID())); mind.tempMinions.add(new TempMinion(sacrificer.getUUID(), level.getGameTime() + 20 * 60));
                spawnEmergeEffect(level, spawnPos, sacrificer);
            }
        } catch (RuntimeException failure) {
            LogUtils.getLogger().warn("Support helper insertion failed", failure);
        } finally {
            // The payment is closed on every path. A created but unaccepted helper is discarded
            // before failure feedback is sent along with the payment.
            payment.close();
            if (!accepted && helper != null) {
                helper.discard();
            }
            MindActionFeedbackService.completed(player, feedbackMind,
                    MindActionFeedbackRules.Kind.SACRIFICE, 1, accepted ? 1 : 0,
                    Component.translatable(accepted ? "spore_ai.action_feedback.helper_ready" :
                            "spore_ai.action_feedback.spawn_failed"), payment);
        }
    }

    /**
     * Returns true when at least one enchanter owned by the player exists within 64 blocks,
     * reusing existing ones before paying for a new one. Null player or mind returns false without
     * any feedback.
     */
    private static boolean ensureEnchanterAvailable(ServerPlayer player, PlayerMind mind, boolean allowOverdraft) {
        if(player == null || mind == null) return false;
        long now = player.serverLevel().getGameTime();
        net.minecraft.world.phys.AABB encBox = player.getBoundingBox().inflate(64.0);
        List<Mob> existingEnchanters = player.serverLevel().getEntitiesOfClass(Mob.class, encBox, mob -> mob.getTags().contains("spore_enchanter") && MindIdentityManager.isOwnedHelper(mob, player));

        if(!existingEnchanters.isEmpty()) {
            MindActionFeedbackService.completed(player, mind.mindId,
                    MindActionFeedbackRules.Kind.ENCHANTER, 1, 1,
                    Component.translatable("spore_ai.action_feedback.helper_reused"), 0);
            // Reuse extends every found enchanter, and the mind's enchanter window, to one minute
            // from now and resets each one's idle counter. The feedback passes 0 as its final
            // argument, since no payment was taken.
            long despawnAt = now + 20 * 60;
            mind.enchanterActiveUntil = despawnAt;
            for(Mob enc : existingEnchanters) { mind.tempMinions.removeIf(m -> m.entityId.equals(enc.getUUID())); mind.tempMinions.add(new TempMinion(enc.getUUID(), despawnAt)); mind.helperIdleTicks.put(enc.getUUID(), 0); }
            return true;
        }
        // executeSummonEnchanter returns nothing, so success is judged by querying the same
        // 64-block box again afterwards.
        executeSummonEnchanter(player, allowOverdraft, mind);
        List<Mob> spawnedEnchanters = player.serverLevel().getEntitiesOfClass(Mob.class, encBox, mob -> mob.getTags().contains("spore_enchanter") && MindIdentityManager.isOwnedHelper(mob, player));
        return !spawnedEnchanters.isEmpty();
    }

    /**
     * Clears helpers within 128 blocks, but only if this mind is the player's active mind and the
     * authority check allows world actions. Otherwise failed feedback is sent with the authority
     * detail.
     */
    private static void recallOwnedHelpers(ServerPlayer player, PlayerMind mind) {
        net.minecraft.world.phys.AABB searchBox = player.getBoundingBox().inflate(128.0);
        UUID activeMind = MindIdentityManager.resolveActiveMind(player);
        if(!mind.mindId.equals(activeMind) || !MindActionAuthority.canExecuteWorldActions(player, activeMind)) {
            MindActionFeedbackService.failed(player, mind.mindId,
                    MindActionFeedbackRules.Kind.RECALL, "authority",
                    MindActionFeedbackService.authorityDetail(player, mind.mindId));
            return;
        }
        // Compared by identity: true only when getFavoredPlayer returns this exact player object.
        boolean favored = getFavoredPlayer(player.serverLevel(), activeMind) == player;
        List<Mob> helpers = player.serverLevel().getEntitiesOfClass(Mob.class, searchBox, mob -> {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
            // Mobs carrying a war detachment UUID are never recalled. Every other mob is passed to
            // MindRecallRules with its affiliation, ownership, favored status, unit class and
            // mind-entity flag.
            if (mob.getPersistentData().hasUUID("spore_ai_war_detachment")) return false;
            // A mob counts as an ordinary unit if it is a deployable unit in the catalog or is
            // spore:scent.
            boolean ordinaryUnit = !mob.getPersistentData().hasUUID("spore_ai_war_detachment")
                    && (SporeUnitCatalog.isDeployableUnit(id) || "spore:scent".equals(id));
            return mob.isAlive() && MindRecallRules.canRecall(activeMind,
                    MindAffiliationManager.getAffiliatedMindId(mob),
                    MindIdentityManager.isOwnedHelper(mob, player),
                    favored, ordinaryUnit,
                    MindIdentityManager.isMindEntity(mob));
        });
        int countDismissed = 0;
        for (Mob helper : helpers) {
            // Handled in priority order: a core raid task is cancelled as player-cancelled and the
            // scout retired; otherwise an owned helper goes through dismissHelper; anything else
            // has its target cleared and is discarded.
            if (helper.getPersistentData().hasUUID("spore_ai_core_raid_task")) {
                MultiMindWorldData.get(player.server.overworld()).cancelWarCoreRaidTask(
                        helper.getPersistentData().getUUID("spore_ai_core_raid_task"),
                        WarCoreRaidEndReason.PLAYER_CANCELLED);
                WarCoreRaidScoutLifecycle.retire(helper, player.serverLevel().getGameTime(), false);
            } else if (MindIdentityManager.isOwnedHelper(helper, player)) {
                dismissHelper(player, helper, mind);
            } else {
                helper.setTarget(null);
                helper.discard();
            }
            countDismissed++;
        }
        // Resets the enchanter window and the last-summon record. The tick is set far in the past
        // rather than to zero.
        mind.enchanterActiveUntil = 0L; mind.lastSummonUnit = ""; mind.lastSummonTick = -1000000L;
        // A non-zero count is reported as ACCEPTED with the number removed. Zero is reported as
        // SUCCEEDED with the none message.
        if(countDismissed > 0) MindActionFeedbackService.send(player, mind.mindId,
                new MindActionFeedbackRules.Outcome(
                MindActionFeedbackRules.Kind.RECALL,
                MindActionFeedbackRules.Stage.ACCEPTED, countDismissed, 0, ""),
                Component.translatable("spore_ai.system.recall.done", countDismissed));
        else MindActionFeedbackService.send(player, mind.mindId,
                new MindActionFeedbackRules.Outcome(
                MindActionFeedbackRules.Kind.RECALL,
                MindActionFeedbackRules.Stage.SUCCEEDED, 0, 0, ""),
                Component.translatable("spore_ai.system.recall.none"));
    }

    /**
     * Same payment, tagging and feedback flow as the sacrificer, with four differences: Variant 1,
     * a 3.0-block spawn distance, optional overdraft, and setting mind.enchanterActiveUntil to the
     * same one-minute deadline as the TempMinion entry.
     */
    private static void executeSummonEnchanter(ServerPlayer player, boolean allowOverdraft, PlayerMind mind) {
        int cost = HiveConfig.COST_SUMMON_ENCHANTER.get();
        UUID feedbackMind = mind.mindId;
        ActionNutrientPayment payment = ActionNutrientPayment.begin(player, feedbackMind, cost,
                allowOverdraft);
        if (payment == null) {
            MindActionFeedbackService.insufficient(player, feedbackMind,
                    MindActionFeedbackRules.Kind.ENCHANTER, cost);
            return;
        }
        boolean accepted = false;
        Mob helper = null;
        try {
            ServerLevel level = player.serverLevel();
            Vec3 spawnPos = getSafeSpawnPosNear(level, player, 3.0);
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:delusioner"));
            if(type == null) return;
            Entity spawned = type.create(level);
            if (!(spawned instanceof Mob enchanter)) return;
            helper = enchanter;
            CompoundTag tag = new CompoundTag(); enchanter.saveWithoutId(tag); tag.putInt("Variant", 1); enchanter.load(tag);
            // Yaw is turned 180 degrees from the player's, and the look control is also pointed at
            // the player.
            enchanter.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot() + 180.0F, 0f);
            MindIdentityManager.markHelperForMind(enchanter, feedbackMind, player.getUUID());
            enchanter.addTag("spore_enchanter"); makeDeliveryProp(enchanter); enchanter.getLookControl().setLookAt(player, 360f, 360f);
            if (level.addFreshEntity(enchanter)) {
                payment.delivered(cost);
                accepted = true;
                mind.tempMinions.removeIf(m -> m.entityId.equals(enchanter.getUUID())); mind.tempMinions.add(new TempMinion(enchanter.getUUID(), level.getGameTime() + 20 * 60)); mind.enchanterActiveUntil = level.getGameTime() + 20 * 60;
                spawnEmergeEffect(level, spawnPos, enchanter);
            }
        } catch (RuntimeException failure) {
            LogUtils.getLogger().warn("Support helper insertion failed", failure);
        } finally {
            payment.close();
            if (!accepted && helper != null) {
                helper.discard();
            }
            MindActionFeedbackService.completed(player, feedbackMind,
                    MindActionFeedbackRules.Kind.ENCHANTER, 1, accepted ? 1 : 0,
                    Component.translatable(accepted ? "spore_ai.action_feedback.helper_ready" :
                            "spore_ai.action_feedback.spawn_failed"), payment);
        }
    }

    /**
     * Accepts an offline unit request only on the server thread and only for the ServerPlayer
     * instance currently registered in the player list, so a stale player reference is rejected.
     */
    public static boolean requestOfflineUnit(ServerPlayer player,
                                             OfflineUnitRequestRules.Request input) {
        if (player == null || input == null || !player.server.isSameThread()
                || player.server.getPlayerList().getPlayer(player.getUUID()) != player
        ) {
            return false;
        }
        if (input.kind() != OfflineUnitRequestRules.Kind.UNIT) return false;
        // The request is rebuilt as command text and parsed again, so it passes the same parse
        // rules as a typed request. Anything that does not parse back as a unit request is
        // refused.
        OfflineUnitRequestRules.Request request = OfflineUnitRequestRules.parse(
                "request unit " + input.id() + " " + input.count());
        if (request.kind() != OfflineUnitRequestRules.Kind.UNIT) return false;
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        MindActionFeedbackRules.Kind kind = MindActionFeedbackRules.Kind.SUMMON;
        // Checks run in order: active mode capture, mind and authority, metamorphosis state,
        // affection threshold, and finally OfflineItemRequests.admit. Admit is consulted only
        // after every other check has passed.
        if (AIModeRuntime.capture(player.server) != null) {
            player.sendSystemMessage(Component.translatable(
                    "spore_ai.offline_item.mode"));
            return false;
        }
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, kind, "authority",
                    mindId == null ? Component.translatable("spore_ai.action_feedback.no_mind") :
                            MindActionFeedbackService.authorityDetail(player, mindId));
            return false;
        }
        int state = HiveWorldData.get(player.server.overworld()).getMetaState(mindId);
        // Only meta states 0 and 4 allow offline summons; any other state is refused as
        // metamorphosis in progress.
        if (state != 0 && state != 4) {
            MindActionFeedbackService.failed(player, mindId, kind, "metamorphosis",
                    Component.translatable("spore_ai.offline_support.metamorphosis"));
            return false;
        }
        PlayerMind mind = getMind(player, mindId);
        if (mind.affection.get() < HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
            MindActionFeedbackService.failed(player, mindId, kind, "affection",
                    Component.translatable("spore_ai.text.5f1f0ead8804", HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()));
            return false;
        }
        if (!OfflineItemRequests.admit(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, kind, "cooldown",
                    Component.translatable("spore_ai.offline_support.cooldown"));
            return false;
        }
        // Returns true once the summon is issued, whatever executeSummonUnit then achieves.
        executeSummonUnit(player, request.id(), request.count(), true, true);
        return true;
    }

    /**
     * Confirms eclosion offline with the same thread, player-identity, mode and authority guards
     * as the unit request. Failures here go straight to system chat.
     */
    public static boolean confirmOfflineEclosion(ServerPlayer player) {
        if (player == null || !player.server.isSameThread()
                || player.server.getPlayerList().getPlayer(player.getUUID()) != player
        ) {
            return false;
        }
        if (AIModeRuntime.capture(player.server) != null) {
            player.sendSystemMessage(Component.translatable(
                    "spore_ai.offline_item.mode"));
            return false;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            player.sendSystemMessage(mindId == null ?
                    Component.translatable("spore_ai.action_feedback.no_mind") :
                    MindActionFeedbackService.authorityDetail(player, mindId));
            return false;
        }
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        // All conditions are passed to OfflineMetamorphosisRules together: the feature flag, meta
        // state 1, three sacrifice flags, affection meeting the metamorphosis requirement, and the
        // rescued flag.
        if (!OfflineMetamorphosisRules.canConfirm(
                HiveConfig.ENABLE_METAMORPHOSIS.get(),
                data.getMetaState(mindId) == 1,
                data.hasSacrificedTotem(mindId),
                data.hasSacrificedStar(mindId),
                data.hasSacrificedDragonEgg(mindId),
                getMind(player, mindId).affection.get() >= HiveConfig.METAMORPHOSIS_AFFECTION_REQ.get(),
                data.hasRescued(mindId))) {
            player.sendSystemMessage(Component.translatable("spore_ai.offline_ritual.requirements"));
            return false;
        }
        MetamorphosisManager.processMetaDecision("ACCEPT", player, data);
        // Success is read back from the stored state. True only if the ACCEPT decision moved the
        // mind to meta state 2.
        return data.getMetaState(mindId) == 2;
    }
}
