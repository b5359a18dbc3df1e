/*
 * Server-side event handlers turn player clicks on spore mobs into actions and veto some of those
 * mobs' target changes. For entity interactions, only main-hand clicks run the full logic. A
 * scanner shows who a mob belongs to, clicking a mind entity binds the player to that mind, and
 * tags on the clicked mob then pick recall, sacrifice feeding or enchanting, each of which cancels
 * the vanilla interaction. Target changes are cancelled for peaceful helpers, for spore mobs that
 * may not target a humanoid mind, and for owned helpers whose owner's mind affection has reached
 * the yandere threshold. All branches read and write the player's PlayerMind and the overworld's
 * HiveWorldData.
 */
package com.sx.sporeaimod;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    
    /**
     * Grants the advancement on every call, then sends each living helper owned by this player
     * within range against the attacker.
     */
    private static void forceSporesToDefend(ServerPlayer sporePlayer, LivingEntity attacker) {
        grantAdvancement(sporePlayer, "protected_by_her");

        net.minecraft.server.level.ServerLevel level = sporePlayer.serverLevel();
        // Grows the player's box by 32 blocks on every side, so helpers up to 32 blocks past the
        // player's edges are found.
        AABB bounds = sporePlayer.getBoundingBox().inflate(32.0D);
        for (Mob spore : level.getEntitiesOfClass(Mob.class, bounds,
                mob -> MindIdentityManager.isOwnedHelper(mob, sporePlayer))) {
            // Helpers already chasing this attacker are skipped, so their current targeting is not
            // reset.
            if (spore.isAlive() && spore.getTarget() != attacker) {
                spore.setTarget(attacker);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        // Everything below changes server state, so the client copy of the event is ignored.
        if (event.getLevel().isClientSide()) {
            return;
        }

        // 非主手交互：仅拦截对和平助手的操作，然后结束处理
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            // The event fires once per hand, so the off-hand pass only stops interaction with
            // peaceful helpers, and the main-hand pass does all the real work once.
            if (event.getTarget() instanceof Mob mob && mob.getTags().contains("spore_peaceful_helper")) {
                event.setCanceled(true);
                event.setCancellationResult(net.minecraft.world.InteractionResult.FAIL);
            }
            return;
        }

        // Binding, feeding and packet sends below all need the server player type.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (event.getTarget() instanceof Mob targetMob) {
        	// 手持孢子扫描仪检查孢子生物时，在聊天栏显示其归属信息
        	if (isSporeScanner(player.getMainHandItem()) && HiveBrain.isSporeEntity(targetMob)) {
        	    player.displayClientMessage(
        	        MindAffiliationInspection.describe(player.server, player, targetMob),
        	        false);
        	    // Scanning returns without cancelling the event, so no binding, recall or feeding
        	    // happens on that click.
        	    return;
        	}

            if (MindIdentityManager.isMindEntity(targetMob)) {
                // A mind entity without an id is given one before binding, so bind always receives
                // a non-null id.
                UUID mindId = MindIdentityManager.ensureMindId(targetMob);
                // 绑定失败则不进行后续的原点初始化与同步
                if (!MindIdentityManager.bind(player, mindId)) {
                    // Origin setup and stat sync assume a successful bind; on failure the click
                    // ends here, before the tag branches.
                    return;
                }
                PlayerMind selectedMind = getMind(player);
                if (selectedMind == null) {
                    return;
                }
                // Uses the clicked entity's current position as the tracking origin of the
                // now-selected mind.
                selectedMind.tracking.initializeOrigin(targetMob.position());
                syncMindStats(player, mindId);
                // Control falls through after binding, so a mind entity that also carries helper
                // tags goes on to the branches below on the same click.
                if (MindIdentityManager.shouldShowIdentityDetails(player.server)) {
                    HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
                    String mindName = data.getMindName(mindId);
                    player.displayClientMessage(Component.translatable("spore_ai.text.c7b7fe638c79", mindName, MindIdentityManager.shortId(mindId)).withStyle(ChatFormatting.ITALIC), true);
                }
            }

            // 常规召回逻辑
            if (targetMob.getTags().contains("spore_helper") && !targetMob.getTags().contains("spore_peaceful_helper") && player.isShiftKeyDown() && player.getMainHandItem().isEmpty()) {
                // The click is consumed before the ownership check, so a non-owner's sneak-click
                // on a helper still cancels vanilla handling and only shows a message.
                event.setCanceled(true);
                event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
                if (!MindIdentityManager.isOwnedHelper(targetMob, player)) {
                    player.displayClientMessage(Component.translatable("spore_ai.text.78fdc20c1287"), true);
                    return;
                }
                PlayerMind mind = getMind(player);
                if (mind == null) {
                    return;
                }
                dismissHelper(player, targetMob, mind);
                player.displayClientMessage(Component.translatable("spore_ai.system.recall.single").withStyle(ChatFormatting.ITALIC), true);
                return;
            }

            // 献祭器充能与自残逻辑
            if (targetMob.getTags().contains("spore_sacrificer")) {
                // CONSUME is set first, so every click on a sacrificer, owned or not, replaces the
                // vanilla interaction.
                event.setCanceled(true);
                event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
                if (!MindIdentityManager.isOwnedHelper(targetMob, player)) {
                    player.displayClientMessage(Component.translatable("spore_ai.text.848d2e46d582"), true);
                    return;
                }

                ItemStack heldItem = player.getMainHandItem();
                HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
                PlayerMind mind = getMind(player);
                if (mind == null) {
                    return;
                }

                // 玩家手持高阶神装来喂食
                if (!heldItem.isEmpty()) {
                    // These three items route to the metamorphosis logic and cost one item; they
                    // never reach the blood or point logic below.
                    if (heldItem.is(Items.TOTEM_OF_UNDYING) || heldItem.is(Items.NETHER_STAR) || heldItem.is(Items.DRAGON_EGG)) {                      
                    	MetamorphosisManager.onItemSacrificed(player, heldItem, data, mind.affection.get());
                        heldItem.shrink(1);
                        return; 
                    }
                } 
                // 手持空气
                else if (player.isShiftKeyDown()) {
                    // 空手潜行触发
                    if (MetamorphosisManager.tryTriggerWithEmptyHand(player, data, mind.affection.get())) {
                        return; // 触发后直接结束，不扣血也不加进化点
                    }
                }
                
                // 如果没触发变身且手里是空的，继续执行放血逻辑
                if (heldItem.isEmpty()) {
                    // The blood branch runs for an empty hand when no metamorphosis triggered,
                    // whether or not the player is sneaking.
                    float currentHealth = player.getHealth();
                    // At 1 health or less there is nothing to give, since the sacrifice always
                    // leaves at least 1 health.
                    if (currentHealth <= 1.0F) {
                        player.displayClientMessage(Component.translatable("spore_ai.text.654d71a53d38").withStyle(ChatFormatting.ITALIC), true);
                        return;
                    }

                    boolean isShift = player.isShiftKeyDown();
                    // Sneaking drains down to 1 health, otherwise half is taken. With 20 health:
                    // sneaking gives 19, normal gives 10. With 1.5 health the normal half is 0.75,
                    // which would leave 0.75, so it is raised to 0.5 to leave exactly 1.
                    float healthToSacrifice = isShift ? currentHealth - 1.0F : currentHealth / 2.0F;
                    if (!isShift && (currentHealth - healthToSacrifice) < 1.0F) {
                        healthToSacrifice = currentHealth - 1.0F;
                    }
                    
                    // Existing effects are cleared before the debuffs below are applied. The tiny
                    // magic hit runs the normal hurt handling, then setHealth sets the exact
                    // remaining health however much that hit did.
                    player.removeAllEffects();
                    player.hurt(player.serverLevel().damageSources().magic(), 0.1F);
                    player.setHealth(currentHealth - healthToSacrifice);

                    int particleMultiplier = isShift ? 2 : 1;
                    player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1.0F, 0.8F);
                    player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.HONEY_DRINK, SoundSource.HOSTILE, 1.5F, 0.5F);
                    player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 1.5F, 0.5F);
                    
                    if (isShift) {
                        player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 0.8F, 1.2F);
                    } else {
                        player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 1.5F, 0.8F);
                    }

                    player.serverLevel().sendParticles(ParticleTypes.DAMAGE_INDICATOR, player.getX(), player.getY() + 1.0D, player.getZ(), 30 * particleMultiplier, 0.3D, 0.3D, 0.3D, 0.1D);
                    player.serverLevel().sendParticles(ParticleTypes.CRIMSON_SPORE, targetMob.getX(), targetMob.getEyeY(), targetMob.getZ(), 80 * particleMultiplier, 0.3D, 0.3D, 0.3D, 0.05D);
                    player.serverLevel().sendParticles(ParticleTypes.SOUL, player.getX(), player.getY() + 1.0D, player.getZ(), 20 * particleMultiplier, 0.4D, 0.5D, 0.4D, 0.05D);

                    // Durations are in ticks, so sneaking doubles weakness to 400 ticks and raises
                    // it to amplifier 1; amplifier 1 on slowness and nausea means level II.
                    player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, isShift ? 400 : 200, isShift ? 1 : 0, false, false, true));
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, isShift ? 200 : 100, 1, false, false, true));
                    player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, isShift ? 160 : 100, 1, false, false, true));
                    if (isShift) {
                        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, false, true));
                    }

                    // 40 points per health point, truncated: 10 health gives 400 points, 19 gives
                    // 760, 0.5 gives 20.
                    int sacrificePoints = (int)(healthToSacrifice * 40.0F);
                    data.addPlayerPoints(player.getUUID(), sacrificePoints);
                    grantAdvancement(player, "sacrifice");

                    // 献祭缩短心智的休眠时间
                    long currentGameTime = player.serverLevel().getGameTime();
                    long playerHibernation = data.getHibernationUntil(mind.mindId);
                    boolean isInHibernation = currentGameTime < playerHibernation;

                    if (isInHibernation) {
                        // Each point removes 20 ticks from the mind's hibernation end, so 400
                        // points shorten it by 8000 ticks.
                        long reduceTicks = sacrificePoints * 20L; 
                        playerHibernation -= reduceTicks;
                        data.setHibernationUntil(mind.mindId, playerHibernation);

                        // The stored end time can move into the past; reaching or passing the
                        // current tick means hibernation ended on this click.
                        if (currentGameTime >= playerHibernation) {
                            if (isShift) {
                                player.displayClientMessage(Component.translatable("spore_ai.text.71a1936dcc5b").withStyle(ChatFormatting.ITALIC), true);
                            } else {
                                player.displayClientMessage(Component.translatable("spore_ai.text.69ea8d5d2082").withStyle(ChatFormatting.ITALIC), true);
                            }
                            player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 0.8F);
                        } else {
                            if (isShift) {
                                player.displayClientMessage(Component.translatable("spore_ai.text.6fb316d4c87a").withStyle(ChatFormatting.ITALIC), true);
                            } else {
                                player.displayClientMessage(Component.translatable("spore_ai.text.3319397ab90b").withStyle(ChatFormatting.ITALIC), true);
                            }
                        }
                    } else {
                        if (isShift) {
                            player.displayClientMessage(Component.translatable("spore_ai.text.a4ab9ed75f66").withStyle(ChatFormatting.ITALIC), true);
                        } else {
                            player.displayClientMessage(Component.translatable("spore_ai.text.e3de9aa66ccf").withStyle(ChatFormatting.ITALIC), true);
                        }
                    }
                    // Points are added whether or not the mind is hibernating; the hibernation
                    // state only picks the message.
                    return; // 放血结束后直接返回，不走下面的道具喂食逻辑
                }

                // 玩家使用手持物品（普通道具）来喂食
                int itemsToConsume = player.isShiftKeyDown() ? heldItem.getCount() : 1;
                // Only non-empty hands that are not one of the three special items reach here.
                // Sneaking feeds the whole stack, so 64 items of value v give 64·v points and 1920
                // particles.
                int totalSacrificePoints = getSacrificeValue(heldItem) * itemsToConsume; 
                
                heldItem.shrink(itemsToConsume);
                // Pushes the shrunken stack to the client right away.
                player.inventoryMenu.broadcastChanges();

                data.addPlayerPoints(player.getUUID(), totalSacrificePoints);
                grantAdvancement(player, "sacrifice");
                player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.GENERIC_EAT, SoundSource.HOSTILE, 1.0F, 1.0F);
                player.serverLevel().sendParticles(ParticleTypes.CRIMSON_SPORE, targetMob.getX(), targetMob.getEyeY(), targetMob.getZ(), 30 * itemsToConsume, 0.3D, 0.3D, 0.3D, 0.05D);

                long currentGameTimePlayer = player.serverLevel().getGameTime();
                long playerHibernationTarget = data.getHibernationUntil(mind.mindId);
                if (currentGameTimePlayer < playerHibernationTarget) {
                    // Same 20-ticks-per-point rate as the blood branch, using the total for all
                    // consumed items.
                    long reduceTicks = totalSacrificePoints * 20L; 
                    playerHibernationTarget -= reduceTicks;
                    data.setHibernationUntil(mind.mindId, playerHibernationTarget);
                    if (currentGameTimePlayer >= playerHibernationTarget) {
                        player.displayClientMessage(Component.translatable("spore_ai.text.05f5822c3e0d").withStyle(ChatFormatting.ITALIC), true);
                        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 0.8F);
                    } else {
                        player.displayClientMessage(Component.translatable("spore_ai.text.fd85ced7bfad").withStyle(ChatFormatting.ITALIC), true);
                    }
                } else {
                    // Outside hibernation, the 100-point boundary only picks which message is
                    // shown.
                    if (totalSacrificePoints >= 100) {
                        player.displayClientMessage(Component.translatable("spore_ai.text.bc9dbb240b82").withStyle(ChatFormatting.ITALIC), true);
                    } else {
                        player.displayClientMessage(Component.translatable("spore_ai.text.3ae381988e56").withStyle(ChatFormatting.ITALIC), true);
                    }
                }
                
                return;
            }

            // 附魔逻辑
            if (targetMob.getTags().contains("spore_enchanter")) {
                // As with the sacrificer, the click is consumed before ownership or pending-task
                // checks.
                event.setCanceled(true);
                event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
                if (!MindIdentityManager.isOwnedHelper(targetMob, player)) {
                    player.displayClientMessage(Component.translatable("spore_ai.offline_effect.helper_authority"), true);
                    return;
                }
                    
                PlayerMind mind = getMind(player);
                if (mind == null) {
                    return;
                }

                // An enchant only happens when the mind has a pending enchant id; a blank id is
                // reported as a failed action and nothing is consumed.
                if (mind.pendingEnchantId.isBlank()) {
                    player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.HOSTILE, 1.0F, 1.0F);
                    MindActionFeedbackService.failed(player, mind.mindId, MindActionFeedbackRules.Kind.ENCHANT,
                            "no_pending_enchant", Component.translatable("spore_ai.text.e53b64ac2451"));
                    return; 
                }

                ItemStack heldItem = player.getMainHandItem();
                if (heldItem.isEmpty()) {
                    player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.HOSTILE, 1.0F, 1.0F);
                    // 缺少可附魔物品属于可恢复等待：保留待处理的附魔任务，不结算
                    MindActionFeedbackService.send(player, mind.mindId,
                            MindActionFeedbackRules.accepted(MindActionFeedbackRules.Kind.ENCHANT),
                            Component.translatable("spore_ai.text.8b608decb11b"));
                    return; 
                }

                // Normalises the pending id, so "Sharpness " becomes "minecraft:sharpness"; ids
                // that already name a namespace keep it.
                String cleanId = mind.pendingEnchantId.trim().toLowerCase(Locale.ROOT);
                if (!cleanId.contains(":")) cleanId = "minecraft:" + cleanId;

                ActionNutrientPayment enchantPayment = mind.pendingEnchantPayment;
                boolean isSuccess = false;
                boolean invalidId = false;
                boolean isConflict = false;
                boolean invalidItem = false;
                
                // A malformed id makes ResourceLocation.parse throw; that and any other exception
                // here is reported as an invalid id.
                try {
                    Registry<Enchantment> registry = player.serverLevel().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
                    Optional<net.minecraft.core.Holder.Reference<Enchantment>> optEnchant = registry.getHolder(ResourceLocation.parse(cleanId));

                    if (optEnchant.isPresent()) {
                        net.minecraft.core.Holder.Reference<Enchantment> enchantHolder = optEnchant.get();
                        Enchantment enchantment = enchantHolder.value();

                        if (enchantment.isSupportedItem(heldItem)) {
                            boolean isCompatible = true;
                            // Stops at the first existing enchantment that cannot coexist with the
                            // new one; an unenchanted item passes.
                            for (net.minecraft.core.Holder<Enchantment> existing : heldItem.getEnchantments().keySet()) {
                                if (!Enchantment.areCompatible(enchantHolder, existing)) {
                                    isCompatible = false; break;
                                }
                            }

                            if (isCompatible) {
                                int maxAllowed = enchantment.getMaxLevel();
                                // Clamps the requested level to 1 through the enchantment's max: a
                                // request of 10 with max 5 gives 5, and 0 gives 1.
                                int lvl = Math.max(1, Math.min(mind.pendingEnchantLevel, maxAllowed));
                                heldItem.enchant(enchantHolder, lvl);
                                // 附魔成功后结束待处理的附魔任务
                                finishPendingEnchant(mind, true);
                                isSuccess = true;
                            } else {
                                isConflict = true;
                            }
                        } else {
                            invalidItem = true;
                        }
                    } else {
                        invalidId = true;
                    }
                } catch (Exception e) {
                    invalidId = true;
                }

                if (isSuccess) {
                    // 魔法结算特效与音效
                    player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
                    player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.0F, 1.2F);
                    Vec3 start = targetMob.getEyePosition();
                    Vec3 end = player.getEyePosition();
                    // Eleven points at t = 0, 0.1, … 1.0 draw a particle line from the mob's eyes
                    // to the player's eyes.
                    for (int i = 0; i <= 10; i++) {
                        double t = i / 10.0;
                        double px = start.x + (end.x - start.x) * t;
                        double py = start.y + (end.y - start.y) * t;
                        double pz = start.z + (end.z - start.z) * t;
                        player.serverLevel().sendParticles(ParticleTypes.ENCHANT, px, py, pz, 3, 0.1D, 0.1D, 0.1D, 0.05D); 
                    }
                    
                    // Writes the enchanted stack back to the main hand before the slot packets are
                    // built.
                    player.setItemInHand(InteractionHand.MAIN_HAND, heldItem);

                    // 客户端同步
                    for (int i = 0; i < player.inventoryMenu.slots.size(); i++) {
                        net.minecraft.world.inventory.Slot slot = player.inventoryMenu.slots.get(i);
                        // Only slots backed by the player's own inventory are resent, each packet
                        // with a fresh state id from incrementStateId.
                        if (slot.container == player.getInventory()) {
                            player.connection.send(new net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket(player.inventoryMenu.containerId, player.inventoryMenu.incrementStateId(), i, slot.getItem()));
                        }
                    }
                    
                    // Removing first keeps at most one entry per mob; the new entry expires 1200
                    // ticks, one minute, after the current tick.
                    mind.tempMinions.removeIf(m -> m.entityId.equals(targetMob.getUUID()));
                    mind.tempMinions.add(new TempMinion(targetMob.getUUID(), player.serverLevel().getGameTime() + 1200L));
                    mind.helperIdleTicks.put(targetMob.getUUID(), 0);
                    // The enchanter window lasts as long as the temp-minion entry, and the
                    // helper's idle counter restarts at zero.
                    mind.enchanterActiveUntil = player.serverLevel().getGameTime() + 1200L;
                    MindActionFeedbackService.completed(player, mind.mindId, MindActionFeedbackRules.Kind.ENCHANT, 1, 1,
                            Component.translatable("spore_ai.text.6fb11eeadb56"), enchantPayment);
                } else {
                    // 附魔失败提示
                    player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.HOSTILE, 1.0F, 1.0F);
                    // Every failure closes the pending task with reason enchant_rejected, so a
                    // wrong id, item or conflict needs a new request. Only a missing item earlier
                    // keeps it waiting.
                    finishPendingEnchant(mind, false, "enchant_rejected");
                    if (invalidId) {
                        MindActionFeedbackService.paid(player, mind.mindId,
                                MindActionFeedbackRules.rejected(MindActionFeedbackRules.Kind.ENCHANT, "enchant_rejected"),
                                Component.translatable("spore_ai.text.e4df84ef685d", cleanId), enchantPayment);
                    } else if (invalidItem) {
                        MindActionFeedbackService.paid(player, mind.mindId,
                                MindActionFeedbackRules.rejected(MindActionFeedbackRules.Kind.ENCHANT, "enchant_rejected"),
                                Component.translatable("spore_ai.text.7e041c60d28b"), enchantPayment);
                    } else if (isConflict) {
                        MindActionFeedbackService.paid(player, mind.mindId,
                                MindActionFeedbackRules.rejected(MindActionFeedbackRules.Kind.ENCHANT, "enchant_rejected"),
                                Component.translatable("spore_ai.text.b4d5dbf0a75d"), enchantPayment);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // 带有和平助手标签的生物不会选定任何目标
        if (event.getEntity() instanceof Mob attacker && attacker.getTags().contains("spore_peaceful_helper")) {
            // Cancelling here means no other check below can let a peaceful helper take a new
            // target.
            event.setCanceled(true);
            return; // 直接结束方法，不会走到下方的攻击判定
        }

        // 孢子生物只有在允许的对手关系下才能以人形心智体为目标
        if (event.getNewAboutToBeSetTarget() instanceof HumanoidMindEntity girl) {
            // Only Mob spore entities are checked against the rival rules; other attacker types
            // pass to the player check.
            if (HiveBrain.isSporeEntity(event.getEntity())) {
                if (event.getEntity() instanceof Mob attacker && !MindConflictManager.canNativeRivalTarget(attacker, girl)) {
                    event.setCanceled(true);
                    return;
                }
            }
        }

        // From here on only spore entities choosing a player as target are considered.
        if (!(event.getNewAboutToBeSetTarget() instanceof ServerPlayer player)) return;
        if (!HiveBrain.isSporeEntity(event.getEntity())) return;

        PlayerMind mind = getMind(player);
        if (mind == null) {
            return; 
        }
        
        // Spore mobs not owned by this player may target them freely; only the owner's helpers can
        // be held back.
        if (!(event.getEntity() instanceof Mob attacker) || !MindIdentityManager.isOwnedHelper(attacker, player)) {
            return;
        }

        boolean blockAttack = false;
        // Affection at or above the configured threshold stops the owner's helpers from targeting
        // the owner; below it the change goes through.
        if (mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
            blockAttack = true;
        }
        
        if (blockAttack) event.setCanceled(true);
    }

    /**
     * Pairs a helper's entity UUID with the game tick after which the timed helper role ends; the
     * enchant branch sets it to the current tick plus 1200.
     */
    private static final class TempMinion {
        final UUID entityId;
        final long despawnTime;
        TempMinion(UUID entityId, long despawnTime) {
            this.entityId = entityId;
            this.despawnTime = despawnTime;
        }
    }
}
