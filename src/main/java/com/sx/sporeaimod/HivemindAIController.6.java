/*
 * Keeps a player alive through lethal damage when the mind bound to them qualifies, paying for it
 * out of the points that tryDeductPoints charges. A death listener runs at highest priority and
 * cancels the LivingDeathEvent whenever its rescue check reports success. The rescue logic checks,
 * in order, dormancy, favored-player status in multiplayer, an affection threshold and a cooldown,
 * and only then charges the configured cost. It then applies one of two modes: an in-place
 * totem-like revival, or a teleport that also spawns a temporary helper mob and forces the mind
 * into hibernation. Both modes queue a top-priority HiveEvent for the mind and schedule it to run
 * immediately.
 */
package com.sx.sporeaimod;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    /**
     * Pairs a spawned helper's UUID with the game tick at which it should be removed; instances go
     * into mind.tempMinions. Only the UUID is kept, so the entity has to be looked up in a level
     * before it can be acted on.
     */
    private static final class TempMinion {
        final UUID entityId;
        final long despawnTime;
        TempMinion(UUID entityId, long despawnTime) {
            this.entityId = entityId;
            this.despawnTime = despawnTime;
        }
    }

    /**
     * Returns true only when a rescue actually happened, with health, effects, position and the
     * mind's state already changed. Every failed check returns false before any points are spent
     * or any state is touched. The one exception is the out-of-points case, which can still queue
     * a despair event when notifyFailure is set.
     */
    private static boolean tryOrdinaryLethalRescue(ServerPlayer player, PlayerMind mind, boolean notifyFailure) {
        HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        if (worldData.isMindGirlDormant(mind.mindId)) return false; // 休眠中的意识不会发动救济

        // 多人联机模式下的最爱玩家绑定判定
        boolean isMultiplayer = HiveConfig.ENABLE_MULTIPLAYER.get();
        ServerPlayer favoredPlayer = getFavoredPlayer(player);
        boolean isFavored = !isMultiplayer || (favoredPlayer != null && favoredPlayer.getUUID().equals(player.getUUID()));
        
        if (mind.affection.get() >= HiveConfig.LETHAL_RESCUE_AFFECTION_THRESHOLD.get() && isFavored) {
            long now = player.serverLevel().getGameTime();
            // Converts minutes into game ticks at 20 ticks per second: a setting of 5.0 gives 5 ×
            // 60 × 20 = 6000 ticks.
            long rescueCooldownTicks = (long)(HiveConfig.LETHAL_RESCUE_COOLDOWN_MINUTES.get() * 60.0 * 20.0);
            // A negative lastRescueTick means this mind has never rescued anyone. Otherwise, a
            // rescue exactly at the cooldown boundary is still refused, because the comparison is
            // <=: with a 6000-tick cooldown, the next rescue is allowed from tick lastRescueTick +
            // 6001.
            if (mind.lastRescueTick >= 0 && now - mind.lastRescueTick <= rescueCooldownTicks) {
                return false;
            }

            // 条件满足后再扣除养分
            int rescueCost = HiveConfig.COST_LETHAL_RESCUE.get();
            // The cost is charged only after every eligibility check has passed, so a refused
            // rescue never spends points. A false return here means the charge did not go through.
            if (!tryDeductPoints(player, rescueCost, true)) {
                if (notifyFailure) {
                    addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now, 
                        "【绝望事件】：你的宿主受了致命伤濒临死亡！你发疯般地想要启动空间折跃/菌丝重塑去救他，但你的生命力（养分）已经被透支到了绝对极限，连一滴力量都挤不出来了！你只能眼睁睁看着他死去。请在对话中表现出极度的崩溃、无力感和自责！", 
                        20, true));
                    scheduleImmediate(player, mind);
                }
                return false;
            }

            // Starting the cooldown and setting the world-data flag happen before either mode
            // runs, so both modes share them.
            mind.lastRescueTick = now;
			HiveWorldData.get(player.serverLevel().getServer().overworld()).setHasRescued(mind.mindId, true);

            ChatFormatting[] sporeColors = {ChatFormatting.DARK_RED, ChatFormatting.RED, ChatFormatting.DARK_PURPLE, ChatFormatting.DARK_GREEN};
            // One color is picked per rescue and used for both the title and the subtitle of
            // whichever mode runs.
            ChatFormatting themeColor = sporeColors[ThreadLocalRandom.current().nextInt(sporeColors.length)];

            if (HiveConfig.LETHAL_RESCUE_MODE.get() == HiveConfig.RescueMode.TOTEM) {
                // 应急菌丝重塑
                player.setHealth(1.0F);
                player.removeAllEffects();
                // Arguments are duration in ticks, amplifier, ambient, visible particles and icon
                // shown: regeneration II for 900 ticks (45 s). The darkness and slowness entries
                // below also hide their icons.
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1, false, false, true));
                player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1, false, false, true));
                player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0, false, false, true));
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3, false, false, false));

                player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
                player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2.0F, 0.5F);
                player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 0.8F, 0.8F);
                player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 2.0F, 0.5F);

                player.serverLevel().sendParticles(ParticleTypes.CRIMSON_SPORE, player.getX(), player.getY() + 1.0, player.getZ(), 200, 1.0, 1.0, 1.0, 0.1);
                player.serverLevel().sendParticles(ParticleTypes.SOUL, player.getX(), player.getY() + 1.0, player.getZ(), 50, 0.5, 0.5, 0.5, 0.1);
                player.serverLevel().sendParticles(ParticleTypes.DAMAGE_INDICATOR, player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.5, 0.5, 0.5, 0.2);

                String[][] totemTexts = {
                    {"spore_ai.text.6bc2b0f871a9", "spore_ai.text.14263c701888"},
                    {"spore_ai.text.dec7ab888d26", "spore_ai.text.dd069b6528c6"},
                    {"spore_ai.text.365167b4bd39", "spore_ai.text.2843e57cfce8"},
                    {"spore_ai.text.0a1678742a79", "spore_ai.text.936d622b5521"},
                    {"spore_ai.text.efb566795bed", "spore_ai.text.1e9d329cfa8e"}
                };
                // Each row holds a title key and a subtitle key that are used together; one row is
                // picked at random.
                String[] selectedTotem = totemTexts[ThreadLocalRandom.current().nextInt(totemTexts.length)];

                // Fade-in, stay and fade-out times in ticks. The subtitle is sent before the title
                // because the client only shows a subtitle together with the next title it
                // receives.
                player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 50, 15));
                player.connection.send(new ClientboundSetSubtitleTextPacket(Component.translatable(selectedTotem[1]).withStyle(themeColor, ChatFormatting.ITALIC)));
                player.connection.send(new ClientboundSetTitleTextPacket(Component.translatable(selectedTotem[0]).withStyle(themeColor, ChatFormatting.BOLD)));
                // A mod-specific payload sent to this client alongside the title.
                player.connection.send(new Sporeai.TriggerAnimPayload());
                
                addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now, 
                    "【最高优先级警告】：你的宿主刚刚受到了致命伤害濒临死亡！！你消耗了巨量养分在他的体内触发了菌丝重塑（犹如不死图腾），将他从死亡边缘拉了回来。请在对话中表现出极度的后怕、心疼与疯狂的占有欲！", 
                    20, true));
                
            } else {
                // 法术折跃救济
                // 先在原世界播放离开效果
                ServerLevel originalLevel = player.serverLevel();
                originalLevel.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.5F, 0.5F);
                originalLevel.sendParticles(ParticleTypes.SONIC_BOOM, player.getX(), player.getY() + 1.0, player.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
                originalLevel.sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY() + 1.0, player.getZ(), 200, 1.0, 1.0, 1.0, 0.5);

                ServerLevel targetLevel = originalLevel;
                Vec3 safePos = player.position();
                
                HiveConfig.TeleportDestination dest = HiveConfig.LETHAL_RESCUE_TELEPORT_DESTINATION.get();
                if (dest == HiveConfig.TeleportDestination.PLAYER_SPAWN) {
                    // The respawn dimension may not resolve to a loaded level, so the overworld is
                    // used as a fallback.
                    targetLevel = player.server.getLevel(player.getRespawnDimension());
                    if (targetLevel == null) targetLevel = player.server.overworld();
                    BlockPos bedPos = player.getRespawnPosition();
                    if (bedPos != null) {
                        safePos = Vec3.atBottomCenterOf(bedPos);
                        int surfaceY = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bedPos.getX(), bedPos.getZ());
                        // Raises the target onto the surface when the stored position is buried: a
                        // bed at y 64 under terrain topping out at 70 gives y = max(64, 71) = 71.
                        safePos = new Vec3(safePos.x, Math.max(safePos.y, surfaceY + 1), safePos.z);
                    } else {
                        safePos = Vec3.atBottomCenterOf(targetLevel.getSharedSpawnPos());
                        int surfaceY = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)safePos.x, (int)safePos.z);
                        safePos = new Vec3(safePos.x, Math.max(safePos.y, surfaceY + 1), safePos.z);
                    }
                } else {
                    targetLevel = player.server.overworld();
                    // The remaining destinations are both measured from the hive origin in the
                    // overworld.
                    Vec3 origin = HiveBrain.INSTANCE.getHiveOrigin(player);
                    if (dest == HiveConfig.TeleportDestination.HIVE_NEARBY) {
                        int r = HiveConfig.LETHAL_RESCUE_TELEPORT_RADIUS.get();
                        double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
                        // Picks a random point on a circle of radius r around the origin: with r =
                        // 16 and angle π/2 the point is (origin.x, origin.z + 16).
                        double rx = origin.x + Math.cos(angle) * r;
                        double rz = origin.z + Math.sin(angle) * r;
                        
                        int surfaceY = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)rx, (int)rz);
                        // Standing one block above the surface, but never lower than two blocks
                        // above the world's minimum build height.
                        safePos = new Vec3(rx, Math.max(targetLevel.getMinBuildHeight() + 2, surfaceY + 1), rz);
                    } else {
                        int surfaceY = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)origin.x, (int)origin.z);
                        // Scatters the landing point by up to one block on each horizontal axis
                        // around the origin.
                        safePos = new Vec3(origin.x + (ThreadLocalRandom.current().nextDouble() - 0.5) * 2, Math.max(origin.y, surfaceY + 1), origin.z + (ThreadLocalRandom.current().nextDouble() - 0.5) * 2);
                    }
                }

                // 执行传送（跨世界时带上朝向）
                if (originalLevel != targetLevel) {
                    player.teleportTo(targetLevel, safePos.x, safePos.y, safePos.z, player.getYRot(), player.getXRot());
                } else {
                    player.teleportTo(safePos.x, safePos.y, safePos.z);
                }
                
                // Unlike totem mode, health is never lowered here: a player already above 4.0
                // keeps their current health.
                player.setHealth(Math.max(player.getHealth(), 4.0F)); // 保底血量
                player.removeAllEffects();
                // Absorption III for 2400 ticks (two minutes), paired with strong short-term
                // debuffs: nausea and slowness V.
                player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, 2, false, false, true)); // 大量护盾缓冲
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 2, false, false, true));
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0, false, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 160, 1, false, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 4, false, false, false));

                // 在目标世界播放效果
                targetLevel.playSound(null, BlockPos.containing(safePos), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.0F, 0.5F);
                targetLevel.playSound(null, BlockPos.containing(safePos), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2.0F, 0.5F);
                targetLevel.sendParticles(ParticleTypes.CRIMSON_SPORE, safePos.x, safePos.y + 1.0, safePos.z, 200, 1.0, 1.0, 1.0, 0.1);
                targetLevel.sendParticles(ParticleTypes.REVERSE_PORTAL, safePos.x, safePos.y + 1.0, safePos.z, 100, 0.5, 0.5, 0.5, 0.2);

                String[][] teleportTexts = {
                    {"spore_ai.text.b8a58e3515bf", "spore_ai.text.c2f2091ba2d5"},
                    {"spore_ai.text.13d1bb609224", "spore_ai.text.1e4eba1bf3a7"},
                    {"spore_ai.text.8988e260c4f3", "spore_ai.text.9ab9084960d7"},
                    {"spore_ai.text.f3900845209c", "spore_ai.text.a295f8373b93"},
                    {"spore_ai.text.8389564080b0", "spore_ai.text.57f7812e1247"}
                };
                String[] selectedTeleport = teleportTexts[ThreadLocalRandom.current().nextInt(teleportTexts.length)];

                // A longer title than in totem mode: 10 ticks in, 80 ticks on screen, 20 ticks
                // out.
                player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 20));
                player.connection.send(new ClientboundSetSubtitleTextPacket(Component.translatable(selectedTeleport[1]).withStyle(themeColor, ChatFormatting.ITALIC)));
                player.connection.send(new ClientboundSetTitleTextPacket(Component.translatable(selectedTeleport[0]).withStyle(themeColor, ChatFormatting.BOLD)));

                // 在玩家面前生成一只递送补给的临时助手
                EntityType<?> minionType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:braurei"));
                // The helper is optional: an unregistered id or a non-Mob entity skips it without
                // affecting the rescue.
                if (minionType != null) {
                    Entity spawned = minionType.create(targetLevel);
                    if (spawned instanceof Mob minionMob) {
                        Vec3 lookVec = player.getLookAngle();
                        // Places the helper 2.5 blocks ahead of the player horizontally, using
                        // only the x and z of the look vector so that pitch does not change the
                        // distance.
                        Vec3 buffPos = safePos.add(lookVec.x * 2.5, 0, lookVec.z * 2.5);
                        BlockPos buffBlockPos = BlockPos.containing(buffPos);
                        int buffY = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, buffBlockPos.getX(), buffBlockPos.getZ());
                        Vec3 finalBuffPos = new Vec3(buffPos.x, Math.max(targetLevel.getMinBuildHeight() + 2, buffY), buffPos.z);
                        
                        // Position and yaw (player yaw + 180, facing back toward the player) are
                        // set before addFreshEntity, so the mob enters the world already placed.
                        minionMob.moveTo(finalBuffPos.x, finalBuffPos.y, finalBuffPos.z, player.getYRot() + 180, 0);
                        MindIdentityManager.markHelper(minionMob, player);
                        minionMob.addTag("spore_buffer");
                        makeDeliveryProp(minionMob);

                        minionMob.getLookControl().setLookAt(player, 360F, 360F);
                        
                        targetLevel.addFreshEntity(minionMob);
                        spawnEmergeEffect(targetLevel, finalBuffPos, minionMob);
                        // The despawn deadline is 120 ticks (6 seconds at 20 ticks per second)
                        // after the rescue tick.
                        mind.tempMinions.add(new TempMinion(minionMob.getUUID(), now + 120L));

                        targetLevel.playSound(null, minionMob.blockPosition(), SoundEvents.WITCH_THROW, SoundSource.HOSTILE, 1.0F, 0.8F);
                        targetLevel.playSound(null, player.blockPosition(), SoundEvents.SPLASH_POTION_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);
                        targetLevel.sendParticles(ParticleTypes.DRAGON_BREATH, minionMob.getX(), minionMob.getEyeY(), minionMob.getZ(), 20, 0.2, 0.2, 0.2, 0.1);
                    }
                }

                // Hibernation length in ticks, for example 10.0 minutes gives 12000 ticks, stored
                // as an absolute end tick in overworld world data.
                long hibDuration = (long)(HiveConfig.HIBERNATION_MINUTES.get() * 60.0 * 20.0);
                HiveWorldData.get(targetLevel.getServer().overworld()).setHibernationUntil(mind.mindId, now + hibDuration);

                addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now, 
                    "【最高优先级严重警告】：你的宿主濒死，你强行扭曲空间将他传送到了安全的地方！但这耗尽了你极大的生命力，导致你立刻进入了休眠期！在接下来的对话中，你必须极其疲惫、虚弱地告诉他你撑不住了，要陷入沉睡。", 
                    20, true));
                
                // Only teleport mode saves here, after the hibernation end has been written.
                saveMindToData(player, mind); // 保存休眠状态
            }
            
            // Reached by both modes: grants the advancement, then schedules the mind right away so
            // it can respond to the queued event.
            grantAdvancement(player, "lethal_rescue");
            scheduleImmediate(player, mind);
            return true;
        }
        return false;
    }

	/**
	 * HIGHEST priority lets this listener act before lower-priority listeners, and cancelling the
	 * death event keeps the player alive.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPriorityRescueDeath(LivingDeathEvent event) {
        // Only server-side players are considered; other dying entities pass through untouched.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (tryPriorityLethalRescue(player)) {
                event.setCanceled(true);
            }
        }
    }
}
