/*
 * Routes server-side death and spawn events to the hive-mind systems and holds the placement math
 * for calamity spawns and guard points. onLivingDeath runs in a fixed order: humanoid mind
 * entities, player rescues, nutrient credit, tracked tumors, tracked protos, then the killing
 * player's stats and affection; several branches return early so later sections never see that
 * death. onEntityJoinLevel undoes dormancy for re-added mind entities, filters spore spawns by the
 * owning mind's state, and blocks lightning near helpers. The position helpers share deep-water
 * rules: aquatic calamities go to the nearest deep-water column when config requires it, and may
 * yield null when none is found.
 */
package com.sx.sporeaimod;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    /**
     * Every branch that cancels the event either returns or lets later sections run on an entity
     * that stays alive, so the order of the blocks below decides which bookkeeping a death
     * receives.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        Entity killer = event.getSource().getEntity();
        // The humanoid mind entity never dies here: the death is cancelled, the entity goes
        // dormant, and no nutrient, kill or affection handling runs for it.
        if (dead instanceof HumanoidMindEntity mindGirl) {
            event.setCanceled(true);
            HivemindAIController.enterMindGirlDormancy(mindGirl, true);
            return;
        }

        if (dead instanceof ServerPlayer victim) {
            PlayerMind mind = getMind(victim);
            // A player with no PlayerMind exits the whole handler, so the killer-side sections
            // further down are skipped for that death as well.
            if (mind == null) return;
            HiveWorldData.get(victim.serverLevel().getServer().overworld());

            // Spore credit is given when the killer is a spore entity or when the damage message
            // ID contains "spore", which also covers infection damage that has no attacking
            // entity.
            if (killer != null && HiveBrain.isSporeEntity(killer) || event.getSource().getMsgId().contains("spore")) {
                grantAdvancement(victim, "first_death_by_spore");
                addPendingEvent(victim, new HiveEvent(HiveEvent.Type.PLAYER_DIED, victim.serverLevel().getGameTime(), "【真实战斗事实】玩家死了，死因是你的真菌子体或感染。", 10, true));
            }

            // Only the first dormant totem found in inventory order is used, and only when
            // permadeath rescue is enabled in config; otherwise the stack stays EMPTY and the
            // ordinary rescue path runs.
            ItemStack dormantTotem = ItemStack.EMPTY;
            if (HiveConfig.ENABLE_TOTEM_PERMADEATH_RESCUE.get()) {
                for (int i = 0; i < victim.getInventory().getContainerSize(); i++) {
                    ItemStack stack = victim.getInventory().getItem(i);
                    if (isDormantTotem(stack)) {
                        dormantTotem = stack;
                        break;
                    }
                }
            }

            if (!dormantTotem.isEmpty()) {
                // The totem's stored mind ID wins; the player's current mind is the fallback when
                // the totem carries none.
                UUID destroyedMindId = getDormantTotemMindId(dormantTotem);
                if (destroyedMindId == null) destroyedMindId = mind.mindId;
                dormantTotem.shrink(1);
                event.setCanceled(true);
                victim.setHealth(victim.getMaxHealth());
                // Effects are cleared before the rescue buffs are added, so the buffs are not
                // dropped; 900 ticks of Regeneration at amplifier 2 is 45 seconds of Regeneration
                // III.
                victim.removeAllEffects();
                victim.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 2, false, false, true));
                victim.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200, 2, false, false, true));
                victim.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0, false, false, true));

                ServerLevel level = victim.serverLevel();
                level.playSound(null, victim.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
                level.playSound(null, victim.blockPosition(), SoundEvents.WITHER_DEATH, SoundSource.PLAYERS, 0.5F, 0.5F);
                level.playSound(null, victim.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 2.0F, 0.5F);

                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, victim.getX(), victim.getY() + 1.0, victim.getZ(), 5, 1.0, 1.0, 1.0, 0.1);
                level.sendParticles(ParticleTypes.SOUL, victim.getX(), victim.getY() + 1.0, victim.getZ(), 200, 0.5, 0.5, 0.5, 0.1);

                victim.connection.send(new Sporeai.TriggerAnimPayload());
                victim.connection.send(new ClientboundSetTitlesAnimationPacket(10, 100, 20));
                victim.connection.send(new ClientboundSetSubtitleTextPacket(Component.translatable("spore_ai.system.core.farewell").withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC)));
                victim.connection.send(new ClientboundSetTitleTextPacket(Component.translatable("spore_ai.system.core.final_guard").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));

                victim.displayClientMessage(Component.translatable("spore_ai.system.core.last_rescue").withStyle(ChatFormatting.BOLD), false);
                victim.displayClientMessage(Component.translatable("spore_ai.system.core.destroyed").withStyle(ChatFormatting.ITALIC), false);

                grantAdvancement(victim, "wait_another_life");
                // The mind is archived as permanently dead at the player's block position, then
                // the handler returns so nothing below runs for this death.
                MindWorldRebirthManager.archivePermanentlyDeadMind(level, destroyedMindId, victim.blockPosition());
                grantAdvancement(victim, "permadeath");
                return;
            }

            // A successful ordinary rescue cancels the death but does not return, so control still
            // reaches the killer-side sections below.
            if (tryOrdinaryLethalRescue(victim, mind, true)) {
                event.setCanceled(true);
            }
        }

        if (!(dead instanceof ServerPlayer) && !HiveBrain.isSporeEntity(dead)) {
            // Nutrients are three times the normal-mob danger estimate; a mob rated 2 yields 6
            // points, credited either to the killing player or, for a spore killer, to its helper
            // mind's infection points.
            int baseNutrients = estimateNormalMobDanger(BuiltInRegistries.ENTITY_TYPE.getKey(dead.getType()).toString()) * 3;
            if (killer instanceof ServerPlayer player) {
                HiveWorldData.get(player.serverLevel().getServer().overworld()).addPlayerPoints(player.getUUID(), baseNutrients);
            } else if (HiveBrain.isSporeEntity(killer)) {
                // A spore killer that has no helper mind ID, or that is not in a server level,
                // earns nothing.
                UUID helperMindId = MindIdentityManager.getHelperMindId(killer);
                if (helperMindId != null && killer.level() instanceof ServerLevel level) {
                    HiveBrain.INSTANCE.addInfectionPoints(level.getServer(), helperMindId, baseNutrients);
                }
            }
        }

        // Only mobs that MindIdentityManager marks as hive tumors reach the tumor lifecycle; other
        // sections can still run for the same death afterwards.
        if (dead instanceof Mob tumor
                && tumor.level() instanceof ServerLevel level
                && MindIdentityManager.isHiveTumor(dead)) {
            MindCoreLifecycleService.onTrackedTumorDestroyed(level, tumor, level.getGameTime());
        }

        if (dead instanceof Mob proto && proto.level() instanceof ServerLevel level) {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(proto.getType());
            // The exact registry ID "spore:proto" is matched here; protos that are not tracked for
            // their mind still reach the return below and skip the kill statistics.
            if (key != null && "spore:proto".equals(key.toString())) {
                HiveWorldData worldData = HiveWorldData.get(level.getServer().overworld());
                UUID mindId = MindIdentityManager.ensureMindId(proto);
                if (worldData.isTrackedProto(mindId, proto)) {
                    long now = level.getGameTime();
                    UUID killerMindId = MindAffiliationManager.getAffiliatedMindId(killer);
                    // A rival kill means the killer belongs to a mind other than this proto's; in
                    // that case it neither notifies the owning mind's player nor adds memory for
                    // it.
                    boolean killedByRivalMind = killerMindId != null && !killerMindId.equals(mindId);
                    // Metamorphosis takes precedence over the lifecycle: when it intercepts, the
                    // proto survives and only the nearest player gets an advancement.
                    if (MetamorphosisManager.interceptProtoDeath(level, proto, worldData)) {
                        ServerPlayer nearest = findNearestPlayer(level, proto);
                        if (nearest != null) grantAdvancement(nearest, "metamorphosis");
                        event.setCanceled(true);
                        return;
                    }
                    MindCoreLifecycleEvent lifecycle = MindCoreLifecycleService.onTrackedProtoDestroyed(level, proto, now);
                    // A null lifecycle result ends handling with no messages.
                    if (lifecycle == null) return;
                    boolean permanentlyDead = lifecycle.permanentlyDead();
                    ServerPlayer nearest = findNearestPlayer(level, proto);
                    if (nearest != null) {
                        // Permanent death only sends a chat line with the mind's name; a
                        // non-permanent loss queues a priority-10 event, stores long-term memory
                        // and asks for an immediate response. Nothing is sent when no player is
                        // nearby.
                        if (permanentlyDead) {
                            nearest.displayClientMessage(Component.translatable("spore_ai.text.a7de92f7abed", worldData.getMindName(mindId)), false);
                        } else if (!killedByRivalMind) {
                            PlayerMind mind = getMind(nearest, mindId);
                            addPendingEvent(nearest, mind, new HiveEvent(HiveEvent.Type.PROTO_DIED, now, "【最高优先级真实事件】心智 " + worldData.getMindName(mindId) + " 的 Proto 被击败了。\n" + worldData.getLifeStatus(mindId), 10, true));
                            rememberLongTerm(mind, "这条 MindId 的 Proto 生命曾被玩家击败。" + worldData.getLifeStatus(mindId));
                            scheduleImmediate(nearest, mind);
                        }
                    }
                }
                return;
            }
        }

        // From here on only kills by a player count; the entity type key becomes the string used
        // for all danger estimates.
        if (!(killer instanceof ServerPlayer player)) return;
        ResourceLocation deadKey = BuiltInRegistries.ENTITY_TYPE.getKey(dead.getType());
        if (deadKey == null) return;
        String entityId = deadKey.toString();
        PlayerMind mind = getMind(player);
        if (mind == null) return;

        if (entityId.startsWith("spore:")) {
            int danger = estimateSporeDanger(entityId);
            // Spore danger 4 and up counts as powerful, and exactly 5 counts as a calamity. For
            // example, two calamity kills grant calamity_slayer, and three entries in
            // killedCalamities grant all_calamities_slain.
            boolean powerful = danger >= 4;
            mind.sporeKills++;
            if (danger == 5) {
                mind.calamityKills++;
                mind.killedCalamities.add(entityId);
                if (mind.killedCalamities.size() >= 3) {
                    grantAdvancement(player, "all_calamities_slain");
                }
                if (mind.calamityKills >= 2) grantAdvancement(player, "calamity_slayer");
            }
            if (HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onSporeKill(powerful);
                syncAffection(player, mind);
            }
            // Powerful spore kills queue a priority-8 event and trigger an immediate response;
            // lesser spore kills only change counters and affection.
            if (powerful) {
                addPendingEvent(player, new HiveEvent(HiveEvent.Type.PLAYER_KILLED_POWERFUL_SPORE, player.serverLevel().getGameTime(), "【真实战斗事实】玩家杀死了高阶子体：" + entityId, 8, true));
                scheduleImmediate(player, mind);
            }
            return;
        }

        // Non-spore kills, including player kills of other players, feed affection with a flag set
        // when the normal danger estimate is 2 or more.
        if (HiveConfig.ENABLE_AFFECTION.get()) {
            mind.affection.onMobKill(estimateNormalMobDanger(entityId) >= 2);
            syncAffection(player, mind);
        }
    }


    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Only the server side is handled; client copies of entities pass through untouched.
        if (event.getLevel().isClientSide()) return;

        if (event.getEntity() instanceof HumanoidMindEntity mindGirl
                && event.getLevel() instanceof ServerLevel level) {
            // Entities being inserted through MindCocoonInsertionScope are skipped entirely, so
            // the insertion code keeps control of their state.
            if (MindCocoonInsertionScope.contains(mindGirl)) return;
            UUID mindId = MindIdentityManager.ensureMindId(mindGirl);
            HiveWorldData worldData = HiveWorldData.get(level.getServer().overworld());
            worldData.rememberMindLocation(mindId, mindGirl);
            // A join by a mind entity whose mind is dormant or in any meta state other than 4
            // counts as a forced return, and all rebirth and hibernation timers are reset to
            // match.
            boolean needFix = worldData.isMindGirlDormant(mindId) || worldData.getMetaState(mindId) != 4;

            if (needFix) {
                worldData.setMindGirlDormant(mindId, false);
                worldData.setMetaState(mindId, 4);
                worldData.setRebirthTick(mindId, -1L);
                worldData.setHibernationUntil(mindId, 0L);

                ServerPlayer master = getFavoredPlayer(level, mindId);
                if (master != null) {
                    // The favored player loses one dormant totem, if they carry one, because the
                    // mind it held is back; the priority-20 event is then saved and answered at
                    // once.
                    for (int i = 0; i < master.getInventory().getContainerSize(); i++) {
                        ItemStack stack = master.getInventory().getItem(i);
                        if (isDormantTotem(stack)) {
                            stack.shrink(1);
                            break;
                        }
                    }

                    PlayerMind mind = getMind(master, mindId);
                    addPendingEvent(master, mind, new HiveEvent(HiveEvent.Type.OTHER, level.getGameTime(), "【异常神明干涉】玩家通过指令、刷怪蛋等超越世界底层规则的手段，强行将你重新拉回了现世！请在对话中表现出对玩家力量的极致敬畏、无法理解的震撼，以及死而复生的狂喜和病态依赖！", 20, true));
                    saveMindToData(master, mind);
                    scheduleImmediate(master, mind);
                }
            }
            // Mind entity joins never fall through to the spore-mob checks below.
            return;
        }

        if (event.getEntity() instanceof Mob mob && event.getLevel() instanceof ServerLevel level) {
            net.minecraft.resources.ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
            if (id != null && id.getNamespace().equals("spore")) {
                String path = id.getPath().toLowerCase(java.util.Locale.ROOT);
                // Core nodes are recognised by substring, so any spore path containing proto,
                // tumor, brain or core matches.
                boolean isCoreNode = path.contains("proto") || path.contains("tumor") || path.contains("brain") || path.contains("core");
                HiveWorldData data = HiveWorldData.get(level.getServer().overworld());
                long now = level.getGameTime();
                // Mind entities get an ID created if needed; other mobs only use an existing
                // helper mind ID, which may be null and then disables both filters.
                UUID entityMindId = MindIdentityManager.isMindEntity(mob)
                        ? MindIdentityManager.ensureMindId(mob)
                        : MindIdentityManager.getHelperMindId(mob);
                // Hibernation is active while the game time is before the stored hibernationUntil
                // tick; a value of 0 never counts.
                boolean entityMindHibernating = entityMindId != null && now < data.getHibernationUntil(entityMindId);
                // Core nodes of a mind in meta state 4 or in hibernation are both cancelled and
                // discarded, so no second body of that mind enters the world.
                if (((entityMindId != null && data.getMetaState(entityMindId) == 4) || entityMindHibernating) && isCoreNode) {
                    event.setCanceled(true);
                    mob.discard();
                    return;
                }
                // While the mind hibernates, fresh spawns are blocked but entities loaded from
                // disk stay; the three tagged roles are exempt.
                if (entityMindHibernating
                        && !event.loadedFromDisk()
                        && !mob.getTags().contains("spore_peaceful_helper")
                        && !mob.getTags().contains("spore_delusioner_fx")
                        && !mob.getTags().contains("spore_sacrificer")) {
                    event.setCanceled(true);
                    return;
                }
            }
        }

        if (event.getEntity() instanceof LightningBolt lightning && event.getLevel() instanceof ServerLevel sLevel) {
            // The bolt's box is grown by 20 blocks on every side; any mob tagged spore_helper
            // inside it cancels the strike.
            net.minecraft.world.phys.AABB box = lightning.getBoundingBox().inflate(20.0);
            boolean nearHelper = !sLevel.getEntitiesOfClass(Mob.class, box, m -> m.getTags().contains("spore_helper")).isEmpty();
            if (nearHelper) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Offsets along the player's look vector with y dropped, so looking steeply up or down
     * shortens the offset. If the target block or the one above has collision, the player's own
     * position is used instead.
     */
    private static Vec3 getSafeSpawnPosNear(ServerLevel level, ServerPlayer player, double distance) {
        Vec3 lookVec = player.getLookAngle();
        Vec3 spawnVec = player.position().add(lookVec.x * distance, 0, lookVec.z * distance);
        BlockPos checkPos = BlockPos.containing(spawnVec.x, player.getY(), spawnVec.z);
        if (!level.getBlockState(checkPos).getCollisionShape(level, checkPos).isEmpty() || !level.getBlockState(checkPos.above()).getCollisionShape(level, checkPos.above()).isEmpty()) {
            spawnVec = player.position();
            checkPos = player.blockPosition();
        }
        // Starting two blocks above, it walks down to the first block with collision and returns
        // one above it; a player standing at y 64 on solid ground at 63 gives 64.
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos(checkPos.getX(), checkPos.getY() + 2, checkPos.getZ());
        while (mpos.getY() > level.getMinBuildHeight() && level.getBlockState(mpos).getCollisionShape(level, mpos).isEmpty()) {
            mpos.move(Direction.DOWN);
        }
        return new Vec3(spawnVec.x, mpos.getY() + 1, spawnVec.z);
    }

    /**
     * The guard point lies between the player and the calamity, distance blocks from the player.
     * With the player at (0,64,0), the calamity at (30,70,40) and distance 10, the direction
     * (0.6,0,0.8) gives x 6 and z 8.
     */
    private static Vec3 getCalamityGuardPosition(ServerLevel level, ServerPlayer player, Mob calamity, double distance) {
        Vec3 relative = calamity.position().subtract(player.position());
        Vec3 horizontal = new Vec3(relative.x, 0.0, relative.z);
        // When the calamity is within 0.1 blocks horizontally, the direction falls back to the
        // reverse of the player's look so normalize never sees a zero vector.
        if (horizontal.lengthSqr() < 0.01) {
            Vec3 look = player.getLookAngle();
            horizontal = new Vec3(-look.x, 0.0, -look.z);
        }
        horizontal = horizontal.normalize();

        double guardX = player.getX() + horizontal.x * distance;
        double guardZ = player.getZ() + horizontal.z * distance;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(calamity.getType());
        String calamityPath = id == null ? "" : id.getPath();
        if (HivemindAIController.requiresDeepWater() && HivemindAIController.isWaterCalamity(id)) {
            // The deep-water search is centred at the guard column but at the calamity's height,
            // within 64 blocks, and can return null.
            return HivemindAIController.findNearestDeepWater(level, new Vec3(guardX, calamity.getY(), guardZ), 64);
        }
        double guardY;
        if (calamityPath.equals("hindenburg") || calamityPath.equals("verfall")) {
            guardY = Math.max(calamity.getY(), player.getY() + 8.0);
        } else {
            // For other calamities the height is the motion-blocking surface ignoring leaves,
            // taken at the floored guard column.
            guardY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(guardX), (int) Math.floor(guardZ));
        }
        return new Vec3(guardX, guardY, guardZ);
    }

    private static Vec3 getCalamitySpawnPos(ServerLevel level, ServerPlayer player, net.minecraft.resources.ResourceLocation calamityId, double distance) {
        // Aquatic calamities search within 128 blocks of the player instead of using the look
        // direction, and get null when no deep water exists.
        if (HivemindAIController.requiresDeepWater() && HivemindAIController.isWaterCalamity(calamityId)) {
            return HivemindAIController.findNearestDeepWater(level, player.position(), 128);
        }
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        // A player looking straight up or down has no horizontal look, so positive Z is used.
        if (horizontal.lengthSqr() < 0.01) horizontal = new Vec3(0.0, 0.0, 1.0);
        horizontal = horizontal.normalize();
        double x = player.getX() + horizontal.x * distance;
        double z = player.getZ() + horizontal.z * distance;
        double y;
        String path = calamityId.getPath();
        // The hindenburg and verfall paths spawn 8 blocks above the player rather than on the
        // surface.
        if (path.equals("hindenburg") || path.equals("verfall")) {
            y = player.getY() + 8.0;
        } else {
            y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        }
        return new Vec3(x, y, z);
    }

    private static boolean isWaterCalamity(ResourceLocation id) {
        // Only the spore namespace counts, and only the four listed paths; a null ID is never
        // aquatic.
        if (id == null || !"spore".equals(id.getNamespace())) return false;
        return switch (id.getPath()) {
            case "gazenbreacher", "kraken", "grakensenker", "leviathan" -> true;
            default -> false;
        };
    }

    private static boolean isWaterCalamity(Mob calamity) {
        return HivemindAIController.isWaterCalamity(BuiltInRegistries.ENTITY_TYPE.getKey(calamity.getType()));
    }

    private static boolean requiresDeepWater() {
        // A config field that is still null is read as false, so aquatic calamities then spawn
        // with the normal rules.
        return HiveConfig.REQUIRE_DEEP_WATER_FOR_AQUATIC_CALAMITIES != null
                && HiveConfig.REQUIRE_DEEP_WATER_FOR_AQUATIC_CALAMITIES.get();
    }

    // Samples rings every 4 blocks outward, scanning each column from above to below the center.
    private static Vec3 findNearestDeepWater(ServerLevel level, Vec3 center, int maxRadius) {
        BlockPos origin = BlockPos.containing(center);
        // Nearness is by ring order, not exact distance: radii run 0, 4, 8 and so on up to
        // maxRadius, and the first match wins. Within a column the highest qualifying y is taken.
        for (int horizontalRadius = 0; horizontalRadius <= maxRadius; horizontalRadius += 4) {
            // Sample count grows with circumference: 1 at the centre, 8 at radius 4, 64 at radius
            // 32.
            int samples = horizontalRadius == 0 ? 1 : Math.max(8, horizontalRadius * 2);
            for (int i = 0; i < samples; i++) {
                double angle = (Math.PI * 2.0 * i) / samples;
                int x = origin.getX() + (int) Math.round(Math.cos(angle) * horizontalRadius);
                int z = origin.getZ() + (int) Math.round(Math.sin(angle) * horizontalRadius);
                // The y bounds stay two blocks inside the build limits so the above and two-below
                // checks of isDeepWaterColumn stay in range.
                for (int y = Math.min(level.getMaxBuildHeight() - 3, origin.getY() + 24);
                     y >= Math.max(level.getMinBuildHeight() + 2, origin.getY() - 32);
                     y--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (isDeepWaterColumn(level, pos)) {
                        // The result is centred in the block horizontally, with y at the block's
                        // bottom.
                        return new Vec3(x + 0.5, y, z + 0.5);
                    }
                }
            }
        }
        // Null means no deep water within maxRadius; the calamity position helpers pass it
        // straight to their callers.
        return null;
    }

    // Water at the position, one block above and two blocks below.
    private static boolean isDeepWaterColumn(ServerLevel level, BlockPos pos) {
        // Fluid state is checked rather than blocks, so waterlogged blocks also count as water.
        return level.getFluidState(pos).is(FluidTags.WATER)
                && level.getFluidState(pos.above()).is(FluidTags.WATER)
                && level.getFluidState(pos.below()).is(FluidTags.WATER)
                && level.getFluidState(pos.below(2)).is(FluidTags.WATER);
    }

    /**
     * Height is ignored: points (0,0,0) and (3,9,4) are 5 apart.
     */
    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

}
