/*
 * Runs the server-side hive-mind logic for each player after every tick, using the game time and
 * the player's PlayerMind record. Each job runs only on ticks where the game time divides evenly
 * by its period. Once a second it scans every level to count and locate mind entities, advances
 * advancement timers and sends a stats payload to the client. Every 10 ticks it steers the
 * player's owned helpers. Every 200 and 1200 ticks it handles buffs, world bootstrap and saving.
 * It then samples player tracking and finally decides, through a chain of cooldown gates, whether
 * to start an AI think.
 */
package com.sx.sporeaimod;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {
    /**
     * Tags what started a conversation. Only PROACTIVE_AMBIENT is passed here, for the ambient
     * thought at the end of the tick; the pending-event path calls the overload that takes no
     * origin.
     */
    private enum AIConversationOrigin {
        PLAYER_CHAT,
        EVENT_DRIVEN,
        PROACTIVE_AMBIENT
    }
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players carry a PlayerMind, so any other entity ends the handler at once.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().isClientSide()) {
            return;
        }

        // Every schedule below keys off this value. For example, at tick 1200 the 20-, 10-, 200-
        // and 1200-tick blocks all run, in that order.
        long now = player.serverLevel().getGameTime();
        PlayerMind mind = getMind(player);
        // A player with no mind gets none of the logic below, including tracking and AI.
        if (mind == null) {
            return;
        }

        // HUD Stats Sync (Every 20 ticks / 1 sec)
        if (now % 20 == 0) {
            MindLocalEventFeedback.pollHealth(player, mind.mindId);
            int hivePts = HiveBrain.INSTANCE.infectionPoints(player);
            // World data always comes from the overworld, so points, names and meta states are
            // shared across every dimension.
            HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
            int playerPts = data.getPlayerPoints(player.getUUID());
            
            // Meta state 4 is treated as the humanoid form. It picks which entity kind may supply
            // targetPos, and the fallback text stays in place when no matching entity is found in
            // any level.
            boolean isHumanoid = data.getMetaState(mind.mindId) == 4;
            String targetPos = isHumanoid ? "未找到 (可能已化为图腾)" : "未找到 (可能已战死或休眠)";
            int protoCount = 0;
            int humanoidCount = 0;
            boolean mindGirlNear = false;

            // Walks every entity in every loaded level once a second, so the cost grows with the
            // total entity count. The loop also refreshes the remembered location of every mind
            // entity it meets, not only this player's.
            for (ServerLevel serverLevel : player.server.getAllLevels()) {
                for (var entity : serverLevel.getAllEntities()) {
                    if (entity instanceof HumanoidMindEntity hiveEntity) {
                        humanoidCount++;
                        UUID entityMindId = MindIdentityManager.ensureMindId(hiveEntity);
                        data.rememberMindLocation(entityMindId, hiveEntity);
                        boolean matchesKnownMind = mind.mindId.equals(entityMindId);
                        // Counts as near only in the player's own level and within 5 blocks. This
                        // flag feeds the rain check further down.
                        if (matchesKnownMind && serverLevel == player.level() && hiveEntity.distanceTo(player) < 5) {
                            mindGirlNear = true;
                        }
                        
                        if (matchesKnownMind && isHumanoid) {
                            targetPos = String.format("[%s] X:%d Y:%d Z:%d", 
                                serverLevel.dimension().location().getPath(),
                                (int)entity.getX(), (int)entity.getY(), (int)entity.getZ());
                        }
                        // When this player's humanoid mind is in combat mode 4 and has no target,
                        // it picks the first living, non-spectator player other than its favored
                        // player within 64 blocks of itself. Only the favored player sees the
                        // action-bar message.
                        if (matchesKnownMind && isHumanoid && hiveEntity.getCombatMode() == 4) {
                            ServerPlayer clingPlayer = getFavoredPlayer(serverLevel, MindIdentityManager.ensureMindId(hiveEntity));
                            if (clingPlayer != null && hiveEntity.getTarget() == null) {
                                AABB searchBox = hiveEntity.getBoundingBox().inflate(64.0);
                                List<ServerPlayer> targets = serverLevel.getEntitiesOfClass(ServerPlayer.class, searchBox, p -> !p.getUUID().equals(clingPlayer.getUUID()) && p.isAlive() && !p.isSpectator());
                                if (!targets.isEmpty()) {
                                    hiveEntity.setTarget(targets.get(0));
                                    clingPlayer.displayClientMessage(Component.translatable("spore_ai.text.9b6307fa1056").withStyle(net.minecraft.ChatFormatting.ITALIC), true);
                                }
                            }
                        }
                    } else if (entity instanceof net.minecraft.world.entity.Mob mob) {
                        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
                        // Protos are recognised by their registry id string rather than by a Java
                        // class.
                        if (id != null && "spore:proto".equals(id.toString())) {
                            protoCount++;
                            UUID entityMindId = MindIdentityManager.ensureMindId(mob);
                            data.rememberMindLocation(entityMindId, mob);
                            // A proto supplies the position only while the mind is not humanoid; a
                            // humanoid takes its position from the branch above.
                            if (mind.mindId.equals(entityMindId) && !isHumanoid) {
                                targetPos = String.format("[%s] X:%d Y:%d Z:%d", 
                                    serverLevel.dimension().location().getPath(),
                                    (int)entity.getX(), (int)entity.getY(), (int)entity.getZ());
                            }
                        }
                    }
                }
            }

            // Dual-Presence Advancement Check
            if (protoCount >= 2) grantAdvancement(player, "two_protos");
            // Both counts cover every level and every mind, not only this player's.
            if (humanoidCount >= 2) grantAdvancement(player, "two_mind_girls");

            // Rain Romance Check (Rain + Partner nearby)
            if (player.level().isRaining() && mindGirlNear) {
                // Goes up by one per one-second check and resets after any check that misses.
                // After 45 checks in a row, grantAdvancement is called again on every check while
                // the condition holds.
                mind.rainTicks++;
                // counted once per second: 45 checks = 45 seconds
                if (mind.rainTicks >= 45) {
                    grantAdvancement(player, "rain_romance");
                }
            } else { mind.rainTicks = 0; }
            // Needs to be above Y 250 and not on the ground. Like the rain counter, it runs about
            // 20 seconds before granting.
            if (player.getY() > 250.0 && !player.onGround()) {
                mind.highAirTicks++;
                // counted once per second: 20 seconds in high altitude to trigger
                if (mind.highAirTicks >= 20) {
                    grantAdvancement(player, "high_in_the_air");
                }
            } else { mind.highAirTicks = 0; }

            boolean revealIdentity = MindIdentityManager.shouldShowIdentityDetails(player.server);
            // Reports at least 1 even when no mind ids are known yet.
            int boundMindCount = Math.max(1, data.getKnownMindIds().size());
            String displayName = revealIdentity ? data.getMindName(mind.mindId) : (isHumanoid ? "心智娘" : "心智");

            player.connection.send(new Sporeai.SyncStatsPayload(
                mind.affection.get(),
                hivePts,
                playerPts,
                displayName,
                MindIdentityManager.shortId(mind.mindId),
                mind.mindId.toString(),
                boundMindCount,
                revealIdentity,
                isHumanoid, 
                targetPos));

            // tickCocoon may change the meta state, so the state is read again here instead of
            // reusing isHumanoid.
            MetamorphosisManager.tickCocoon(player.serverLevel(), data, mind.mindId);
            if (data.getMetaState(mind.mindId) == 4) {
                AABB totemArea = player.getBoundingBox().inflate(32.0);
                // Takes spore entities within 32 blocks that are not yet helpers and belong to no
                // mind. Each one is marked as this player's helper and loses its current target.
                List<net.minecraft.world.entity.Mob> nearbyMobs = player.serverLevel().getEntitiesOfClass(net.minecraft.world.entity.Mob.class, totemArea,
                    mob -> HiveBrain.isSporeEntity(mob) && !mob.getTags().contains("spore_helper") && MindAffiliationManager.getAffiliatedMindId(mob) == null);
                
                for (net.minecraft.world.entity.Mob mob : nearbyMobs) {
                    MindIdentityManager.markHelper(mob, player);
                    mob.setTarget(null);
                    player.serverLevel().sendParticles(
                        net.minecraft.core.particles.ParticleTypes.SOUL,
                        mob.getX(), mob.getY() + 1, mob.getZ(), 10, 0.5, 0.5, 0.5, 0.1);
                }
            }

            // Cleanup temp minions that have expired.
            mind.tempMinions.removeIf(minion -> {
                // Expired entries are removed even when the entity cannot be found. The lookup
                // uses only the player's current level, so minions in other dimensions or unloaded
                // chunks drop from the list without being dismissed.
                if (now >= minion.despawnTime) {
                    var entity = player.serverLevel().getEntity(minion.entityId);
                    if (entity instanceof net.minecraft.world.entity.Mob mob) {
                        dismissHelper(player, mob, mind);
                        player.displayClientMessage(Component.translatable("spore_ai.text.8dec533790a7").withStyle(net.minecraft.ChatFormatting.ITALIC), true);
                    }
                    return true;
                }
                return false;
            });
        }

        // Helper Leash & Combat Sync (Every 10 ticks)
        if (now % 10 == 0) {
            // Only owned helpers within 128 blocks are managed. Peaceful helpers and managed wombs
            // are left out.
            AABB box = player.getBoundingBox().inflate(128.0);
            List<net.minecraft.world.entity.Mob> nearbyMobs = player.serverLevel().getEntitiesOfClass(
                net.minecraft.world.entity.Mob.class,
                box,
                m -> MindIdentityManager.isOwnedHelper(m, player) && !m.getTags().contains("spore_peaceful_helper") && !CalamityCultivationRuntime.isManagedWomb(m));

            // --- Deep Combat Command Sync ---
            net.minecraft.world.entity.LivingEntity pTarget = player.getLastHurtMob();
            net.minecraft.world.entity.LivingEntity pAttacker = player.getLastHurtByMob();
            net.minecraft.world.entity.LivingEntity masterTarget = null;
            
            // The mob the player last hurt takes priority over the one that last hurt the player.
            // Either must be alive and within 64 blocks.
            if (pTarget != null && pTarget.isAlive() && pTarget.distanceTo(player) < 64.0) {
                masterTarget = pTarget;
            } else if (pAttacker != null && pAttacker.isAlive() && pAttacker.distanceTo(player) < 64.0) {
                masterTarget = pAttacker;
            }
            
            // Never send helpers against players, mind entities or spore entities
            if (masterTarget instanceof ServerPlayer || masterTarget instanceof HumanoidMindEntity || HiveBrain.isSporeEntity(masterTarget)) {
                // A cleared target still lets helpers keep their own targets. It only stops the
                // forced assignment below.
                masterTarget = null;
            }

            int helperFollowDistance = HiveConfig.HELPER_FOLLOW_DISTANCE.get();
            int calamityGuardDistance = HiveConfig.CALAMITY_GUARD_DISTANCE.get();
            // Converts seconds to ticks and falls back to 1200 ticks when the config entry is
            // null. A value of 0 or less turns idle despawn off.
            int idleDespawnTicks = HiveConfig.HELPER_IDLE_DESPAWN_SECONDS != null ? HiveConfig.HELPER_IDLE_DESPAWN_SECONDS.get() * 20 : 1200;
            
            for (net.minecraft.world.entity.Mob helper : nearbyMobs) {
                // 乘骑自愈: 如果玩家正骑乘在它身上, 禁止任何战斗逻辑干扰并清空目标
                if (helper.hasPassenger(player)) {
                    helper.setTarget(null);
                    mind.helperIdleTicks.put(helper.getUUID(), 0);
                    continue; // 跳过拉扯等逻辑
                }
                // 状态唤醒：如果玩家攻击了敌人或被敌人攻击，强制分配给手下助战体
                if (masterTarget != null) {
                    helper.setTarget(masterTarget);
                }

                // 避坑：判断助战体是否已有目标（无论是玩家设定的，还是自己寻找的）
                net.minecraft.world.entity.LivingEntity current = helper.getTarget();
                // A helper with a live target within 64 blocks counts as busy. Its idle counter is
                // reset and movement is skipped.
                if (current != null && current.isAlive() && current.distanceTo(helper) <= 64.0) {
                    mind.helperIdleTicks.put(helper.getUUID(), 0);
                    continue;
                }

                if (idleDespawnTicks > 0) {
                    // Adds 10 per call because this block runs every 10 ticks. For example, a
                    // 60-second setting gives 1200 ticks, so the helper is dismissed on its 120th
                    // idle check in a row.
                    int idleTicks = mind.helperIdleTicks.getOrDefault(helper.getUUID(), 0) + 10;
                    if (idleTicks >= idleDespawnTicks) {
                        dismissHelper(player, helper, mind);
                        player.displayClientMessage(Component.translatable("spore_ai.text.598819fbbee8").withStyle(net.minecraft.ChatFormatting.ITALIC), true);
                        continue;
                    }
                    mind.helperIdleTicks.put(helper.getUUID(), idleTicks);
                }
                
                double dist = helper.distanceTo(player);
                if (isCalamityMob(helper)) {
                    // A water calamity mob stays tied to deep water found within 96 blocks. If no
                    // deep water is found, it stops and drops its target rather than following
                    // onto land.
                    if (requiresDeepWater() && isWaterCalamity(helper)) {
                        Vec3 deepWater = findNearestDeepWater(player.serverLevel(), player.isInWater() ? player.position() : helper.position(), 96);
                        if (deepWater == null) {
                            helper.getNavigation().stop();
                            helper.setTarget(null);
                            continue;
                        }
                        double deepDistance = helper.position().distanceTo(deepWater);
                        // Teleports when 96 or more blocks away, walks when more than 5 away, and
                        // otherwise stays put.
                        if (deepDistance >= 96.0) {
                            helper.teleportTo(deepWater.x, deepWater.y, deepWater.z);
                            helper.setTarget(null);
                        } else if (deepDistance > 5.0) {
                            helper.getNavigation().moveTo(deepWater.x, deepWater.y, deepWater.z, 1.0D);
                        } else {
                            helper.getNavigation().stop();
                        }
                        continue;
                    }
                    // The guard ring grows with the mob's width. For example, a guard distance of
                    // 12 and a width of 4 give max(12, 4*1.5+8=14) = 14.
                    double guardRadius = Math.max(calamityGuardDistance, helper.getBbWidth() * 1.5D + 8.0D);
                    Vec3 guardPos = getCalamityGuardPosition(player.serverLevel(), player, helper, guardRadius);
                    double horizontalDistance = horizontalDistance(helper.position(), player.position());
                    // The 5-block margin stops the mob from constantly starting and stopping at
                    // the ring edge. With radius 14, it moves only once it is more than 19 blocks
                    // away horizontally.
                    if (horizontalDistance > guardRadius + 5.0D) {
                        // Uses the full 3D distance for the teleport cutoff, but the horizontal
                        // distance for the decision to move at all.
                        if (dist >= 96.0) {
                            helper.teleportTo(guardPos.x, guardPos.y, guardPos.z);
                            helper.setTarget(null);
                            player.serverLevel().sendParticles(net.minecraft.core.particles.ParticleTypes.PORTAL,
                                guardPos.x, guardPos.y + 1.0D, guardPos.z, 20, 0.5D, 0.5D, 0.5D, 0.0D);
                        } else {
                            helper.getNavigation().moveTo(guardPos.x, guardPos.y, guardPos.z, 1.0D);
                        }
                    } else {
                        helper.getNavigation().stop();
                    }
                } else {
                    // 拉扯: 如果太远就追你
                    if (dist > helperFollowDistance && dist < 48) {
                        helper.getNavigation().moveTo(player, 1.3);
                    } else if (dist >= 48) {
                        // 传送锁定距离
                        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(helper.getType());
                        // Types rated danger 5 are placed within 10 blocks so large bodies land
                        // clear of the player; all others within 3.
                        boolean isCalamity = id != null && estimateSporeDanger(id.toString()) == 5;
                        Vec3 teleportPos = getSafeSpawnPosNear((ServerLevel) player.level(), player, isCalamity ? 10.0 : 3.0);
                        helper.teleportTo(teleportPos.x, teleportPos.y, teleportPos.z);
                        helper.setTarget(null);
                        player.serverLevel().sendParticles(net.minecraft.core.particles.ParticleTypes.PORTAL,
                            teleportPos.x, teleportPos.y + 1.0, teleportPos.z, 20, 0.5D, 0.5D, 0.5D, 0.0D);
                    }
                }
            }
        }

        // 每分钟增加 10 点感染点数并保存心智数据
        if (now % 1200 == 0) {
            // Adds 10 infection points and saves the mind once a minute, at 20 ticks per second.
            HiveBrain.INSTANCE.addInfectionPoints(player, 10);
            saveMindToData(player, mind);
        }

        // Game time went backwards: reset all tick-based timers and transient state
        if (now < mind.lastObservedGameTime) {
            mind.lastApiTick = -1000000L;
            mind.lastAmbientThought = -1000000L;
            mind.lastTrackingSample = -1000000L;
            mind.lastHuntTick = -1000000L;
            mind.nextThinkTick = 0L;
            mind.lastRescueTick = -1000000L;
            mind.tempMinions.clear();
            mind.helperIdleTicks.clear();
            // The pending enchant is finished with false before pendingAction is cleared, so it is
            // closed out rather than just dropped.
            finishPendingEnchant(mind, false);
            mind.pendingAction = null;
            mind.lastSummonUnit = "";
            mind.lastSummonTick = -1000000L;
            mind.activeScouts.clear();
            mind.enchanterActiveUntil = 0L;
        }
        // Recorded every tick; this is the only baseline the backwards-time check uses.
        mind.lastObservedGameTime = now;

        // Harem advancement and affection buffs (Every 200 ticks)
        if (now % 200 == 0) {
            HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
            checkHaremAdvancement(player, data);
            
            // Buff Logic: affection-based buffs
            int metaState = data.getMetaState(mind.mindId);
            // Buffs apply only in meta states 0 and 4, the normal and humanoid forms.
            if (metaState == 0 || metaState == 4) { // 常态或人形
                double af = mind.affection.get();
                int thresh = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
                // The mind counts as asleep while its hibernation end is still ahead or while it
                // is marked dormant.
                boolean isSleeping = now < data.getHibernationUntil(mind.mindId) || data.isMindGirlDormant(mind.mindId);
                
                if (!isSleeping) {
                        // In multiplayer, buffs are only applied to the favored player
                        boolean mp = HiveConfig.ENABLE_MULTIPLAYER.get();
                        ServerPlayer favored = getFavoredPlayer(player);
                        // With multiplayer off, every player qualifies. With it on, only the
                        // favored player does.
                        boolean isTarget = !mp || (favored != null && favored.getUUID().equals(player.getUUID()));

                        if (isTarget) {
                            // For example, with a threshold of 150, affection 120 rolls a 30%
                            // chance every 200 ticks, while affection 150 or more always buffs and
                            // grants the advancement. A threshold at or below 100 skips the first
                            // branch entirely.
                            if (af >= 100 && af < thresh) {
                                // Below the yandere threshold: 30% chance of a buff
                                if (java.util.concurrent.ThreadLocalRandom.current().nextDouble() < 0.3) {
                                    applyRandomBuff(player, false);
                                }
                            } else if (af >= thresh) {
                                // Yandere: buff on every check
                                applyRandomBuff(player, true);
                                // 结局: 病娇觉醒
                                grantAdvancement(player, "yandere_awaken");
                            }
                        }
                    }
                }

            // --- Automated World Bootstrap ---
            if (HiveConfig.AUTO_CREATE_PROTO.get()) {
                // Exceptions are swallowed so a failed bootstrap cannot break the rest of the
                // tick.
                try {
                    HiveBrain.INSTANCE.ensureProto(player.server);
                } catch (Exception ignored) {}
            }
        }

        // Runs every tick, separate from the copy after sampling below.
        mind.tracking.updateAffection(mind.affection);
        if (HiveConfig.ENABLE_PLAYER_TRACKING.get()) {
            // Periodic Hunting Tracker Event
            if (mind.lastHuntTick == -1000000L) {
                // On first use, or after the reset, the hunt cycle starts now instead of firing at
                // once.
                mind.lastHuntTick = now;
            }
            // For example, 300 seconds gives 6000 ticks between hunt events.
            long huntCycle = HiveConfig.HUNTING_CYCLE_SECONDS.get() * 20L;
            if (now - mind.lastHuntTick >= huntCycle) {
                mind.lastHuntTick = now;
                String content = "\u3010\u5468\u671f\u96f7\u8fbe\u8ffd\u8e2a\u3011\u4f60\u901a\u8fc7\u5730\u4e0b\u83cc\u4e1d\u7f51\u7edc\u611f\u77e5\u5230\u4e86\u73a9\u5bb6\u7684\u52a8\u5411\u3002\u5982\u679c\u60f3\u6301\u7eed\u65bd\u538b\uff0c\u8bf7\u6d88\u8017\u517b\u5206\u6d3e\u9063\u5b50\u4f53\u53bb\u7a7a\u964d\u8ffd\u8e2a\uff01";
                // Queues the event instead of thinking straight away. The pending-events check
                // below then starts a think within the API spacing limit.
                addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now, content, 5, false));
            }
        }

        if (HiveConfig.ENABLE_PLAYER_TRACKING.get()) {
            // Sampling runs at most once per second even if the config is 0 or negative.
            long sampleTicks = Math.max(1, HiveConfig.TRACKING_SAMPLE_SECONDS.get()) * 20L;
            if (now - mind.lastTrackingSample >= sampleTicks) {
                mind.lastTrackingSample = now;
                try {
                    HiveBrain.BrainState state = HiveBrain.INSTANCE.state(player);
                    // Samples the player against the proto position taken from the brain state.
                    // Failures are ignored, so the checks below may read the previous sample's
                    // state.
                    mind.tracking.sample(player, now, new Vec3(state.protoX, state.protoY, state.protoZ));
                } catch (Exception ignored) {
                }

                if (mind.tracking.getMovementState() == PlayerTrackingState.MovementState.RUNNING && HiveConfig.ENABLE_AFFECTION.get()) {
                    mind.affection.onRunningSample();
                    syncAffection(player, mind);
                }

                if (mind.tracking.isIgnoringHive(now) && HiveConfig.ENABLE_AFFECTION.get()) {
                    mind.affection.onIgnoringHive();
                    syncAffection(player, mind);
                }

                // Pushes the affection values, just changed, back into the tracking state.
                mind.tracking.updateAffection(mind.affection);
            }
        }

        if (!HiveConfig.ENABLE_AI.get()) {
            return;
        }
        // Allows only one AI request at a time, and waits out any retry delay after a failure.
        if (mind.aiRequestInFlight) {
            return;
        }
        if (now < mind.aiRetryNotBeforeTick) {
            return;
        }
        if (!mind.pendingEvents.isEmpty()) {
            // Pending events go before ambient chat. Either way, API calls are spaced at least 100
            // ticks, or 5 seconds, apart.
            if (now - mind.lastApiTick < 100L) {
                return;
            }
            mind.lastApiTick = now;
            think(player, mind);
            return;
        }

        boolean activeChatEnabled = HiveConfig.ENABLE_ACTIVE_CHAT.get();
        if (!HiveConfig.THINKING_ENABLED.get() && !activeChatEnabled) {
            return;
        }

        double affection = mind.affection.get();
        // With active chat off, ambient thoughts need affection of at least 82.
        if (!activeChatEnabled && affection < 82.0) {
            return;
        }

        long ambientCooldown;
        double chance;
        if (activeChatEnabled) {
            ambientCooldown = 3600L;
            chance = 1.0;
        } else {
            // For example, affection 92 gives an 1800-tick cooldown and a 13% chance. With active
            // chat on, the cooldown is 3600 ticks and the thought always fires.
            ambientCooldown = affection >= 95.0 ? 1200L : affection >= 90.0 ? 1800L : 2400L;
            chance = affection >= 95.0 ? 0.20 : affection >= 90.0 ? 0.13 : 0.07;
        }

        int minInterval = Math.max(1, HiveConfig.THINK_INTERVAL_SECONDS.get());
        // The configured think interval sets a floor. For example, 120 seconds is 2400 ticks,
        // which replaces an 1800-tick cooldown.
        ambientCooldown = Math.max(ambientCooldown, minInterval * 20L);
        if (!canUseOrdinaryChat(player, mind.mindId)) {
            return;
        }
        if (now - mind.lastAmbientThought < ambientCooldown) {
            return;
        }
        if (ThreadLocalRandom.current().nextDouble() > chance) {
            // 未命中概率时同样记录时间，按完整冷却重新等待
            mind.lastAmbientThought = now;
            return;
        }
        
        mind.lastAmbientThought = now;
        // Shares the 100-tick spacing with the event path. The ambient cooldown was already
        // consumed above even if this check blocks the call.
        if (now - mind.lastApiTick < 100L) {
            return;
        }
        mind.lastApiTick = now;
        think(player, mind, AIConversationOrigin.PROACTIVE_AMBIENT);
    }
}
