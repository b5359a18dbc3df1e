/*
 * Provides the server-side effects the hive mind runs around its helper mobs. A mob surfacing from
 * the ground gets sounds and particles, then is briefly held in place. A helper being dismissed
 * gives part of its cost back as infection points and cancels any enchant it had pending before it
 * is removed. The player can also get a random one-minute buff from a pool filtered by the config.
 * Dismissal reads and updates the player's PlayerMind, so its refund and cancellation happen
 * before the mob is discarded.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    /**
     * Sounds and particles are centred on pos. Only a LivingEntity is moved onto pos and frozen;
     * other entities get the effects alone.
     */
    private static void spawnEmergeEffect(ServerLevel level, Vec3 pos, Entity mob) {
        level.playSound(null, BlockPos.containing(pos), net.minecraft.sounds.SoundEvents.ROOTED_DIRT_BREAK, net.minecraft.sounds.SoundSource.HOSTILE, 1.2F, 0.5F);
        level.playSound(null, BlockPos.containing(pos), net.minecraft.sounds.SoundEvents.SCULK_BLOCK_BREAK, net.minecraft.sounds.SoundSource.HOSTILE, 1.2F, 0.5F);
        level.playSound(null, BlockPos.containing(pos), net.minecraft.sounds.SoundEvents.SLIME_SQUISH, net.minecraft.sounds.SoundSource.HOSTILE, 1.5F, 0.5F);
        // Sampling 0.2 below pos picks the block the mob stands on rather than the air at its
        // feet: at y = 64.0 this reads block row 63.
        BlockPos posUnder = BlockPos.containing(pos.x, pos.y - 0.2, pos.z);
        BlockState stateUnder = level.getBlockState(posUnder);
        // Fall back to dirt particles when the ground below is air or not a full block
        if (stateUnder.isAir() || !stateUnder.isSolidRender(level, posUnder)) stateUnder = Blocks.DIRT.defaultBlockState();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, stateUnder), pos.x, pos.y + 0.5, pos.z, 150, 0.4, 0.2, 0.4, 0.05);
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, pos.x, pos.y + 1.0, pos.z, 100, 0.5, 0.5, 0.5, 0.01);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, pos.x, pos.y + 1.0, pos.z, 60, 0.4, 0.1, 0.4, 0.02);
        if (mob instanceof LivingEntity living) {
            // Snapping to pos with almost no upward velocity keeps the mob on the effect spot;
            // setting hasImpulse makes the new motion take effect.
            living.teleportTo(pos.x, pos.y, pos.z);
            living.setDeltaMovement(0, 0.05, 0);
            living.hasImpulse = true;
            // Both effects last 60 ticks (three seconds) and show no particles or icon. Slowness
            // amplifier 10 pins the mob, and resistance amplifier 5 (level VI) blocks all damage
            // in vanilla while it emerges.
            living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 10, false, false, false));
            living.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 5, false, false, false));
        }
    }

    private static void dismissHelper(ServerPlayer player, Mob helper, PlayerMind mind) {
        // The refund is a third of the cost, at least one point: cost 10 refunds 3, and cost 2
        // gives 0, raised to 1. A helper with no registry key gets no refund.
        ResourceLocation eid = BuiltInRegistries.ENTITY_TYPE.getKey(helper.getType());
        if (eid != null) {
            // Refund a third of the deployment cost, at least one point
            int c = HiveBrain.INSTANCE.getDeploymentCost(eid.toString());
            HiveBrain.INSTANCE.addInfectionPoints(player, Math.max(1, c / 3));
        }
        if (helper.getTags().contains("spore_enchanter")) {
            // Zeroing this timestamp ends the enchanter's active window at once.
            mind.enchanterActiveUntil = 0L;
            if (!mind.pendingEnchantId.isBlank()) {
                // The cancelled payment record is passed to the feedback message, with the same
                // reason text, "dismissed".
                ActionNutrientPayment cancelledPayment = finishPendingEnchant(mind, false, "dismissed");
                MindActionFeedbackService.paid(
                        player,
                        mind.mindId,
                        new MindActionFeedbackRules.Outcome(
                                MindActionFeedbackRules.Kind.ENCHANT,
                                MindActionFeedbackRules.Stage.CANCELLED,
                                1,
                                0,
                                "dismissed"
                        ),
                        net.minecraft.network.chat.Component.translatable("spore_ai.action_feedback.enchant_cancelled"),
                        cancelledPayment
                );
            }
        }
        // Smoke is spawned at the helper's position before discard, while the entity is still
        // valid.
        player.serverLevel().sendParticles(ParticleTypes.LARGE_SMOKE, helper.getX(), helper.getY() + 1.0, helper.getZ(), 25, 0.5, 0.5, 0.5, 0.05);
        helper.discard();
        // Drops the idle counter keyed by this helper's UUID so the map keeps no entry for a
        // removed mob.
        mind.helperIdleTicks.remove(helper.getUUID());
    }

    // ==================== Buff ====================

    private static void applyRandomBuff(ServerPlayer player, boolean yandere) {
        // The yandere pool adds strength and resistance to regeneration and speed.
        @SuppressWarnings("unchecked")
        Holder<net.minecraft.world.effect.MobEffect>[] baseEffects = yandere
                ? new Holder[] {MobEffects.REGENERATION, MobEffects.DAMAGE_BOOST, MobEffects.MOVEMENT_SPEED, MobEffects.DAMAGE_RESISTANCE}
                : new Holder[] {MobEffects.REGENERATION, MobEffects.MOVEMENT_SPEED};
        List<Holder<net.minecraft.world.effect.MobEffect>> pool = new ArrayList<>();
        // A null config value counts as an empty blacklist, so every base effect stays in the
        // pool.
        List<? extends String> blacklist = HiveConfig.BUFF_BLACKLIST != null ? HiveConfig.BUFF_BLACKLIST.get() : List.of();
        for (var effect : baseEffects) {
            ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effect.value());
            if (id != null) {
                boolean isBlacklisted = false;
                // Blacklist entries may be a full id or just the path
                for (String b : blacklist) {
                    // Entries are trimmed and lowercased: " Regeneration " matches
                    // minecraft:regeneration by its path.
                    String cleanB = b.trim().toLowerCase(java.util.Locale.ROOT);
                    if (cleanB.equals(id.toString()) || cleanB.equals(id.getPath())) {
                        isBlacklisted = true;
                        break;
                    }
                }
                if (!isBlacklisted) pool.add(effect);
            }
        }
        // If every effect is blacklisted, no buff is given.
        if (pool.isEmpty()) return;
        Holder<net.minecraft.world.effect.MobEffect> chosen = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
        // 60 * 20 = 1200 ticks is one minute. Yandere gets amplifier 1 (level II), and the effect
        // shows particles and an icon.
        player.addEffect(new MobEffectInstance(chosen, 60 * 20, yandere ? 1 : 0, false, true, true));
    }
}
