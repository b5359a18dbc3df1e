/*
 * Holds per-player conversation, event and memory state for each hive mind, and carries out wish
 * actions such as enchanting, buffs and calamity deployment. State lives in the static MINDS map,
 * keyed by mind id and player id, and getMind fills it lazily from world data. Game events pass
 * through addPendingEvent into bounded queues and then reach the brain and local feedback.
 * scheduleImmediate decides whether a reply is generated at once or on the next tick. Wish actions
 * reserve nutrients through ActionNutrientPayment before acting and report delivery or failure
 * through MindActionFeedbackService.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.ai.PendingActionTransaction;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Every member shown is static, and the annotation registers the class as an event-bus subscriber
 * under the spore_ai mod id.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    /**
     * Holds one PlayerMind per mind and player pair, so a player keeps separate state with each
     * mind and two players never share one; getMind adds entries through computeIfAbsent and
     * nothing shown here removes them.
     */
    private static final Map<MindPlayerKey, PlayerMind> MINDS = new HashMap<>();

    /**
     * The record's generated equals and hashCode compare both UUIDs, so a map lookup needs the
     * exact mind and player pair.
     */
    private record MindPlayerKey(UUID mindId, UUID playerId) {
    }

    /**
     * Records what started a conversation; scheduleImmediate stores it in nextConversationOrigin
     * and falls back to EVENT_DRIVEN when given null.
     */
    private enum AIConversationOrigin {
        PLAYER_CHAT,
        EVENT_DRIVEN,
        PROACTIVE_AMBIENT
    }

    /**
     * Mutable state for one mind and player pair, with times held as game ticks. Timestamps that
     * start at -1_000_000 make the first cooldown check pass, because now minus that value is
     * always far above any small window.
     */
    static final class PlayerMind {
        final UUID mindId;
        final PlayerRelationship relationship = new PlayerRelationship();
        final HiveAffection affection = new HiveAffection();
        final ConversationMemory conversation = new ConversationMemory();
        final MindMemoryRevision memoryRevision = new MindMemoryRevision();
        final PlayerTrackingState tracking = new PlayerTrackingState();

        PlayerMind(UUID mindId) {
            this.mindId = mindId;
        }
        /**
         * eventHistory is capped at 30 and urgentEvents at 8 by addPendingEvent, oldest first out;
         * PendingEventBatchRules decides how pendingEvents fills.
         */
        final Deque<HiveEvent> eventHistory = new ArrayDeque<>();
        final Deque<HiveEvent> pendingEvents = new ArrayDeque<>();
        final Deque<HiveEvent> urgentEvents = new ArrayDeque<>();
        /**
         * longTermMemories keeps at most 12 entries, de-duplicated by normalized text;
         * recentHiveMessages is what sanitizeChat compares new replies against to reject repeats.
         */
        final Deque<String> longTermMemories = new ArrayDeque<>();
        final Deque<String> recentHiveMessages = new ArrayDeque<>();
        final Set<String> seenAdvancementIds = new HashSet<>();
        final Deque<String> advancementHistory = new ArrayDeque<>();
        final List<TempMinion> tempMinions = new ArrayList<>();
        final Map<UUID, Integer> helperIdleTicks = new HashMap<>();
        final List<ActiveScout> activeScouts = new ArrayList<>();
        final Set<String> killedCalamities = new HashSet<>();

        /**
         * executeWishEnchant sets these four fields together only after a payment is reserved; a
         * non-null pendingEnchantPayment marks an enchant still waiting to finish.
         */
        String pendingEnchantId = "";
        int pendingEnchantLevel = 0;
        int pendingEnchantCost = 0;
        ActionNutrientPayment pendingEnchantPayment;
        PendingActionTransaction pendingAction;
        String lastSummonUnit = "";
        long lastSummonTick = -1_000_000L;
        boolean affectionInitialized = false;
        boolean invalidated = false;
        /**
         * While a request is in flight, scheduleImmediate does nothing; aiRetryNotBeforeTick keeps
         * minds without action capability from calling think before that tick.
         */
        boolean aiRequestInFlight = false;
        int consecutiveAiFailures = 0;
        long aiRetryNotBeforeTick = 0L;

        boolean protoUnderAttack = false;
        long protoAttackUntil = -1L;
        long lastSpecialInteractionTick = -1L;
        /**
         * For minds that can execute actions, scheduleImmediate moves this to one tick after the
         * current game time instead of thinking at once.
         */
        long nextThinkTick = 0L;
        AIConversationOrigin nextConversationOrigin = AIConversationOrigin.EVENT_DRIVEN;
        long lastApiTick = -1_000_000L;
        long lastAmbientThought = -1_000_000L;
        /**
         * hasRecentAdvancement measures advancement age against this value, so it must be kept
         * current for advancement claims to pass.
         */
        long lastObservedGameTime = 0L;
        long lastTrackingSample = -1_000_000L;
        long lastHuntTick = -1_000_000L;
        long lastRescueTick = -1_000_000L;

        int buildCounter = 0;
        int sporeKills = 0;
        int calamityKills = 0;
        int highAirTicks = 0;
        int rainTicks = 0;

        int spamWishCount = 0;
        long lastWishTick = 0;
        long lastSporeBlockMineTick = -1_000_000L;

        String lastMood = "CALM";
        String lastHiveMessage = "";
        long enchanterActiveUntil = 0L;

        String lastRawResponse = "";
        long lastResponseTime = 0L;

        /**
         * The only evidence sanitizeChat accepts before letting a reply mention an advancement.
         */
        AdvancementFact lastRealAdvancement;
    }

    private record AdvancementFact(long gameTime, String description) {
    }

    /**
     * A helper tracked for removal: executeWishBuff sets despawnTime to the current game time plus
     * 200 ticks.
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
     * Keeps the level reference with the scout's UUID so the scout can be found again, along with
     * its target position and the tick it was triggered.
     */
    private static final class ActiveScout {
        final UUID scoutUuid;
        final ServerLevel level;
        final Vec3 targetPos;
        final long triggerTick;

        ActiveScout(UUID scoutUuid, ServerLevel level, Vec3 targetPos, long triggerTick) {
            this.scoutUuid = scoutUuid;
            this.level = level;
            this.targetPos = targetPos;
            this.triggerTick = triggerTick;
        }
    }

    /**
     * Reserves the cost, level times the configured per-level cost, with the level forced to at
     * least 1. For example, with a per-level cost of 5, a requested level of 0 costs 5 and a
     * requested level of 3 costs 15. It only records the pending enchant and sends an acceptance;
     * no enchant is applied here.
     */
    private static void executeWishEnchant(ServerPlayer player, PlayerMind mind, String id, int requestedLevel) {
        int lvl = Math.max(1, requestedLevel);
        int cost = lvl * HiveConfig.COST_ENCHANT_PER_LEVEL.get();
        // Closes any earlier pending payment as cancelled with reason "replaced" before starting a
        // new one. Otherwise that reservation would be overwritten without ever being finished,
        // and at most one enchant can be pending.
        if (mind.pendingEnchantPayment != null) {
            ActionNutrientPayment cancelledPayment = finishPendingEnchant(mind, false, "replaced");
            MindActionFeedbackService.paid(player, mind.mindId,
                    new MindActionFeedbackRules.Outcome(MindActionFeedbackRules.Kind.ENCHANT,
                            MindActionFeedbackRules.Stage.CANCELLED, 1, 0, "replaced"),
                    Component.translatable("spore_ai.action_feedback.enchant_cancelled"), cancelledPayment);
        }
        ActionNutrientPayment payment = ActionNutrientPayment.begin(player, mind.mindId, cost, true);
        // A null payment means the cost could not be reserved; the player is told so and no
        // pending fields change.
        if (payment == null) {
            MindActionFeedbackService.insufficient(player, mind.mindId, MindActionFeedbackRules.Kind.ENCHANT, cost);
            return;
        }

        mind.pendingEnchantId = id;
        mind.pendingEnchantLevel = lvl;
        mind.pendingEnchantCost = cost;
        mind.pendingEnchantPayment = payment;
        MindActionFeedbackService.sendTask(player, mind.mindId, payment.diagnosticId(),
                MindActionFeedbackRules.accepted(MindActionFeedbackRules.Kind.ENCHANT),
                Component.translatable("spore_ai.text.4bd76b99358a")
        );
    }

    /**
     * Trims and lowercases the name, then accepts the English id or its Chinese alias. Any unknown
     * name falls back to regeneration rather than failing.
     */
    private static void executeWishBuff(ServerPlayer player, String buffStr, int explicitLevel, boolean blackTide) {
        String buff = buffStr.trim().toLowerCase(Locale.ROOT);
        Holder<MobEffect> effect = switch (buff) {
            case "strength", "力量" -> MobEffects.DAMAGE_BOOST;
            case "resistance", "抗性", "抗性提升" -> MobEffects.DAMAGE_RESISTANCE;
            case "regeneration", "生命恢复", "恢复" -> MobEffects.REGENERATION;
            case "speed", "迅捷" -> MobEffects.MOVEMENT_SPEED;
            case "water_breathing", "水肺" -> MobEffects.WATER_BREATHING;
            case "night_vision", "夜视" -> MobEffects.NIGHT_VISION;
            case "haste", "急迫" -> MobEffects.DIG_SPEED;
            case "absorption", "吸收" -> MobEffects.ABSORPTION;
            default -> MobEffects.REGENERATION;
        };

        // An explicit level of 2 or more gives amplifier level-1, capped at 4, with a braurei
        // helper: level 3 gives amplifier 2 and level 9 gives 4. Level 1 gives amplifier 0 with a
        // spitter. Zero or below picks amplifier 0 or 1 at random and the matching helper.
        int amp;
        String chosenMinionId;
        if (explicitLevel >= 2) {
            amp = Math.min(explicitLevel - 1, 4);
            chosenMinionId = "spore:braurei";
        } else if (explicitLevel == 1) {
            amp = 0;
            chosenMinionId = "spore:spitter";
        } else {
            amp = ThreadLocalRandom.current().nextInt(2);
            chosenMinionId = amp == 1 ? "spore:braurei" : "spore:spitter";
        }
        // Cost scales with the amplifier: with a base of 10, amplifier 2 costs (2+1)×10 = 30. It
        // is reserved before anything spawns, so a player who cannot pay gets neither a helper nor
        // an effect.
        int cost = (amp + 1) * HiveConfig.COST_BUFF_BASE.get();
        UUID feedbackMind = MindIdentityManager.resolveActiveMind(player);
        ActionNutrientPayment payment = ActionNutrientPayment.begin(player, feedbackMind, cost, blackTide);
        if (payment == null) {
            MindActionFeedbackService.insufficient(player, feedbackMind, MindActionFeedbackRules.Kind.BUFF, cost);
            return;
        }

        boolean applied = false;
        Mob spawnedMob = null;
        try {
            ServerLevel level = player.serverLevel();
            // The helper spawns near the player, faces the player (yaw plus 180), is marked for
            // this mind and tagged spore_buffer. It is tracked for a 200-tick despawn only if the
            // world accepted it.
            Vec3 spawnPos = getSafeSpawnPosNear(level, player, 3.0);
            EntityType<?> minionType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(chosenMinionId));
            // An unknown id or a type that is not a Mob skips the helper, but the effect is still
            // attempted.
            if (minionType != null) {
                var ent = minionType.create(level);
                if (ent instanceof Mob mob) {
                    spawnedMob = mob;
                    mob.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot() + 180.0F, 0.0F);
                    MindIdentityManager.markHelperForMind(mob, feedbackMind, player.getUUID());
                    mob.addTag("spore_buffer");
                    makeDeliveryProp(mob);
                    mob.getLookControl().setLookAt(player, 360.0F, 360.0F);
                    boolean minionAccepted = level.addFreshEntity(mob);
                    spawnEmergeEffect(level, spawnPos, mob);
                    PlayerMind activeMind = getMind(player);
                    if (activeMind != null && minionAccepted) {
                        activeMind.tempMinions.add(new TempMinion(mob.getUUID(), level.getGameTime() + 200));
                    }
                }
            }
            // The effect lasts 20×300 = 6000 ticks, five minutes at 20 ticks per second. Only an
            // applied effect marks the full cost as delivered.
            applied = player.addEffect(new MobEffectInstance(effect, 20 * 300, amp, false, true, true));
            if (applied) payment.delivered(cost);

            level.playSound(null, player.blockPosition(), SoundEvents.SPLASH_POTION_BREAK, SoundSource.PLAYERS, 1f, 1f);
            level.sendParticles(ParticleTypes.CRIMSON_SPORE, player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.5, 0.5, 0.5, 0.1);
            level.sendParticles(ParticleTypes.WITCH, player.getX(), player.getY() + 1.0, player.getZ(), 20, 0.5, 0.5, 0.5, 0.1);
        } catch (RuntimeException ex) {
            LogUtils.getLogger().warn("Buff wish failed", ex);
        } finally {
            payment.close();
            if (!applied && spawnedMob != null) {
                spawnedMob.discard();
            }
            MindActionFeedbackService.completed(player, feedbackMind, MindActionFeedbackRules.Kind.BUFF,
                    1, applied ? 1 : 0,
                    Component.translatable(applied
                            ? "spore_ai.action_feedback.effect_applied"
                            : "spore_ai.action_feedback.effect_rejected"),
                    payment);
        }
    }

    /**
     * Returns an empty result when the player has no active mind; otherwise deploys a personal
     * calamity at the player's position. The war-achievement hook fires only for requests made in
     * conversation that succeeded.
     */
    private static CalamityDeploymentService.Runtime.Result executeWishCalamity(ServerPlayer player, String id, boolean blackTide, boolean requestedInConversation) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) return CalamityDeploymentService.Runtime.Result.none();
        CalamityDeploymentService.Runtime.Result deployment = CalamityDeploymentService.Runtime.deploy(
                DeploymentPurpose.PERSONAL, player.serverLevel(), player, mindId,
                MindIdentityManager.findMindEntity(player.server, mindId), null, id,
                player.position(), blackTide, null, null, requestedInConversation);
        if (requestedInConversation && deployment.success()) {
            MindWarAchievementManager.onRequestedCalamitySupportSucceeded(player, requestedInConversation,
                    deployment);
        }
        return deployment;
    }

    /**
     * The lightning is visual only, so it makes no fire or damage, and it is skipped if create
     * returns null. Both hostile sounds play at pitch 0.5 either way.
     */
    private static void spawnCalamityEffects(ServerLevel level, Vec3 pos) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(pos);
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        level.playSound(null, BlockPos.containing(pos), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3.0f, 0.5f);
        level.playSound(null, BlockPos.containing(pos), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 2.0f, 0.5f);
    }

    /**
     * Drops the event silently when the player has no active mind.
     */
    private static void addPendingEvent(ServerPlayer player, HiveEvent event) {
        PlayerMind mind = getMind(player);
        if (mind != null) {
            addPendingEvent(player, mind, event);
        }
    }

    /**
     * Non-urgent events of a type already seen within 200 ticks are dropped, while urgent ones
     * always pass. Accepted events are queued, appended to history, and only then sent to the
     * brain and local feedback.
     */
    private static void addPendingEvent(ServerPlayer player, PlayerMind mind, HiveEvent event) {
        if (!event.urgent() && isDuplicateRecentEvent(mind, event)) return;
        // The flag passed to enqueue is whether an AI mode runtime is currently captured on the
        // server.
        PendingEventBatchRules.enqueue(mind.pendingEvents, event, AIModeRuntime.capture(player.server) != null);
        mind.eventHistory.addLast(event);
        while (mind.eventHistory.size() > 30) mind.eventHistory.removeFirst();
        if (event.urgent()) {
            mind.urgentEvents.addLast(event);
            while (mind.urgentEvents.size() > 8) mind.urgentEvents.removeFirst();
        }
        HiveBrain.INSTANCE.observe(player, mind.mindId, event);
        MindLocalEventFeedback.onEvent(player, mind.mindId, event);
    }

    /**
     * Compares only against the last 30 events in history, in either time direction. An event at
     * tick 1000 against a same-type one at 850 (150 apart) is a duplicate; against one at 790 (210
     * apart) it is not.
     */
    private static boolean isDuplicateRecentEvent(PlayerMind mind, HiveEvent event) {
        for (HiveEvent old : mind.eventHistory) {
            if (old.type() == event.type() && Math.abs(event.gameTime() - old.gameTime()) <= 200L) return true;
        }
        return false;
    }

    private static void scheduleImmediate(ServerPlayer player, PlayerMind mind) {
        scheduleImmediate(player, mind, AIConversationOrigin.EVENT_DRIVEN);
    }

    /**
     * Does nothing for an invalidated mind, during an in-flight request, or within 100 ticks (5
     * seconds) of the last API call. The origin is stored before the cooldown check, so a call
     * that the cooldown then drops still overwrites it.
     */
    private static void scheduleImmediate(ServerPlayer player, PlayerMind mind, AIConversationOrigin origin) {
        if (player == null || mind == null || mind.invalidated || mind.aiRequestInFlight) return;
        mind.nextConversationOrigin = origin == null ? AIConversationOrigin.EVENT_DRIVEN : origin;
        UUID activeMind = MindIdentityManager.resolveActiveMind(player);
        MindDialogueRules.Capability capability =
                MindDialogueRules.capabilityFor(activeMind, mind.mindId);
        long now = player.serverLevel().getGameTime();
        if (now - mind.lastApiTick < 100L) return;
        // A mind that cannot execute actions still gets a direct reply.
        if (!capability.executeActions()) {
            if (!HiveConfig.ENABLE_AI.get() || now < mind.aiRetryNotBeforeTick) return;
            mind.lastApiTick = now;
            think(player, mind, capability);
            return;
        }
        mind.nextThinkTick = now + 1L;
    }

    /**
     * Ignores null or blank input and text that matches an existing memory after normalization. It
     * trims the text before storing and keeps only the 12 newest entries.
     */
    private static void rememberLongTerm(PlayerMind mind, String memory) {
        if (memory == null || memory.isBlank()) return;
        String clean = memory.trim();
        String normalized = normalizeText(clean);
        for (String old : mind.longTermMemories) {
            if (normalizeText(old).equals(normalized)) return;
        }
        mind.longTermMemories.addLast(clean);
        while (mind.longTermMemories.size() > 12) mind.longTermMemories.removeFirst();
    }

    /**
     * Returns an empty string to reject a reply, or the trimmed reply with any leading speaker
     * label and the colons or spaces after it removed.
     */
    private static String sanitizeChat(String chat, PlayerMind mind) {
        if (chat == null || chat.isBlank()) return "";
        String cleaned = chat.trim();
        cleaned = cleaned.replaceAll("^(?im)(\\[心智\\]|\\[心智娘\\]|心智|心智娘|雏形蜂巢思维)[:：\\s]*", "");
        String normalized = normalizeText(cleaned);
        if (normalized.equals(normalizeText(mind.lastHiveMessage))) return "";
        for (String old : mind.recentHiveMessages) {
            String normOld = normalizeText(old);
            if (normalized.equals(normOld)) return "";
            // Near-repeats are rejected too: when both normalized strings have at least 8
            // characters and share the first 8, as "thehivewatches" and "thehivewaits" share
            // "thehivew", the new reply is dropped.
            if (normalized.length() >= 8 && normOld.length() >= 8 && normalized.substring(0, 8).equals(normOld.substring(0, 8))) return "";
        }
        // Rejects replies made only of punctuation or whitespace, and the placeholder words none,
        // null and their Chinese equivalent.
        if (cleaned.matches("^[.。…、，,!?！？~～\\s]+$")) return "";
        if (normalized.equals("none") || normalized.equals("null") || normalized.equals("无")) return "";
        // A model-authored claim is not evidence that an advancement occurred.
        boolean claimsAdvancement = normalized.contains("获得成就") || normalized.contains("完成成就") || normalized.contains("achievement") || normalized.contains("advancement");
        if (claimsAdvancement && !hasRecentAdvancement(mind)) return "";
        return cleaned;
    }

    /**
     * An advancement counts as recent for 0 to 1200 ticks, one minute. With an observed time of
     * 5000, an advancement at 4000 gives age 1000 and is recent, while one at 3700 gives 1300 and
     * is not. A negative age also counts as not recent.
     */
    private static boolean hasRecentAdvancement(PlayerMind mind) {
        if (mind.lastRealAdvancement == null) return false;
        long age = mind.lastObservedGameTime - mind.lastRealAdvancement.gameTime();
        return age >= 0L && age <= 20L * 60L;
    }

    /**
     * Null becomes the empty string. Lowercasing with Locale.ROOT and removing whitespace plus
     * ASCII and full-width punctuation makes "Hello, World!" and "hello world" both become
     * "helloworld".
     */
    private static String normalizeText(String text) {
        if (text == null) return "";
        return text.toLowerCase(Locale.ROOT).replaceAll("[\\s，。！？、,.!?~～…]+", "");
    }

    /**
     * Matches case-insensitively against a fixed whitelist; null and any other action are refused.
     */
    private static boolean isAllowedAction(String action) {
        if (action == null) return false;
        return switch (action.toUpperCase(Locale.ROOT)) {
            case "OBSERVE", "SCOUT", "STALK", "REINFORCE", "ASSAULT", "RETREAT",
                    "INFECT", "TAUNT", "FORTIFY" -> true;
            default -> false;
        };
    }

    /**
     * A missing field, a JSON null or a value of the wrong shape all return the fallback, because
     * the getAs call throws and the exception is caught.
     */
    private static String getString(JsonObject json, String name, String fallback) {
        try {
            return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static boolean getBoolean(JsonObject json, String name, boolean fallback) {
        try {
            return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsBoolean() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Clamps present values to 0..64, so -5 becomes 0 and 100 becomes 64. The fallback is returned
     * as given, unclamped.
     */
    private static int getInt(JsonObject json, String name, int fallback) {
        try {
            return json.has(name) && !json.get(name).isJsonNull() ? Math.max(0, Math.min(64, json.get(name).getAsInt())) : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Compares squared distances, returns null when the level has no players, and keeps the first
     * player found on a tie.
     */
    private static ServerPlayer findNearestPlayer(ServerLevel level, Entity entity) {
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            double dist = player.distanceToSqr(entity);
            if (dist < best) {
                best = dist;
                nearest = player;
            }
        }
        return nearest;
    }

    /**
     * Returns null when the player has no active mind, so callers must handle a missing mind.
     */
    private static PlayerMind getMind(ServerPlayer player) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) return null;
        return getMind(player, mindId);
    }

    /**
     * On first access it seeds affection from stored world data, defaulting to the configured
     * initial value, and loads saved memory only when persistence is configured and enabled. World
     * data is fetched on every call, but it is used only when a new entry is created; later calls
     * return the cached mind unchanged.
     */
    private static PlayerMind getMind(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return null;
        HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
        MindPlayerKey key = new MindPlayerKey(mindId, player.getUUID());
        final UUID resolvedMindId = mindId;
        return MINDS.computeIfAbsent(key, ignored -> {
            PlayerMind mind = new PlayerMind(resolvedMindId);
            mind.affection.set(data.getStoredAffection(
                    resolvedMindId, player.getUUID(), HiveConfig.INITIAL_AFFECTION.get()));
            mind.affectionInitialized = true;
            if (HiveConfig.ENABLE_MEMORY_PERSISTENCE != null && HiveConfig.ENABLE_MEMORY_PERSISTENCE.get()) {
                loadMindFromNBT(mind, data.getPlayerMemory(resolvedMindId, player.getUUID()));
            }
            return mind;
        });
    }

    /**
     * A rough substring heuristic where the first match wins: "ender_dragon" hits "dragon" first
     * and scores 3, while an enderman scores 2.
     */
    private static int estimateNormalMobDanger(String id) {
        String lower = id.toLowerCase(Locale.ROOT);
        if (lower.contains("warden") || lower.contains("wither") || lower.contains("dragon")) return 3;
        if (lower.contains("ravager") || lower.contains("blaze") || lower.contains("ender")) return 2;
        return 1;
    }

    /**
     * Checked from highest tier down, so an id containing both "calamity" and "spitter" scores 5.
     * Any id matching no keyword scores 1.
     */
    private static int estimateSporeDanger(String id) {
        String lower = id.toLowerCase(Locale.ROOT);
        if (lower.contains("sieger") || lower.contains("calamity")) return 5;
        if (lower.contains("knight") || lower.contains("vanguard") || lower.contains("braiomil") || lower.contains("braurei") || lower.contains("delusioner")) return 4;
        if (lower.contains("leaper") || lower.contains("spitter")) return 3;
        return 1;
    }

    /**
     * Requires the spore namespace and an exact path from the fixed list; any other namespace
     * returns false.
     */
    private static boolean isCalamityMob(Mob mob) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        if (key == null || !"spore".equals(key.getNamespace())) return false;
        return switch (key.getPath()) {
            case "sieger", "howitzer", "stahl", "hohlfresser", "gazenbreacher", "kraken", "grakensenker", "leviathan", "hindenburg", "verfall", "verfalldrache" -> true;
            default -> false;
        };
    }

    /**
     * A substring test for keywords, Chinese phrases plus "spore" and "hive". The English words
     * match case-insensitively because the text is lowercased first.
     */
    private static boolean isImportantSpeech(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        return lower.contains("你是谁")
                || lower.contains("你在吗")
                || lower.contains("你听得见")
                || lower.contains("心智")
                || lower.contains("蜂巢")
                || lower.contains("真菌")
                || lower.contains("孢子")
                || lower.contains("喜欢")
                || lower.contains("讨厌")
                || lower.contains("害怕")
                || lower.contains("spore")
                || lower.contains("hive");
    }
}
