/*
 * Decides, on the server, whether incoming damage goes through, using ordered rules that each
 * cancel and return early: cocoon protection, spore-versus-mind-girl conflict checks,
 * peaceful-helper immunity, and affection-based rules when a player is hit. When a player hits a
 * mind entity, it updates affection, marks the mind as under attack and queues an urgent event for
 * it. Mind girls can also be put into dormancy, which hands their owner a tagged totem and removes
 * the body. Lethal rescue gets an entry point that only runs for a player whose health has reached
 * zero.
 */
package com.sx.sporeaimod;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        net.minecraft.world.entity.Entity target = event.getEntity();
        if (target == null) {
            return;
        }

        // 保护茧不受玩家伤害
        if (MetamorphosisManager.protectCocoonFromPlayer(target, event.getSource().getEntity())) {
            // Cancelling and returning here keeps the later rules from running for cocoon hits.
            event.setCanceled(true);
            return;
        }

        // This resolved attacker feeds the spore check and the player-attack branch at the end;
        // the helper and player-target rules read getSource().getEntity() directly instead.
        net.minecraft.world.entity.Entity damageAttacker = MindCombatSourceResolver.resolve(event.getSource());
        if (target instanceof HumanoidMindEntity mindGirl && HiveBrain.isSporeEntity(damageAttacker)) {
            // 孢子对心智娘的攻击，仅当双方所属心智不同且处于冲突中时才生效
            UUID attackerMindId = MindAffiliationManager.getAffiliatedMindId(damageAttacker);
            // The attacker's mind id can be null for an unaffiliated spore, and then the conflict
            // test fails and the hit is cancelled.
            UUID targetMindId = MindIdentityManager.ensureMindId(mindGirl);
            // All four conditions must hold. If both sides share one mind id, or no conflict is
            // recorded between the two ids, the hit is cancelled.
            boolean hostileConflict = target.level() instanceof ServerLevel level
                    && attackerMindId != null
                    && targetMindId != null
                    && !attackerMindId.equals(targetMindId)
                    && MindConflictManager.isInConflict(level, attackerMindId, targetMindId);
            if (!hostileConflict) {
                // 取消事件，防止扣血
                event.setCanceled(true);
                return;
            }
        }

        // 防止任何来源伤害和平助手
        if (target instanceof net.minecraft.world.entity.Mob mob && mob.getTags().contains("spore_peaceful_helper")) {
            // Only a player attacker dismisses the helper; any other source is blocked without
            // side effects.
            if (event.getSource().getEntity() instanceof ServerPlayer player) {
                // 玩家攻击：取消伤害并遣散该助手
                event.setCanceled(true);
                // With no mind found, the damage is still cancelled but the helper stays.
                PlayerMind mind = getMind(player);
                if (mind == null) return;

                dismissHelper(player, mob, mind);

                // 按助手类型显示不同提示
                if (mob.getTags().contains("spore_courier")) {
                    player.displayClientMessage(Component.translatable("spore_ai.text.fae01de90fe7").withStyle(ChatFormatting.ITALIC), true);
                } else if (mob.getTags().contains("spore_buffer")) {
                    player.displayClientMessage(Component.translatable("spore_ai.text.bd73bcdb05a9").withStyle(ChatFormatting.ITALIC), true);
                } else if (mob.getTags().contains("spore_sacrificer")) {
                    player.displayClientMessage(Component.translatable("spore_ai.text.b841c4b5d97d").withStyle(ChatFormatting.ITALIC), true);
                } else if (mob.getTags().contains("spore_enchanter")) {
                    player.displayClientMessage(Component.translatable("spore_ai.text.9505edd4cc0d").withStyle(ChatFormatting.ITALIC), true);
                } else {
                    player.displayClientMessage(Component.translatable("spore_ai.text.4ea1d5d7f9eb").withStyle(ChatFormatting.ITALIC), true);
                }
                return;
            } else {
                // 其他实体（或环境）攻击：绝对拦截，绝不扣血
                event.setCanceled(true);
                return;
            }
        }

        // 亲密度达到阈值后：己方助手对玩家的攻击被取消；外部生物攻击玩家时唤起孢子护主
        if (target instanceof ServerPlayer player) {
            net.minecraft.world.entity.Entity attacker = event.getSource().getEntity();
            // Tagged mind-girl strikes return before any affection rule, so their damage to the
            // player is never cancelled here.
            if (attacker instanceof HumanoidMindEntity && attacker.getTags().contains("spore_ai_harem_strike")) {
                return;
            }
            PlayerMind mind = getMind(player);
            if (mind == null) {
                return;
            }
            // An owned helper's hit is cancelled only at or above the affection threshold; below
            // it the damage lands and nothing else happens.
            if (attacker instanceof Mob attackerMob && MindIdentityManager.isOwnedHelper(attackerMob, player)) {
                if (mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
                    event.setCanceled(true);
                    return;
                }
            } else if (attacker instanceof LivingEntity hostileAttacker && mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
                long now = player.serverLevel().getGameTime();
                addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now,
                        "【护主紧急事件】玩家遭到外部敌对生物攻击！你极度愤怒，呼唤周围的子体撕碎袭击者。",
                        10, true));
                forceSporesToDefend(player, hostileAttacker);
                // The event is queued before the immediate schedule so the scheduled run can see
                // it.
                scheduleImmediate(player, mind);
            }
        }

        // Only mind entities go on to the attack bookkeeping below.
        if (!MindIdentityManager.isMindEntity(target)) {
            return;
        }
        if (damageAttacker instanceof ServerPlayer attackingPlayer) {
            grantAdvancement(attackingPlayer, "first_encounter");
            UUID attackedMindId = MindIdentityManager.ensureMindId(target);
            // The mind is looked up by the attacked entity's mind id, so a player who hits two
            // different minds updates two separate records.
            PlayerMind mind = getMind(attackingPlayer, attackedMindId);
            long now = attackingPlayer.serverLevel().getGameTime();
            // Damage of 6.0 or more selects PROTO_HEAVILY_DAMAGED with 10 as the event's numeric
            // argument; 5.5 selects PROTO_DAMAGED with 9. The same test sets the heavy flag passed
            // to playerHit.
            double damage = event.getAmount();
            if (HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onProtoAttacked();
                syncAffection(attackingPlayer, mind);
            }
            // Tracking is refreshed even when affection is disabled in the config.
            mind.tracking.updateAffection(mind.affection);
            mind.protoUnderAttack = true;
            // The attack window runs 160 game ticks: a hit at tick 1000 keeps protoUnderAttack
            // meaningful until tick 1160.
            mind.protoAttackUntil = now + 160L;
            addPendingEvent(attackingPlayer, mind, new HiveEvent(
                    damage >= 6.0 ? HiveEvent.Type.PROTO_HEAVILY_DAMAGED : HiveEvent.Type.PROTO_DAMAGED, now,
                    MindDialogueIdentityFacts.playerHit(
                            attackingPlayer.getName().getString(),
                            target instanceof HumanoidMindEntity,
                            damage >= 6.0
                    ),
                    damage >= 6.0 ? 10 : 9, true));
            scheduleImmediate(attackingPlayer, mind);
            // The damage itself is not cancelled; this branch only records the attack.
            return;
        }
    }

    // 心智娘进入休眠：将休眠图腾交给其主人并移除实体
    public static boolean enterMindGirlDormancy(HumanoidMindEntity mindGirl, boolean notifyAi) {
        // Off the server it returns false and changes nothing.
        if (mindGirl.level() instanceof ServerLevel level) {
            // Dormancy state is read from the overworld's data whatever dimension the mind girl is
            // in.
            HiveWorldData data = HiveWorldData.get(level.getServer().overworld());
            UUID mindId = MindIdentityManager.ensureMindId(mindGirl);
            // The flag is set before any other work, so a repeated call for the same mind id
            // returns false and gives no second totem.
            if (data.isMindGirlDormant(mindId)) return false;
            data.setMindGirlDormant(mindId, true);
            data.setBodyMissingSuspected(mindId, false);

            // Without a favoured player no totem is made, but the body is still discarded and true
            // is returned.
            ServerPlayer master = getFavoredPlayer(level, mindId);
            if (master != null) {
                ItemStack totem = new ItemStack((ItemLike) Sporeai.HIVE_TOTEM.get());
                CompoundTag tag = new CompoundTag();
                tag.putBoolean("mind_girl_dormant", true);
                // The mind id is stored on the totem so it can be linked back to this mind later.
                tag.putString("mind_id", mindId.toString());
                totem.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                totem.set(DataComponents.CUSTOM_NAME, Component.translatable("spore_ai.text.0972b49dc06e").withStyle(ChatFormatting.ITALIC));

                // If the inventory has no room, the totem is dropped in the world instead of being
                // lost.
                if (!master.getInventory().add(totem)) {
                    master.drop(totem, false);
                }
                master.displayClientMessage(Component.translatable("spore_ai.text.c4a61a6705b4").withStyle(ChatFormatting.ITALIC), true);

                // 休眠特效
                level.sendParticles(ParticleTypes.CRIMSON_SPORE, mindGirl.getX(), mindGirl.getY() + 1.0, mindGirl.getZ(), 200, 1.0, 1.0, 1.0, 0.1);
                level.playSound(null, mindGirl.blockPosition(), SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 1.0f, 1.0f);
                // notifyAi only controls the queued warning; the totem, message and effects happen
                // regardless.
                if (notifyAi) {
                    PlayerMind masterMind = getMind(master, mindId);
                    addPendingEvent(master, masterMind, new HiveEvent(HiveEvent.Type.OTHER, level.getGameTime(),
                            "【严重警告】你的心智娘战死了！她的物理躯体崩溃，化为了休眠核心（图腾）保存在你的背包中。你需要收集5000点养分，潜行右键图腾来重塑她！如果你在此期间死亡，她将粉碎核心替你挡下致死伤害，但她会彻底消失（永久死亡）！",
                            20, true));
                    scheduleImmediate(master, masterMind);
                }
            }

            mindGirl.discard();
            return true;
        }
        return false;
    }

    public static boolean tryPriorityLethalRescue(ServerPlayer player) {
        // A rescue is attempted only when the config allows it and the player is still present
        // with health at or below zero.
        if (!HiveConfig.LETHAL_RESCUE_FIRST.get() || player == null || player.getHealth() > 0.0F || player.isRemoved()) {
            return false;
        }
        PlayerMind mind = getMind(player);
        // With no mind record the result is false; otherwise the outcome of
        // tryOrdinaryLethalRescue is returned.
        return mind != null && tryOrdinaryLethalRescue(player, mind, false);
    }
}
