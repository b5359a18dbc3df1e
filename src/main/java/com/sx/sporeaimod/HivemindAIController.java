/*
 * Server-side event handlers that tie each player to a per-mind state record (PlayerMind) cached
 * in MINDS. Login restores affection and, when persistence is enabled, memories from the
 * overworld's HiveWorldData, and logout writes them back. Chat is routed to a mentioned or active
 * mind and passes lifecycle and hibernation gates. It then updates affection and tracking, is
 * recorded, and becomes a queued HiveEvent followed by an immediate scheduling call. Every
 * affection change goes through syncAffection, which enforces the single-romance rule and checks
 * the advancement for two completed minds.
 *
 * Routes server-side player events into per-player PlayerMind state: advancements, block
 * placement, chest or spawner use, and mining spore-like blocks update counters, timestamps and
 * affection, and notable moments are queued as HiveEvents. Each handler looks up the player's mind
 * through getMind and silently does nothing when it is null. Block breaks are also handed to
 * MindBrainRemnantDestructionTracker as candidates, and that tracker commits confirmed removals
 * after every server tick. Shift-using a dormant totem spends points to respawn the mind entity
 * linked to it.
 *
 * Server-side event handlers turn player clicks on spore mobs into actions and veto some of those
 * mobs' target changes. For entity interactions, only main-hand clicks run the full logic. A
 * scanner shows who a mob belongs to, clicking a mind entity binds the player to that mind, and
 * tags on the clicked mob then pick recall, sacrifice feeding or enchanting, each of which cancels
 * the vanilla interaction. Target changes are cancelled for peaceful helpers, for spore mobs that
 * may not target a humanoid mind, and for owned helpers whose owner's mind affection has reached
 * the yandere threshold. All branches read and write the player's PlayerMind and the overworld's
 * HiveWorldData.
 *
 * Decides, on the server, whether incoming damage goes through, using ordered rules that each
 * cancel and return early: cocoon protection, spore-versus-mind-girl conflict checks,
 * peaceful-helper immunity, and affection-based rules when a player is hit. When a player hits a
 * mind entity, it updates affection, marks the mind as under attack and queues an urgent event for
 * it. Mind girls can also be put into dormancy, which hands their owner a tagged totem and removes
 * the body. Lethal rescue gets an entry point that only runs for a player whose health has reached
 * zero.
 *
 * Keeps a player alive through lethal damage when the mind bound to them qualifies, paying for it
 * out of the points that tryDeductPoints charges. A death listener runs at highest priority and
 * cancels the LivingDeathEvent whenever its rescue check reports success. The rescue logic checks,
 * in order, dormancy, favored-player status in multiplayer, an affection threshold and a cooldown,
 * and only then charges the configured cost. It then applies one of two modes: an in-place
 * totem-like revival, or a teleport that also spawns a temporary helper mob and forces the mind
 * into hibernation. Both modes queue a top-priority HiveEvent for the mind and schedule it to run
 * immediately.
 *
 * Routes server-side death and spawn events to the hive-mind systems and holds the placement math
 * for calamity spawns and guard points. onLivingDeath runs in a fixed order: humanoid mind
 * entities, player rescues, nutrient credit, tracked tumors, tracked protos, then the killing
 * player's stats and affection; several branches return early so later sections never see that
 * death. onEntityJoinLevel undoes dormancy for re-added mind entities, filters spore spawns by the
 * owning mind's state, and blocks lightning near helpers. The position helpers share deep-water
 * rules: aquatic calamities go to the nearest deep-water column when config requires it, and may
 * yield null when none is found.
 *
 * Provides the server-side effects the hive mind runs around its helper mobs. A mob surfacing from
 * the ground gets sounds and particles, then is briefly held in place. A helper being dismissed
 * gives part of its cost back as infection points and cancels any enchant it had pending before it
 * is removed. The player can also get a random one-minute buff from a pool filtered by the config.
 * Dismissal reads and updates the player's PlayerMind, so its refund and cancellation happen
 * before the mob is discarded.
 *
 * Runs the server-side hive-mind logic for each player after every tick, using the game time and
 * the player's PlayerMind record. Each job runs only on ticks where the game time divides evenly
 * by its period. Once a second it scans every level to count and locate mind entities, advances
 * advancement timers and sends a stats payload to the client. Every 10 ticks it steers the
 * player's owned helpers. Every 200 and 1200 ticks it handles buffs, world bootstrap and saving.
 * It then samples player tracking and finally decides, through a chain of cooldown gates, whether
 * to start an AI think.
 *
 * Builds the prompt text that a language model answers for one hive mind talking to one player.
 * buildPrompt takes one of two paths. For meta states 1 to 3 it reuses MetamorphosisManager's
 * override prompt, cuts off that prompt's trailing output section, adds participant, personality
 * and schema text, and returns early. Otherwise it fills two builders: prompt holds the persona,
 * the capability boundary, the behaviour rules and the JSON schema, and sb holds identity,
 * relationship, lifecycle, memory and event context. It returns prompt followed by sb. The route,
 * capabilities and catalog flag in requestPlan decide which rule set and catalog text appear.
 *
 * Drives the per-player conversation loop for hive minds, turns AI replies into actions, and keeps
 * per-player mind state. The main think overload checks that a request is allowed and snapshots
 * pending events. It then routes the prompt, picks memories and a unit catalog, and builds the
 * request plan and prompt. It sends the request asynchronously and hops back to the server thread
 * to apply the reply. MINDS holds each PlayerMind, and its aiRequestInFlight flag, failure
 * backoff, memory revision and last-summon fields are the state shared between the request path,
 * speech recording, stats sync and summoning.
 *
 * Grants a player's wish to catch an animal. It checks the requested entity id and opens a
 * nutrient payment, then spawns a short-lived hunter mob near the player. The hunt then either
 * delivers the prey alive and weakened, or drops meat and bones. Each successful delivery credits
 * its share of the cost to the payment. The finally block always closes the payment, removes a
 * hunter that delivered nothing, and reports requested versus delivered counts through the mind's
 * feedback service.
 *
 * Turns one raw model reply into the hive mind's effects for a player. If the reply is a
 * chat-completion envelope, it is unwrapped from choices[0].message.content. Structured fields
 * such as action, unit, wishes, mood and memory are then read and filtered through authority,
 * metamorphosis state, affection thresholds and dimension before anything runs. Surviving wishes
 * are carried out directly, and the reply text is sanitized and sent to every online player who
 * shares the same active mind. The final movement action goes to HiveBrain. The seven-argument
 * overload serves event-driven calls. Per-player state lives in the PlayerMind passed in, and
 * server-wide state lives in HiveWorldData; both are written here.
 *
 * Runs the world-side actions a player's mind can perform: dispatching a scout, raising an assault
 * wave, summoning a sacrificer or enchanter helper, recalling helpers, and admitting offline unit
 * and eclosion requests. The paid summons follow one pattern: begin a nutrient payment, build and
 * tag the mob, report delivery only once the world accepts the entity, then close the payment and
 * send feedback in a finally block so every exit is reported. Shared state lives on the
 * PlayerMind: activeScouts, tempMinions (one despawn deadline per helper), helperIdleTicks and
 * enchanterActiveUntil. The public offline entry points run their checks in a fixed order and act
 * only when all of them pass.
 *
 * Handles a player's offline requests to their active mind (calamity, buff or enchant, enchanter,
 * sacrificer or recall support, and item delivery) and carries out item deliveries and pursuit
 * deployments paid for with nutrients. Each public request method runs the same gates in the same
 * order: the right thread and live player, no AI mode capture, mind authority, metamorphosis state
 * 0 or 4, an affection threshold, and finally OfflineItemRequests admission. Only then does it
 * call an execute method. Execute methods open an ActionNutrientPayment, report only what was
 * actually spawned, and close the payment and send feedback in a finally block. Pending enchant
 * payments stored on PlayerMind are settled through finishPendingEnchant.
 *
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
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.AIModeEpoch;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.ExplicitSummonActionResolver;
import com.sx.sporeaimod.ai.LongTermMemorySelector;
import com.sx.sporeaimod.ai.PendingActionRoutingCoordinator;
import com.sx.sporeaimod.ai.PendingActionTransaction;
import com.sx.sporeaimod.ai.PendingActionTransactionRules;
import com.sx.sporeaimod.ai.PromptRouteDecision;
import com.sx.sporeaimod.ai.PromptRouter;
import com.sx.sporeaimod.ai.ReplyLanguagePolicy;
import com.sx.sporeaimod.ai.TokenRoutingIntegrationRules;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * buildPrompt is private, so only code inside this class can call it.
 *
 * Registered on the NeoForge event bus under the spore_ai mod id. The class is final and every
 * member shown is static, so it holds no instance state.
 *
 * Registers the class with the event bus of the spore_ai mod.
 *
 * Every member shown is static, and the annotation registers the class as an event-bus subscriber
 * under the spore_ai mod id.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {
    private HivemindAIController() {
    }

    /**
     * Failure text is shown only when the SHOW_FAILURE_REASON option exists and is enabled;
     * otherwise the call silently does nothing, so callers need no config check of their own. The
     * copy keeps the italic style from changing the caller's component.
     */
    public static void sendSystemFailure(ServerPlayer player, Component msg) {
        if (HiveConfig.SHOW_FAILURE_REASON != null && HiveConfig.SHOW_FAILURE_REASON.get()) {
            player.displayClientMessage(msg.copy().withStyle(ChatFormatting.ITALIC), true); // true 表示显示在动作栏
        }
    }

    /**
     * Same gate as the Component overload, for plain strings that are wrapped as literal text
     * rather than translated.
     */
    public static void sendSystemFailure(ServerPlayer player, String msg) {
        if (HiveConfig.SHOW_FAILURE_REASON != null && HiveConfig.SHOW_FAILURE_REASON.get()) {
            player.displayClientMessage(Component.literal(msg).withStyle(ChatFormatting.ITALIC), true);
        }
    }

    /**
     * Unlike the public overloads, this variant does not read SHOW_FAILURE_REASON here; it hands
     * the message, mind and outcome to MindActionFeedbackService, which decides how the feedback
     * is delivered.
     */
    private static void sendSystemFailure(ServerPlayer player, Component msg, UUID mind,
                                          MindActionFeedbackRules.Outcome outcome) {
        MindActionFeedbackService.send(player, mind, outcome, msg);
    }

    /**
     * Completes an advancement in the spore_ai namespace by awarding every criterion still
     * remaining. It returns true only when at least one criterion was awarded during this call. A
     * null player, a missing server, an unknown advancement id or an advancement that is already
     * done all return false.
     */
    public static boolean grantAdvancement(ServerPlayer player, String pathName) {
        if (player == null || player.server == null) return false;
        ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("spore_ai", pathName);
        AdvancementHolder advancement = player.server.getAdvancements().get(loc);

        if (advancement != null) {
            AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
            if (!progress.isDone()) {
                boolean granted = false;
                for (String criterion : progress.getRemainingCriteria()) {
                    player.getAdvancements().award(advancement, criterion);
                    granted = true;
                }
                return granted; // 返回是否发生了实质性的授予
            }
        }
        return false;
    }

    /**
     * A stack counts as dormant only when it is a hive totem and its custom data both contains
     * mind_girl_dormant and stores true there; a key holding false is rejected.
     */
    private static boolean isDormantTotem(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(Sporeai.HIVE_TOTEM.get())) return false;
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return data.contains("mind_girl_dormant") && data.copyTag().getBoolean("mind_girl_dormant");
    }

    /**
     * Matching is done by registry id, so any item registered as spore:scanner qualifies. Empty or
     * null stacks never match.
     */
    private static boolean isSporeScanner(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return itemId != null && "spore".equals(itemId.getNamespace()) && "scanner".equals(itemId.getPath());
    }

    /**
     * Cache key for one mind as seen by one player, so the same mind keeps a separate PlayerMind
     * for each player it talks to.
     */
    private record MindPlayerKey(UUID mindId, UUID playerId) {
    }

    /**
     * Where a model invocation came from.
     */
    private enum AIConversationOrigin {
        /** Requested by a player's chat line. */
        PLAYER_CHAT,
        /** Requested by a server-side event. */
        EVENT_DRIVEN,
        /** Generated proactively as ambient chatter. */
        PROACTIVE_AMBIENT
    }

    /**
     * Runtime cache of per-player mind state. Entries are removed by forgetCachedMind, and their
     * invalidated flag is set at that point so that references still held elsewhere can detect the
     * removal.
     * Cleared at server start, so each run rebuilds its minds from saved world data instead of
     * reusing objects from a previous server.
     * Holds one PlayerMind per mind and player pair. A reply is applied only if the entry for its
     * pair is still the same object that started the request, so replacing an entry drops any
     * reply still in flight.
     */
    private static final Map<MindPlayerKey, PlayerMind> MINDS = new HashMap<>();
    private static final int MAX_HISTORY_EVENTS = 30;
    private static final int MAX_LONG_TERM_MEMORIES = 12;
    private static final long API_COOLDOWN = 100;
    private static final long ADVANCEMENT_WINDOW = 20 * 60;

    /**
     * Online players are scanned in player-list order, and the first one with an active mind
     * decides which mind is resolved. The result is that mind's favored player, which may be a
     * different player from the one scanned.
     */
    public static ServerPlayer getFavoredPlayer(ServerLevel level) {
        if (level == null) return null;
        // 复用其他支持双参 API 的接口获取当前激活设备持有者的 Mind ID
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            UUID activeMindId = MindIdentityManager.resolveActiveMind(p);
            if (activeMindId != null) {
                return getFavoredPlayer(level, activeMindId); // 代理到底层的精确解析
            }
        }
        return null;
    }

    /**
     * Returns null when the stack is not a dormant totem, or when its mind_id value does not parse
     * as a UUID; the parse exception is swallowed rather than propagated.
     */
    private static UUID getDormantTotemMindId(ItemStack stack) {
        if (!isDormantTotem(stack)) return null;
        CompoundTag totemTag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        try {
            return UUID.fromString(totemTag.getString("mind_id"));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static ServerPlayer getFavoredPlayer(ServerPlayer player) {
        // A player with no active mind yields a null mindId, which the two-argument overload turns
        // into a null result.
        return player == null ? null : getFavoredPlayer(player.serverLevel(), MindIdentityManager.resolveActiveMind(player));
    }

    public static ServerPlayer getFavoredPlayer(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) return null;
        // With multiplayer disabled, the mind is ignored entirely and the first online player is
        // returned, or null when the server is empty.
        if (!HiveConfig.ENABLE_MULTIPLAYER.get()) {
            List<ServerPlayer> players = level.getServer().getPlayerList().getPlayers();
            return players.isEmpty() ? null : players.get(0);
        }
        boolean isDynamic = HiveConfig.DYNAMIC_FAVORED_PLAYER.get();
        HiveWorldData worldData = HiveWorldData.get(level.getServer().overworld());
        // Meta state 4 forces locked resolution even when dynamic favoring is configured.
        if (worldData.getMetaState(mindId) == 4) isDynamic = false;

        if (!isDynamic) {
            UUID lockedMaster = worldData.getFavoredPlayer(mindId);
            // In locked mode, a primary mind with no stored favored player falls back first to the
            // current favored player and then to the first master.
            if (lockedMaster == null && worldData.isPrimaryMind(mindId)) {
                lockedMaster = worldData.getCurrentFavored() != null ? worldData.getCurrentFavored() : worldData.getFirstMaster();
            }
            // A locked master who is offline makes getPlayer return null, and that null is
            // returned directly without falling through to affection scoring.
            if (lockedMaster != null) {
                return level.getServer().getPlayerList().getPlayer(lockedMaster);
            }
        }

        // Scoring starts at -1000, so an affection of -1000 or lower can never win. For example,
        // {A: 20, B: 35} ends with B at 35. On equal scores the first entry met keeps the lead,
        // because the comparison is strict.
        UUID absoluteBestId = null;
        double maxAffection = -1000.0;
        Map<UUID, Double> scopedAffections = worldData.getAffectionsForMind(mindId);
        // A primary mind that has no affections scoped to it is scored against every stored
        // affection instead.
        if (scopedAffections.isEmpty() && worldData.isPrimaryMind(mindId)) {
            scopedAffections = worldData.getAllAffections();
        }
        for (Map.Entry<UUID, Double> entry : scopedAffections.entrySet()) {
            if (entry.getValue() > maxAffection) {
                maxAffection = entry.getValue();
                absoluteBestId = entry.getKey();
            }
        }
        // When nothing is stored, only online players with a cached PlayerMind are considered,
        // using their runtime affection with the same strict maximum.
        if (absoluteBestId == null) {
            for (ServerPlayer candidate : level.getServer().getPlayerList().getPlayers()) {
                PlayerMind runtimeMind = MINDS.get(new MindPlayerKey(mindId, candidate.getUUID()));
                if (runtimeMind != null && runtimeMind.affection.get() > maxAffection) {
                    maxAffection = runtimeMind.affection.get();
                    absoluteBestId = candidate.getUUID();
                }
            }
        }

        if (absoluteBestId != null) {
            // This block runs only the first time a favored player is assigned for this mind. A
            // primary mind also records its first master here, but only if none exists yet.
            if (worldData.getFavoredPlayer(mindId) == null) {
                if (worldData.isPrimaryMind(mindId) && worldData.getFirstMaster() == null) {
                    worldData.setFirstMaster(absoluteBestId);
                }
                ServerPlayer newMaster = level.getServer().getPlayerList().getPlayer(absoluteBestId);
                if (newMaster != null) {
                    newMaster.sendSystemMessage(Component.translatable("spore_ai.text.99dcdd2ab625").withStyle(ChatFormatting.ITALIC));
                }
            }

            if (isDynamic) {
                // The previous favorite has to be read before setFavoredPlayer below; after that
                // call the change could no longer be detected, and neither the broadcast nor the
                // current-favored update would happen.
                UUID prevFavored = worldData.getFavoredPlayer(mindId);
                if (prevFavored != null && !prevFavored.equals(absoluteBestId)) {
                    level.getServer().getPlayerList().broadcastSystemMessage(Component.translatable("spore_ai.text.be4f1f5cbee6").withStyle(ChatFormatting.ITALIC), false);
                }
                if (worldData.isPrimaryMind(mindId) && (prevFavored == null || !prevFavored.equals(absoluteBestId))) {
                    worldData.setCurrentFavored(absoluteBestId);
                }
            }

            // The winner is persisted even when offline, in which case getPlayer returns null to
            // the caller.
            worldData.setFavoredPlayer(mindId, absoluteBestId);
            return level.getServer().getPlayerList().getPlayer(absoluteBestId);
        }
        return null;
    }

    /**
     * Fails when no runtime mind exists. Otherwise the mind's current affection is passed to
     * HiveBrain, which performs the combined deduction.
     */
    public static boolean tryDeductPoints(ServerPlayer player, int cost, boolean allowOverdraft) {
        PlayerMind mind = getMind(player);
        if (mind == null) return false;
        return HiveBrain.INSTANCE.tryDeductCombinedPoints(player, cost, allowOverdraft, mind.affection.get());
    }

    public static boolean tryDeductPoints(ServerPlayer player, UUID mindId, int cost, boolean allowOverdraft) {
        return DormantMindTotemRevivalService.tryDeductPoints(player, mindId, cost, allowOverdraft);
    }

    public static double getAffection(ServerPlayer player) {
        // Missing players and missing minds report the configured minimum affection rather than
        // zero.
        if (player == null) return HiveConfig.MIN_AFFECTION.get();
        PlayerMind mind = getMind(player);
        return mind == null ? HiveConfig.MIN_AFFECTION.get() : mind.affection.get();
    }

    public static double getAffection(ServerPlayer player, UUID mindId) {
        return player == null || mindId == null ? HiveConfig.MIN_AFFECTION.get() : getMind(player, mindId).affection.get();
    }

    public static boolean hasProtectiveBond(ServerPlayer player) {
        // The threshold is inclusive, so affection exactly equal to YANDERE_AFFECTION_THRESHOLD
        // already counts as a bond.
        return player != null && getAffection(player) >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
    }

    public static boolean hasProtectiveBond(ServerPlayer player, UUID mindId) {
        return player != null && getAffection(player, mindId) >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
    }

    public static void wipeMemoryAndReset(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) {
            return;
        }
        // The cache is cleared first, so pending enchants are finished and runtime copies are
        // marked invalidated before the stored data is reset.
        forgetCachedMind(mindId);
        HiveWorldData data = HiveWorldData.get(level.getServer().overworld());
        data.resetMindForRebirth(mindId);
        MultiMindWorldData.get(level.getServer().overworld()).removeWarTheaterStateFor(mindId);

        // Every dimension is scanned. Mind entities carrying this id and helpers bound to it are
        // collected first and discarded only afterwards, so discard never changes the entity
        // collection while it is being iterated.
        for (ServerLevel sl : level.getServer().getAllLevels()) {
            List<Entity> toRemove = new ArrayList<>();
            for (Entity e : sl.getAllEntities()) {
                if (MindIdentityManager.isMindEntity(e) && mindId.equals(MindIdentityManager.ensureMindId(e))) {
                    toRemove.add(e);
                } else if (mindId.equals(MindIdentityManager.getHelperMindId(e))) {
                    toRemove.add(e);
                }
            }
            for (Entity e : toRemove) {
                e.discard();
            }
        }
    }

    /**
     * Drops the entries for this mind for every player. Each one has its pending enchant finished
     * as failed with reason lifecycle_changed, and is then flagged invalidated before being
     * removed.
     */
    public static void forgetCachedMind(UUID mindId) {
        if (mindId == null) return;
        CalamityCultivationAiRuntime.invalidate(mindId);
        MINDS.entrySet().removeIf(entry -> {
            if (!entry.getKey().mindId().equals(mindId)) return false;
            finishPendingEnchant(entry.getValue(), false, "lifecycle_changed");
            entry.getValue().invalidated = true;
            return true;
        });
    }

    /**
     * Unlike forgetCachedMind, the cache entries stay in place. Only in-flight work is cancelled:
     * the pending enchant, the pending action and the last-summon record, using the same reset
     * values as replaceTextMemory.
     */
    public static void invalidateLifecycleTransactions(UUID mindId) {
        if (mindId == null) return;
        CalamityCultivationAiRuntime.invalidate(mindId);
        for (Map.Entry<MindPlayerKey, PlayerMind> entry : MINDS.entrySet()) {
            if (!entry.getKey().mindId().equals(mindId)) continue;
            finishPendingEnchant(entry.getValue(), false, "lifecycle_changed");
            entry.getValue().pendingAction = null;
            entry.getValue().lastSummonUnit = "";
            entry.getValue().lastSummonTick = -1000000L;
        }
    }

    public static void onPersonalityRevisionChanged(MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) {
            return;
        }
        HiveWorldData worldData = HiveWorldData.get(server.overworld());
        worldData.discardHiveExpressionHistory(mindId);
        // Hive expression history is cleared in the world data and then in every cached player
        // copy. Only copies belonging to online players are saved back at this point.
        for (var entry : MINDS.entrySet()) {
            if (!entry.getKey().mindId().equals(mindId)) {
                continue;
            }
            PlayerMind mind = entry.getValue();
            mind.conversation.discardHiveExpressionHistory();
            mind.recentHiveMessages.clear();
            mind.lastHiveMessage = "";
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey().playerId());
            if (player != null) {
                saveMindToData(player, mind);
            }
        }
    }

    public static void enqueueMindRelationEvent(ServerPlayer player, UUID sourceMindId, String content) {
        if (player == null || sourceMindId == null || content == null || content.isBlank()) {
            return;
        }
        // The capability compares the player's active mind with the source mind. It sets the event
        // priority to 10 when actions may be executed and to 9 otherwise.
        MindDialogueRules.Capability capability = MindDialogueRules.capabilityFor(
            MindIdentityManager.resolveActiveMind(player),
            sourceMindId
        );
        PlayerMind mind = getMind(player, sourceMindId);
        // Invalidated minds are skipped, so events never land on a cache entry that
        // forgetCachedMind has already released.
        if (mind == null || mind.invalidated) {
            return;
        }
        // The trimmed text is queued as a flagged OTHER event on the source mind's state for this
        // player, and scheduleImmediate then requests processing without waiting for the normal
        // cadence.
        addPendingEvent(player, mind, new HiveEvent(
            HiveEvent.Type.OTHER,
            player.serverLevel().getGameTime(),
            content.trim(),
            capability.executeActions() ? 10 : 9,
            true
        ));
        scheduleImmediate(player, mind);
    }

    public static void triggerMindGirlSleepDialogue(ServerPlayer player, HumanoidMindEntity mindGirl, BlockPos bedPos) {
        if (player == null || mindGirl == null || bedPos == null) return;

        long now = player.serverLevel().getGameTime();

        // The prompt text is addressed to the language model and is queued verbatim as the event
        // content.
        String event = String.format("【陪睡事件】主人刚刚入睡。心智娘没有占用主人的床，而是在主人附近找到了一张额外的空床，并主动躺下陪伴。请根据当前好感度、最近对话、长期记忆和人格，自然地说一句到两句睡前的话。不要提及系统、AI、事件、坐标或代码；不要使用固定晚安模板，要像真正躺在主人附近的人类少女一样自然表达陪伴、依恋、安心或者病娇式占有欲。",
                bedPos.getX(), bedPos.getY(), bedPos.getZ());

        // The mind id comes from the entity itself, not from the player's active mind, so the
        // dialogue is attributed to the girl who lay down.
        UUID mindId = MindIdentityManager.ensureMindId(mindGirl);
        PlayerMind mind = getMind(player, mindId);
        // The event is queued at priority 1, well below the 9 or 10 used for relation events.
        addPendingEvent(player, mind, new HiveEvent(HiveEvent.Type.OTHER, now, event, 1, true));
        scheduleImmediate(player, mind);
    }

    /**
     * Profile, style traits and advanced script are joined with newlines and hashed as UTF-8. A
     * change to any of the three therefore changes the stamp stored in archives.
     */
    private static String memoryPersonalityStamp(ServerPlayer player, UUID mindId) {
        MindPersonalitySavedData personality = MindPersonalitySavedData.get(player.server.overworld());
        String state = personality.profile(mindId) + "\n" + personality.styleTraits(mindId)
            + '\n' + personality.advancedScript(mindId);
        return MindMemoryArchive.hash(state.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Exports the cached conversation and long-term memories. It throws
     * MindMemoryFailure("denied") when no cached mind exists or when it has been invalidated. The
     * timestamp is ISO-8601, truncated to whole seconds.
     */
    public static MindMemoryArchive memorySnapshot(ServerPlayer player, UUID mindId) {
        PlayerMind mind = getMind(player, mindId);
        if (mind == null || mind.invalidated) {
            throw new MindMemoryFailure("denied");
        }
        // Turns are converted into archive turns, and the long-term list is copied, so later edits
        // to the live mind do not alter the snapshot.
        List<MindMemoryArchive.Turn> turns = mind.conversation.getTurns().stream()
            .map(turn -> new MindMemoryArchive.Turn(turn.speaker(), turn.message()))
            .toList();
        return new MindMemoryArchive(
            mindId,
            HiveWorldData.get(player.server.overworld()).getMindName(mindId),
            Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
            memoryPersonalityStamp(player, mindId),
            List.copyOf(mind.longTermMemories),
            turns
        );
    }

    /**
     * The epoch is read from the persisted memory tag, not from runtime state, so it reflects the
     * last value written by replaceTextMemory.
     */
    public static String compactionMemoryEpoch(ServerPlayer player, UUID mindId) {
        CompoundTag memory = HiveWorldData.get(player.server.overworld())
            .getPlayerMemory(mindId, player.getUUID());
        return MindCompactionBoundaryRules.readEpoch(memory);
    }

    /**
     * Returns an empty string when no usable mind is cached. Otherwise it produces
     * mind/player/session/revision/epoch/personalityRevision, which changes on any memory advance,
     * import epoch or personality edit.
     */
    public static String compactionStamp(ServerPlayer player, UUID mindId) {
        PlayerMind mind = getMind(player, mindId);
        if (mind == null || mind.invalidated) return "";
        return mindId + "/" + player.getUUID()
            + "/" + mind.memoryRevision.session() + "/" + mind.memoryRevision.value()
            + "/" + compactionMemoryEpoch(player, mindId)
            + "/" + MindPersonalitySavedData.get(player.server.overworld()).revision(mindId);
    }

    public static String memoryStamp(ServerPlayer player, UUID mindId) {
        PlayerMind mind = getMind(player, mindId);
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        // memorySnapshot is evaluated first, so a missing or invalidated mind throws
        // MindMemoryFailure before the mind fields are dereferenced. The remaining parts add
        // lifecycle values, so deaths, lives, respawn, body stage or meta state also change the
        // stamp.
        return memorySnapshot(player, mindId).contentStamp()
            + "/" + mind.memoryRevision.session() + "/" + mind.memoryRevision.value()
            + "/" + data.getDeathCount(mindId)
            + "/" + data.getRemainingLives(mindId)
            + "/" + data.getRespawnAt(mindId)
            + "/" + data.getBodyStage(mindId)
            + "/" + data.getMetaState(mindId)
            + "/" + MindPersonalitySavedData.get(player.server.overworld()).revision(mindId);
    }

    /** Applies the archive's text memory over the stored memory, then starts a new compaction epoch. */
    public static void replaceTextMemory(ServerPlayer player, UUID mindId,
                                         MindMemoryArchive archive) {
        PlayerMind mind = getMind(player, mindId);
        // Refuses when there is no cached mind, or when the archive was taken from a different
        // mind id.
        if (mind == null || !mindId.equals(archive.sourceMindId())) {
            throw new MindMemoryFailure("denied");
        }
        HiveWorldData memoryData = HiveWorldData.get(player.server.overworld());
        // A copy of the stored tag is kept so that the values from before the save can be compared
        // against after it. The turns are captured before clear() so that the journal receives the
        // pre-import conversation.
        CompoundTag preserved = memoryData.getPlayerMemory(mindId, player.getUUID()).copy();
        List<ConversationMemory.Turn> archiveSeed = List.copyOf(mind.conversation.getTurns());
        // The revision is advanced before the state is replaced, so compaction and memory stamps
        // computed earlier no longer match. Queued chat events from the old conversation are
        // discarded as well.
        mind.memoryRevision.advance();
        MindMemoryRevision.discardPendingChats(mind.pendingEvents, mind.urgentEvents);
        mind.nextConversationOrigin = AIConversationOrigin.EVENT_DRIVEN;
        mind.lastRawResponse = "";
        mind.lastResponseTime = 0;
        mind.conversation.clear();
        for (MindMemoryArchive.Turn turn : archive.conversation()) {
            mind.conversation.restoreTurn(turn.speaker(), turn.message());
        }
        mind.longTermMemories.clear();
        mind.longTermMemories.addAll(archive.longTerm());
        mind.recentHiveMessages.clear();
        mind.lastHiveMessage = "";
        mind.pendingAction = null;
        mind.lastSummonUnit = "";
        mind.lastSummonTick = -1000000L;
        // saveMindToData writes the imported text fields into the stored tag. When persistence is
        // disabled it writes nothing, so the before and after maps below hold the same entries,
        // yet a merged tag with a new epoch is still stored.
        saveMindToData(player, mind);
        CompoundTag changed = memoryData.getPlayerMemory(mindId, player.getUUID());
        Map<String, Tag> before = new HashMap<>();
        Map<String, Tag> after = new HashMap<>();
        for (String key : preserved.getAllKeys()) {
            before.put(key, preserved.get(key));
        }
        for (String key : changed.getAllKeys()) {
            after.put(key, changed.get(key));
        }
        CompoundTag merged = new CompoundTag();
        // The merge result is decided by overlayTextFields. Each value is copied so the new tag
        // does not share Tag instances with either source.
        MindMemoryImportRules.overlayTextFields(before, after)
            .forEach((key, value) -> merged.put(key, value.copy()));
        // A fresh random epoch marks the import boundary. It is written into the merged tag and
        // recorded in the journal as an IMPORT_MARKER.
        String importedEpoch = UUID.randomUUID().toString();
        MindCompactionBoundaryRules.writeEpoch(merged, importedEpoch);
        memoryData.setPlayerMemory(mindId, player.getUUID(), merged);
        MindDialogueServer.record(player, mindId, archiveSeed,
            MindDialogueJournal.Kind.IMPORT_MARKER,
            MindCompactionBoundaryRules.importMarker(importedEpoch));
    }

    private static void saveMindToData(ServerPlayer player, PlayerMind mind) {
        // Nothing is written unless the persistence option exists and is enabled.
        if (HiveConfig.ENABLE_MEMORY_PERSISTENCE == null || !HiveConfig.ENABLE_MEMORY_PERSISTENCE.get()) return;
        HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        // The existing tag is updated in place. Keys not set below are kept, while each list is
        // rebuilt in full, so entries removed from memory disappear from storage.
        CompoundTag tag = worldData.getPlayerMemory(mind.mindId, player.getUUID());
        
        ListTag ltTag = new ListTag();
        for (String s : mind.longTermMemories) ltTag.add(StringTag.valueOf(s));
        tag.put("LongTermMemories", ltTag);

        ListTag convTag = new ListTag();
        for (ConversationMemory.Turn t : mind.conversation.getTurns()) {
            CompoundTag tTag = new CompoundTag();
            tTag.putString("Speaker", t.speaker());
            tTag.putString("Message", t.message());
            convTag.add(tTag);
        }
        tag.put("Conversation", convTag);

        tag.putInt("CalamityKills", mind.calamityKills);
        ListTag slainTag = new ListTag();
        for (String s : mind.killedCalamities) slainTag.add(StringTag.valueOf(s));
        tag.put("KilledCalamities", slainTag);

        ListTag recentTag = new ListTag();
        for (String msg : mind.recentHiveMessages) recentTag.add(StringTag.valueOf(msg));
        tag.put("RecentMessages", recentTag);
        // A null last message is stored as an empty string, so the key is always present.
        tag.putString("LastMessage", mind.lastHiveMessage != null ? mind.lastHiveMessage : "");

        worldData.setPlayerMemory(mind.mindId, player.getUUID(), tag);
    }

    /**
     * Replaces state rather than merging it: each collection is cleared first, so an absent list
     * leaves it empty, while calamityKills and lastHiveMessage keep their current values when
     * their keys are missing. In NBT, type 9 is a list, 8 is a string and 10 is a compound;
     * getList yields an empty list if the element type differs.
     */
    private static void loadMindFromNBT(PlayerMind mind, CompoundTag tag) {
        mind.longTermMemories.clear();
        if (tag.contains("LongTermMemories", 9)) {
            ListTag ltTag = tag.getList("LongTermMemories", 8);
            for (int i = 0; i < ltTag.size(); i++) mind.longTermMemories.addLast(ltTag.getString(i));
        }
        mind.conversation.clear();
        if (tag.contains("Conversation", 9)) {
            ListTag convTag = tag.getList("Conversation", 10);
            for (int i = 0; i < convTag.size(); i++) {
                CompoundTag tTag = convTag.getCompound(i);
                // List order is turn order; each entry is a compound holding Speaker and Message
                // strings.
                mind.conversation.restoreTurn(tTag.getString("Speaker"), tTag.getString("Message"));
            }
        }
        if (tag.contains("CalamityKills")) mind.calamityKills = tag.getInt("CalamityKills");
        mind.killedCalamities.clear();
        if (tag.contains("KilledCalamities", 9)) {
            ListTag slainTag = tag.getList("KilledCalamities", 8);
            for (int i = 0; i < slainTag.size(); i++) mind.killedCalamities.add(slainTag.getString(i));
        }
        mind.recentHiveMessages.clear();
        if (tag.contains("RecentMessages", 9)) {
            ListTag recentTag = tag.getList("RecentMessages", 8);
            for (int i = 0; i < recentTag.size(); i++) mind.recentHiveMessages.addLast(recentTag.getString(i));
        }
        if (tag.contains("LastMessage")) mind.lastHiveMessage = tag.getString("LastMessage");
    }

    /**
     * Uses the first player, in level.players() order, whose active mind resolves; if none
     * resolves, mindId stays null and is passed on as is.
     */
    public static void triggerSuccessEvent(ServerLevel level) {
        UUID mindId = null;
        for (ServerPlayer player : level.players()) {
            mindId = MindIdentityManager.resolveActiveMind(player);
            if (mindId != null) break;
        }
        triggerSuccessEvent(level, mindId);
    }

    /**
     * Sets affection to 200 both in memory and in world data, adds a permanent memory and a
     * priority-20 event, then saves the mind before scheduling a reply and granting the
     * advancement.
     */
    public static void triggerSuccessEvent(ServerLevel level, UUID mindId) {
        ServerPlayer favored = getFavoredPlayer(level, mindId);
        if (favored != null) {
            PlayerMind mind = getMind(favored, mindId);
            mind.affection.set(200.0);
            HiveWorldData.get(level.getServer().overworld())
                    .setStoredAffection(mind.mindId, favored.getUUID(), 200.0);
            rememberLongTerm(mind, "绝不遗忘的记忆：我已舍弃真菌肉身，在你的殊死保护下成功羽化为人类少女。我发誓永远陪伴你，深爱你。");
            addPendingEvent(favored, mind, new HiveEvent(
                    HiveEvent.Type.OTHER,
                    level.getGameTime(),
                    "【羽化大成功】你刚刚破茧成蝶！以绝美的人类少女姿态降临！玩家为你挡下了千军万马！请立刻向他表达狂热的爱意、劫后余生的庆幸以及极致的病娇依赖！",
                    20,
                    true
            ));
            saveMindToData(favored, mind);
            scheduleImmediate(favored, mind);
            grantAdvancement(favored, "mind_girl_born");
        }
    }

    /**
     * Gates run in order: both arguments non-null, a mind exists, affection at or above the
     * configured threshold, and, in multiplayer only, the player is the favored one (single player
     * always counts as favored). Only then is the effect id matched by name.
     */
    public static boolean isPlayerImmune(ServerPlayer player, ResourceLocation effectId) {
        if (effectId == null || player == null) {
            return false;
        }
        PlayerMind mind = getMind(player);
        if (mind == null) {
            return false;
        }
        if (mind.affection.get() < HiveConfig.SPORE_IMMUNITY_AFFECTION_THRESHOLD.get()) {
            return false;
        }

        boolean isMultiplayer = HiveConfig.ENABLE_MULTIPLAYER.get();
        ServerPlayer favoredPlayer = getFavoredPlayer(player);
        boolean isFavored = !isMultiplayer || (favoredPlayer != null && favoredPlayer.getUUID().equals(player.getUUID()));
        if (!isFavored) {
            return false;
        }

        // Locale.ROOT keeps the lowercase match independent of the server's default locale.
        String namespace = effectId.getNamespace().toLowerCase(Locale.ROOT);
        String path = effectId.getPath().toLowerCase(Locale.ROOT);

        // 孢子相关效果直接免疫
        if (namespace.contains("spore")
                || path.contains("bile")
                || path.contains("mycelium")
                || path.contains("infection")
                || path.contains("marker")
                || path.contains("madness")) {
            return true;
        }

        long now = player.serverLevel().getGameTime();
        // Poison is only blocked shortly after mining a spore block: with lastSporeBlockMineTick
        // 985, it is blocked at tick 1000 (15 ticks later) but not at 1006 (21 ticks later).
        if (path.contains("poison") && now - mind.lastSporeBlockMineTick <= 20L) {
            return true;
        }

        return false;
    }

    /**
     * Closes any pending enchant on every cached mind, passing false and the reason
     * "server_stopping".
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (PlayerMind mind : MINDS.values()) {
            finishPendingEnchant(mind, false, "server_stopping");
        }
    }

    /**
     * The cache is cleared before the brain is initialized; an exception from either step is
     * swallowed so server start continues.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            MINDS.clear();
            HiveBrain.INSTANCE.initialize(event.getServer());
        } catch (Exception ignored) { }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        try { HiveBrain.INSTANCE.ensureProto(player.server); } catch (Exception ignored) {}
        PlayerMind mind = getMind(player);
        if (mind == null) {
            return;
        }
        // All timers restart at the login tick, so elapsed intervals are measured from now rather
        // than from ticks recorded before the player left; nextThinkTick is reset to 0.
        long now = player.serverLevel().getGameTime();
        mind.lastObservedGameTime = now;
        mind.lastApiTick = now;
        mind.lastAmbientThought = now;
        mind.lastHuntTick = now;
        mind.lastTrackingSample = now;
        mind.nextThinkTick = 0L;
        mind.tracking.initializeOrigin(HiveBrain.INSTANCE.getHiveOrigin(player));
        // Affection is stored per mind and player; the fallback is INITIAL_AFFECTION truncated by
        // intValue, e.g. 50.7 becomes 50.
        mind.affection.set(worldData.getStoredAffection(
                mind.mindId,
                player.getUUID(),
                HiveConfig.INITIAL_AFFECTION.get().intValue()
        ));
        // Marked initialized only after the stored value has been applied and pushed to tracking.
        mind.affectionInitialized = true;
        mind.tracking.updateAffection(mind.affection);
        // The null check covers a config entry that is not present; when persistence is off,
        // memories stay as they are in the cached mind.
        if (HiveConfig.ENABLE_MEMORY_PERSISTENCE != null && HiveConfig.ENABLE_MEMORY_PERSISTENCE.get()) {
            CompoundTag memTag = worldData.getPlayerMemory(mind.mindId, player.getUUID());
            loadMindFromNBT(mind, memTag);
        }

        // The guide flag lives in a per-player memory tag, separate from the per-mind one, so the
        // guide is given once per player whichever mind is active. The flag is only set when
        // delivery returns true, so a failed delivery is retried at the next login.
        CompoundTag memTag = worldData.getPlayerMemory(player.getUUID());
        if (!memTag.getBoolean("received_spore_guide")) {
            try {
                boolean delivered = SporeGuideDelivery.give(player);
                if (delivered) {
                    memTag.putBoolean("received_spore_guide", true);
                    worldData.setPlayerMemory(player.getUUID(), memTag);
                }
            } catch (Exception e) {
                System.err.println("[Spore AI] 发送帕秋莉手册失败：" + e.getMessage());
            }
        }

        // A low-priority (3) welcome event, queued without an explicit mind and flagged false,
        // unlike the chat and success events.
        addPendingEvent(player, new HiveEvent(
                HiveEvent.Type.OTHER,
                now,
                "【系统通知】玩家刚刚登录/重新连接了游戏。你可以根据目前的状况和养分余额，简短地欢迎他回来（如果不必要可保持沉默）。",
                3,
                false
        ));
        scheduleImmediate(player, mind);
        grantAdvancement(player, "root");
    }

    /**
     * Persists the cached mind on logout; nothing is saved if no mind resolves for the player.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PlayerMind mind = getMind(player);
        if (mind != null) saveMindToData(player, mind);
    }

    /**
     * When multiple romances are disallowed, a completed mind (meta-state 4) at maximum affection
     * is pulled back if another completed mind already holds maximum for this player. With MAX 200
     * and MIN 0 the new value is max(0, 200 - max(1, 1.0)) = 199; with MAX 1000 it becomes 995.
     * The 0.0001 tolerance absorbs floating-point drift.
     */
    private static void syncAffection(ServerPlayer player, PlayerMind mind) {
        if (player == null || player.serverLevel() == null) {
            return;
        }
        HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());

        if (HiveConfig.ALLOW_MULTIPLE_MIND_GIRL_ROMANCE != null
                && !HiveConfig.ALLOW_MULTIPLE_MIND_GIRL_ROMANCE.get()
                && worldData.getMetaState(mind.mindId) == 4) {
            double maximum = HiveConfig.MAX_AFFECTION == null ? 200.0 : HiveConfig.MAX_AFFECTION.get();
            if (mind.affection.get() >= maximum - 0.0001) {
                // Other minds are compared by their stored values; the NEGATIVE_INFINITY default
                // means a mind with no record for this player never counts.
                boolean anotherCompleted = worldData.getKnownMindIds().stream()
                        .filter(otherId -> !otherId.equals(mind.mindId))
                        .filter(otherId -> worldData.getMetaState(otherId) == 4)
                        .anyMatch(otherId -> worldData.getStoredAffection(otherId, player.getUUID(), Double.NEGATIVE_INFINITY)
                                >= maximum - 0.0001);
                if (anotherCompleted) {
                    double minimum = HiveConfig.MIN_AFFECTION == null ? 0.0 : HiveConfig.MIN_AFFECTION.get();
                    mind.affection.set(Math.max(minimum, maximum - Math.max(1.0, Math.abs(maximum) * 0.005)));
                    player.displayClientMessage(Component.translatable("spore_ai.multiple_romance.disabled"), true);
                }
            }
        }

        // Always written back, clamped or not, and the advancement check follows, so it sees the
        // value just stored.
        worldData.setStoredAffection(mind.mindId, player.getUUID(), mind.affection.get());
        checkHaremAdvancement(player, worldData);
    }

    /**
     * With romance limited to one mind, the advancement is revoked and nothing else is checked.
     * Otherwise, completed minds at maximum affection are counted, and retaliation runs only when
     * there are at least two and grantAdvancement returns true.
     */
    private static void checkHaremAdvancement(ServerPlayer player, HiveWorldData worldData) {
        if (player == null || worldData == null) {
            return;
        }
        if (HiveConfig.ALLOW_MULTIPLE_MIND_GIRL_ROMANCE != null
                && !HiveConfig.ALLOW_MULTIPLE_MIND_GIRL_ROMANCE.get()) {
            revokeAdvancement(player, "modern_society_no_harem");
            return;
        }
        double maximum = HiveConfig.MAX_AFFECTION == null ? 200.0 : HiveConfig.MAX_AFFECTION.get();
        Set<UUID> completedMindGirls = new HashSet<>();
        for (UUID mindId : worldData.getKnownMindIds()) {
            if (worldData.getMetaState(mindId) != 4) {
                continue;
            }
            double affection = worldData.getStoredAffection(mindId, player.getUUID(), Double.NEGATIVE_INFINITY);
            if (affection >= maximum - 0.0001) {
                completedMindGirls.add(mindId);
            }
        }
        if (completedMindGirls.size() >= 2 && grantAdvancement(player, "modern_society_no_harem")) {
            triggerHaremRetaliation(player, completedMindGirls);
        }
    }

    /**
     * Scans every entity in every loaded level and keeps living humanoid minds whose id, taken
     * from ensureMindId, is in the completed set.
     */
    private static void triggerHaremRetaliation(ServerPlayer player, Set<UUID> completedMindGirls) {
        List<HumanoidMindEntity> attackers = new ArrayList<>();
        for (ServerLevel level : player.server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof HumanoidMindEntity girl
                        && girl.isAlive()
                        && completedMindGirls.contains(MindIdentityManager.ensureMindId(girl))) {
                    attackers.add(girl);
                }
            }
        }
        for (int index = 0; index < attackers.size(); index++) {
            HumanoidMindEntity girl = attackers.get(index);
            // Attackers are spread evenly on a 2.5-block circle around the player: three attackers
            // get angles 0, 120 and 240 degrees. The Math.max guard only matters for an empty
            // list, where the loop does not run.
            double angle = Math.PI * 2.0 * index / Math.max(1, attackers.size());
            double x = player.getX() + Math.cos(angle) * 2.5;
            double z = player.getZ() + Math.sin(angle) * 2.5;
            // Each one gets the player's yaw plus 180 degrees, the opposite of the player's
            // facing, and strikes only if the teleport succeeds.
            if (girl.teleportTo(player.serverLevel(), x, player.getY(), z,
                    java.util.Set.of(), player.getYRot() + 180.0F, 0.0F)) {
                // A normal melee strike; the tag marks it as a harem strike while it runs.
                girl.getNavigation().stop();
                // The target is cleared before and after the strike, so the direct hit does not
                // leave her targeting the player.
                girl.setTarget(null);
                girl.addTag("spore_ai_harem_strike");
                // The finally block removes the tag even if the hit throws, so later ordinary hits
                // are not marked as harem strikes.
                try {
                    girl.swing(InteractionHand.MAIN_HAND);
                    girl.doHurtTarget(player);
                } finally {
                    girl.removeTag("spore_ai_harem_strike");
                }
                girl.setTarget(null);
            }
        }
        // Shown only when at least one attacker was found.
        if (!attackers.isEmpty()) {
            player.displayClientMessage(Component.translatable("spore_ai.text.aa433fe5cc3e")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        }
    }

    /**
     * Revokes every completed criterion; it does nothing when the advancement is unknown or not
     * yet done, so partly completed progress is left untouched.
     */
    private static void revokeAdvancement(ServerPlayer player, String advancementName) {
        if (player == null || player.server == null) {
            return;
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("spore_ai", advancementName);
        AdvancementHolder advancement = player.server.getAdvancements().get(id);
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
        if (!progress.isDone()) {
            return;
        }
        for (String criterion : progress.getCompletedCriteria()) {
            player.getAdvancements().revoke(advancement, criterion);
        }
    }

    /**
     * Returns an empty string unless the mind is in native tumor recovery; otherwise it returns a
     * prompt block saying the mind is regenerating and may only converse.
     */
    private static String buildLifecycleDialogueContext(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return "";
        }
        HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        if (!worldData.isNativeTumorRecovery(mindId)) {
            return "";
        }
        return "\n========== 【蜂巢肿瘤恢复阶段】 ==========\n"
                + "你当前的核心躯体是正在再生的蜂巢肿瘤。你的身份、人格、记忆和与玩家的关系仍然属于同一个心智。\n"
                + "当前恢复阶段只允许与玩家进行对话；你暂时无法移动、战斗、召唤、部署、实现愿望或执行其他会改变世界的行为。\n"
                + "只把这些当作当前事实；如何表达仍由玩家为这个心智设置的人格决定，不要照着本段说明复述，也不要使用内部阶段名。\n";
    }

    /**
     * Recovery blocks dialogue only when it is active and is not tumor recovery, so a recovering
     * tumor can still talk. A respawn time of 0 or more counts as a pending respawn;
     * MindLifecycleRules makes the final decision.
     */
    private static boolean canUseOrdinaryChat(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return false;
        }
        HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        MultiMindWorldData multiMindData = MultiMindWorldData.get(player.serverLevel().getServer().overworld());
        boolean nativeRecoveryBlocksDialogue = worldData.isNativeRecoveryActive(mindId)
                && !worldData.isNativeTumorRecovery(mindId);
        return MindLifecycleRules.canUseOrdinaryChat(
                multiMindData.isArchived(mindId),
                worldData.isPermanentlyDead(mindId),
                nativeRecoveryBlocksDialogue,
                worldData.getRespawnAt(mindId) >= 0L
        );
    }

    /**
     * Developer commands are checked before the guide command, then dispatch orders and offline
     * requests; each of these cancels the chat message. Ordinary chat is never cancelled, so it
     * still reaches other players.
     */
    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String message = event.getMessage().getString();
        if (message == null || message.isBlank()) {
            return;
        }

        UUID mentionedMind = MindIdentityManager.findMentionedMind(player.server, message);
        if (DormantMindTotemDeveloperCommandService.handle(player, message)) {
            event.setCanceled(true);
            return;
        }
        // Trimmed and case-insensitive, so "  !SPORE GUIDE " matches. A false return is turned
        // into an exception so that both failure paths show the same message.
        if (message.trim().equalsIgnoreCase("!spore guide")) {
            try {
                boolean delivered = SporeGuideDelivery.give(player);
                if (!delivered) {
                    throw new IllegalStateException("Book delivery failed");
                }
                player.sendSystemMessage(Component.translatable("spore_ai.text.5637468fc88d"));
            } catch (Exception e) {
                player.sendSystemMessage(Component.translatable("spore_ai.text.5382b90a9134"));
            }
            event.setCanceled(true);
            return;
        }
        // Dispatch orders and offline requests typed as chat are taken as commands.
        if (WarCommandServerChatBridge.handleChat(player, message) || OfflineItemRequests.handleChat(player, message)) {
            event.setCanceled(true);
            return;
        }

        long now = player.serverLevel().getGameTime();
        HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        UUID chatMindId = mentionedMind != null ? mentionedMind : MindIdentityManager.resolveActiveMind(player);
        if (chatMindId == null) return;
        // Returning here leaves the message uncancelled, so it is still broadcast without reaching
        // any mind.
        if (!canUseOrdinaryChat(player, chatMindId)) {
            return;
        }
        // The proactive-chat counter is reset before the hibernation check, so talking to a
        // hibernating mind still resets it.
        MindAchievementWorldData.get(player.serverLevel().getServer().overworld())
                .resetProactiveChat(chatMindId, player.getUUID());
        // Hibernation only silences a mind that is neither dormant nor in meta-state 4.
        if (now < worldData.getHibernationUntil(chatMindId) && !worldData.isMindGirlDormant(chatMindId)
                && worldData.getMetaState(chatMindId) != 4) {
            return;
        }
        PlayerMind mind = getMind(player, chatMindId);
        if (mind == null) return;
        mind.lastObservedGameTime = now;

        String lowerMsg = message.toLowerCase(Locale.ROOT);
        // Wishes are detected by substring. Messages less than 200 ticks apart raise the count,
        // and a longer gap restarts it at 1: wishes at ticks 0, 50, 100 and 150 reach 4 and grant
        // the advancement.
        if (lowerMsg.contains("给") || lowerMsg.contains("要") || lowerMsg.contains("来") ||
                lowerMsg.contains("召唤") || lowerMsg.contains("求") || lowerMsg.contains("帮")) {
            if (now - mind.lastWishTick < 200L) {
                mind.spamWishCount++;
                if (mind.spamWishCount >= 4) grantAdvancement(player, "spam_wishes");
            } else {
                mind.spamWishCount = 1;
            }
            mind.lastWishTick = now;
        }

        boolean important = isImportantSpeech(message);
        // Each chat raises affection, and important speech raises it further; syncAffection then
        // stores it under the single-romance rule.
        if (HiveConfig.ENABLE_AFFECTION.get()) {
            mind.affection.onChat();
            if (important) mind.affection.onImportantChat();
            syncAffection(player, mind);
            grantAdvancement(player, "chat_bond");
        }
        // Recorded before addPlayer, so the journal receives the turns that came before this
        // message.
        MindDialogueServer.record(player, mind.mindId, mind.conversation.getTurns(),
                MindDialogueJournal.Kind.PLAYER, message);
        mind.conversation.addPlayer(message);
        saveMindToData(player, mind);

        // A location clue in chat gives an extra affection bump and its own event text.
        boolean explicitLocation = mind.tracking.onPlayerChat(player, message, now);
        if (explicitLocation && HiveConfig.ENABLE_AFFECTION.get()) {
            mind.affection.onExplicitLocation();
            syncAffection(player, mind);
        }
        mind.tracking.updateAffection(mind.affection);
        // If the local feedback handles the message, handling ends with the turn already recorded
        // and saved, but no event is queued.
        if (MindLocalChatFeedback.intercept(player, mind.mindId, now)) {
            return;
        }

        // Priority is 9 for a location clue, 6 for important speech and 3 otherwise; the location
        // variant leaves out the message text.
        addPendingEvent(player, mind, new HiveEvent(
                HiveEvent.Type.PLAYER_CHAT,
                now,
                explicitLocation ? "【玩家主动交流】玩家主动交流，并透露了位置线索。" : "【玩家主动交流】玩家说：“" + message + "”",
                explicitLocation ? 9 : important ? 6 : 3,
                true
        ));
        scheduleImmediate(player, mind, AIConversationOrigin.PLAYER_CHAT);
    }

    /**
     * Holds the game time and description of the latest non-recipe advancement that produced a
     * HiveEvent; stored as lastRealAdvancement.
     */
    private record AdvancementFact(long gameTime, String description) {}

    /**
     * Recipe advancements only adjust affection and return early, so they never reach
     * deduplication or the event queue. Other advancements are filtered, deduplicated by id,
     * analysed, and mapped to affection by intensity: 9 or more is major, 7 or 8 is important,
     * lower is normal. For example, intensity 8 calls onImportantAdvancement.
     */
    @SubscribeEvent
    public static void onAdvancementEarn(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerMind mind = getMind(player);
        if (mind == null) return;
        long now = player.serverLevel().getGameTime();
        // Set before any filter, so ignored and repeated advancements still count as observed
        // activity.
        mind.lastObservedGameTime = now;
        if (AdvancementAnalyzer.isRecipeAdvancement(event.getAdvancement())) {
            if (HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onRecipeUnlocked(AdvancementAnalyzer.isImportantRecipe(event.getAdvancement()));
                syncAffection(player, mind);
            }
            // Runs even when affection is disabled, so tracking still receives the current,
            // unchanged affection.
            mind.tracking.updateAffection(mind.affection);
            return;
        }
        if (AdvancementAnalyzer.shouldIgnore(event.getAdvancement())) return;
        String id = event.getAdvancement().id().toString();
        if (mind.seenAdvancementIds.contains(id)) return;
        mind.seenAdvancementIds.add(id);
        // The deque keeps insertion order, so eviction drops the oldest id first. An id evicted
        // after 256 newer ones can trigger an event again.
        mind.advancementHistory.addLast(id);
        // Keep the set of seen advancement ids bounded by evicting the oldest ones
        while (mind.advancementHistory.size() > 256) {
            mind.seenAdvancementIds.remove(mind.advancementHistory.removeFirst());
        }
        HiveEvent hiveEvent = AdvancementAnalyzer.analyze(event.getAdvancement(), now);
        if (hiveEvent == null) return;
        if (HiveConfig.ENABLE_AFFECTION.get()) {
            if (hiveEvent.intensity() >= 9) {
                mind.affection.onMajorAdvancement();
            } else if (hiveEvent.intensity() >= 7) {
                mind.affection.onImportantAdvancement();
            } else {
                mind.affection.onNormalAdvancement();
            }
            syncAffection(player, mind);
        }
        // Tracking gets the intensity before the affection refresh. The event is queued before
        // scheduleImmediate so the scheduled run can find it.
        mind.tracking.onAdvancement(player, hiveEvent.intensity(), now);
        mind.tracking.updateAffection(mind.affection);
        addPendingEvent(player, hiveEvent);
        mind.lastRealAdvancement = new AdvancementFact(now, hiveEvent.description());
        scheduleImmediate(player, mind);
    }

    /**
     * Every 20th placement resets the counter and queues a building event with intensity 2.
     * Placements 1 to 19 only increment the counter, and it never resets with time, so widely
     * spaced placements still add up.
     */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerMind mind = getMind(player);
        if (mind == null) return;
        mind.buildCounter++;
        if (mind.buildCounter >= 20) {
            mind.buildCounter = 0;
            addPendingEvent(player, new HiveEvent(HiveEvent.Type.PLAYER_BUILDING, player.serverLevel().getGameTime(),
                    "【环境事实】玩家最近进行了大量建筑。", 2, false));
        }
    }

    /**
     * Only chests, trapped chests and spawners stamp lastSpecialInteractionTick, and the mind is
     * looked up only for those blocks.
     */
    @SubscribeEvent
    public static void onPlayerInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BlockState state = event.getLevel().getBlockState(event.getPos());
        if (state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST) || state.is(Blocks.SPAWNER)) {
            PlayerMind mind = getMind(player);
            if (mind != null) mind.lastSpecialInteractionTick = player.serverLevel().getGameTime();
        }
    }

    /**
     * Uses the same spore test as onBlockBreak, so the tick is stamped as soon as the player
     * starts hitting such a block, before it breaks.
     */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BlockState state = event.getLevel().getBlockState(event.getPos());
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id == null) return;
        // Lower-casing with Locale.ROOT keeps the substring match independent of the server's
        // default locale.
        String namespace = id.getNamespace().toLowerCase(Locale.ROOT);
        String path = id.getPath().toLowerCase(Locale.ROOT);
        // A block matches when its namespace contains "spore" or its path contains "toxic" or
        // "biomass"; any one test is enough.
        if (namespace.contains("spore") || path.contains("toxic") || path.contains("biomass")) {
            PlayerMind mind = getMind(player);
            if (mind != null) mind.lastSporeBlockMineTick = player.serverLevel().getGameTime();
        }
    }

    /**
     * Runs after every server tick and commits the break candidates captured by onBlockBreak.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MindBrainRemnantDestructionTracker.commitConfirmedRemovals(event.getServer());
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        // Captured before the registry check and mind lookup, so every player break becomes a
        // candidate whatever the block or mind state.
        MindBrainRemnantDestructionTracker.captureBreakCandidate(player.serverLevel(), event.getPos());

        BlockState state = event.getState();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id == null) return;

        String namespace = id.getNamespace().toLowerCase(Locale.ROOT);
        String path = id.getPath().toLowerCase(Locale.ROOT);

        if (namespace.contains("spore") || path.contains("toxic") || path.contains("biomass")) {
            PlayerMind mind = getMind(player);
            if (mind != null) mind.lastSporeBlockMineTick = player.serverLevel().getGameTime();
        }
    }

    /**
     * Shift-use attempts revival; plain use only shows a hint. Revival needs a mind id on the
     * totem, that mind marked dormant, and a successful 5000-point deduction. Each failed check
     * shows its own message and returns.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().isClientSide()) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        ItemStack item = event.getItemStack();

        if (isDormantTotem(item)) {
            if (player.isShiftKeyDown()) {
                HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
                UUID reviveMindId = getDormantTotemMindId(item);
                int reviveCost = 5000;
                if (reviveMindId == null) {
                    player.displayClientMessage(Component.translatable("spore_ai.text.49f4f7470eaf").withStyle(ChatFormatting.ITALIC), true);
                    return;
                }
                if (!data.isMindGirlDormant(reviveMindId)) {
                    player.displayClientMessage(Component.translatable("spore_ai.text.e8d5b26acbfb").withStyle(ChatFormatting.ITALIC), true);
                    return;
                }
                data.getMindInfectionPoints(reviveMindId);
                // The totem is consumed and the dormant flag cleared only after deduction
                // succeeds; a failed deduction leaves both untouched and reports the cost.
                if (tryDeductPoints(player, reviveMindId, reviveCost, true)) {
                    item.shrink(1);
                    data.setMindGirlDormant(reviveMindId, false);
                    // The revived mind becomes the player's active mind before its entity is
                    // created.
                    data.setActiveMind(player.getUUID(), reviveMindId);
                    var spawned = Sporeai.MIND_GIRL.get().create(player.serverLevel());
                    if (spawned instanceof HumanoidMindEntity mindGirl) {
                        // The identity is bound before addFreshEntity, so the entity joins the
                        // world already tied to reviveMindId.
                        MindIdentityManager.setMindId(mindGirl, reviveMindId);
                        mindGirl.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0);
                        player.serverLevel().addFreshEntity(mindGirl);

                        player.serverLevel().sendParticles(
                                ParticleTypes.EXPLOSION_EMITTER,
                                player.getX(), player.getY() + 1, player.getZ(),
                                2, 0, 0, 0, 0
                        );
                        player.serverLevel().sendParticles(
                                ParticleTypes.CRIMSON_SPORE,
                                player.getX(), player.getY() + 1, player.getZ(),
                                200, 1, 1, 1, 0.1
                        );
                        player.serverLevel().playSound(null, player.blockPosition(),
                                SoundEvents.PLAYER_LEVELUP,
                                SoundSource.PLAYERS, 1, 1);
                        player.displayClientMessage(Component.translatable("spore_ai.text.4ef2d03fc4d6").withStyle(ChatFormatting.ITALIC), true);
                        // Looks up the mind by the explicit revived id, so the intensity-20 event
                        // and the immediate schedule go to that mind.
                        PlayerMind mind = getMind(player, reviveMindId);
                        addPendingEvent(player, mind, new HiveEvent(HiveEvent.Type.OTHER, player.serverLevel().getGameTime(),
                                "【核心事件】你向休眠图腾注入了庞大的养分，成功重塑了心智娘的躯体！她复活了！", 20, true));
                        scheduleImmediate(player, mind);
                        grantAdvancement(player, "mind_girl_born");
                    }
                } else {
                    player.displayClientMessage(Component.translatable("spore_ai.text.f370f7aa123b", reviveCost).withStyle(ChatFormatting.ITALIC), true);
                }
            } else {
                player.displayClientMessage(Component.translatable("spore_ai.system.core.revive_hint").withStyle(ChatFormatting.ITALIC), true);
            }
        }
    }

    /**
     * Substring checks on the item path run in priority order, and the first match wins. For
     * example, "netherite_ingot" gives 500, "golden_carrot" gives 20 through "gold",
     * "cooked_chicken" gives 10, "bone_meal" gives 5 through "bone", and any unmatched item gives
     * 1.
     */
    private static int getSacrificeValue(ItemStack stack) {
        Item item = stack.getItem();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        String path = id.getPath().toLowerCase(Locale.ROOT);
        if (path.contains("nether_star")) return 2000;
        if (path.contains("netherite")) return 500;
        if (path.contains("diamond") || path.contains("emerald")) return 100;
        if (path.contains("gold") || path.contains("iron")) return 20;
        if (path.contains("meat") || path.contains("beef") || path.contains("pork") || path.contains("mutton") || path.contains("chicken")) return 10;
        if (path.contains("rotten_flesh") || path.contains("bone") || path.contains("spider_eye")) return 5;
        return 1;
    }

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
     * Records a short-lived helper entity and the game tick at which it should be removed.
     * executeWishItem stores these in PlayerMind.tempMinions.
     */
    private static final class TempMinion {
        final UUID entityId;
        /**
         * Absolute game time in ticks, computed as level.getGameTime() plus a lifetime, not as a
         * duration.
         */
        final long despawnTime;

        TempMinion(UUID entityId, long despawnTime) {
            this.entityId = entityId;
            this.despawnTime = despawnTime;
        }
    }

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
            // Only the owning player dismisses the helper; any other source is blocked without
            // side effects.
            if (event.getSource().getEntity() instanceof ServerPlayer player) {
                // 玩家攻击：取消伤害并遣散该助手
                event.setCanceled(true);
                if (!MindIdentityManager.isOwnedHelper(mob, player)) return;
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
                        if (isDormantTotem(stack) && mindId.equals(getDormantTotemMindId(stack))) {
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
        // A scout still alive when its trigger tick comes calls the assault wave to its target.
        mind.activeScouts.removeIf(scout -> {
            if (now < scout.triggerTick) return false;
            Entity body = scout.level.getEntity(scout.scoutUuid);
            if (body != null && body.isAlive()) triggerAssaultWave(scout.level, scout.targetPos, player);
            return true;
        });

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

    /**
     * Returns one complete prompt string. relevantMemories and eventsToProcess become bullet
     * lists, or a placeholder line when they are empty. compactCatalog is used only when the
     * capability allows actions and the plan asks for the catalog.
     */
    private static String buildPrompt(
            ServerPlayer actor,
            PlayerMind mind,
            HiveBrain.BrainState brainState,
            MindDialogueRules.Capability capability,
            TokenRoutingIntegrationRules.RequestPlan requestPlan,
            List<HiveEvent> eventsToProcess,
            List<String> relevantMemories,
            String compactCatalog) {
        // World data always comes from the overworld, whatever dimension the actor is in, so
        // per-mind state is read from that single store.
        ServerLevel overworld = actor.server.overworld();
        HiveWorldData worldData = HiveWorldData.get(overworld);
        // metaState decides the path. Values 1, 2 and 3 take the override path. Value 4 changes
        // the self-address and the body facts. Any other value gets the default hive persona.
        int metaState = worldData.getMetaState(mind.mindId);

        if (metaState == 1 || metaState == 2 || metaState == 3) {
            // The override text is cut at the final-output marker so the schema can be appended
            // again after the extra sections. If the marker is absent, the whole text is kept and
            // a second output section follows it.
            String basePrompt = MetamorphosisManager.buildOverridePrompt(actor, mind.conversation, worldData);
            int stripStart = basePrompt.indexOf("\n【最终输出要求】");
            if (stripStart >= 0) {
                basePrompt = basePrompt.substring(0, stripStart);
            }
            basePrompt += MindDialogueIdentityFacts.participants(worldData.getMindName(mind.mindId), actor.getName().getString());

            // Only state 1 adds the instruction to fill meta_decision with ACCEPT, NEUTRAL or
            // REJECT. States 2 and 3 skip it.
            if (metaState == 1) {
                basePrompt += "\n\n========== 【★绝对指令：隐藏成就与玩家态度判定】 ==========\n";
                basePrompt += "无论先前的规则如何，你现在正处于询问玩家是否允许你【化形为人】的阶段。\n";
                basePrompt += "为了系统能正确触发成就判定，你必须在 JSON 的 `meta_decision` 字段中填写以下命令之一：\n";
                basePrompt += "1. 若玩家明确同意：填入 `ACCEPT`。\n";
                basePrompt += "2. 若玩家态度模棱两可（如“随便”、“无所谓”、“都行”、“随便你”）：务必填入 `NEUTRAL`。\n";
                basePrompt += "3. 若玩家明确拒绝甚至恶语相向（如“滚”、“不要”、“不需要”、“恶心”）：务必填入 `REJECT`。\n";
                basePrompt += "（注意：请确保输出包含上述内容的有效 JSON 格式）";
            }

            // The dormant flag is passed as false, so on this path the personality context never
            // reflects dormancy.
            basePrompt += "\n\n" + renderMindPersonalityContext(actor, mind, worldData, metaState, false);
            basePrompt += "\n\n【最终输出要求】\n只返回JSON：\n" + requestPlan.schema();
            return basePrompt;
        }
        // prompt collects persona, rules and schema, while sb collects context. sb is appended
        // after the schema at the very end, so the context is the last part of the returned text.
        StringBuilder prompt = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        // The dormancy flag selects the body facts for state 4 and is also passed to the
        // personality renderer for every non-override state.
        boolean isExploding = worldData.isMindGirlDormant(mind.mindId);
        // selfAddress only labels the mind's own turns when the recent conversation is rendered.
        String selfAddress = metaState == 4 ? "心智娘" : "心智";

        // In state 4, a dormant mind gets core-only facts (no body and a 5000-nutrient reform
        // cost) and an active one gets humanoid-body facts. All other states get the generic
        // persona plus the rules about which spores and Protos belong to this MindId.
        if (metaState == 4) {
            if (isExploding) {
                prompt.append("【核心休眠事实】\n你的物理躯体在之前的战斗中已被摧毁；当前只剩【休眠的心智核心（图腾）】。\n你现在没有可活动身体，无法移动或战斗，只能通过精神链接与玩家说话。\n重塑心智娘躯体需要玩家向休眠核心注入5000点养分。\n休眠状态只提供这些生命周期事实；不安、期待、依赖、疏离等表达必须受当前好感阶段与当前 MindId 的人格配置约束。\n");
            } else {
                prompt.append("【心智娘形态事实】\n你已经完成羽化，当前拥有一具可活动的【人类少女】形态身体（粉白长发、赤足、猩红菌丝纱裙）。\n你现在以物理实体存在于玩家附近，可以移动、跟随并进行当前实体能力允许的身体互动；专属面板能够控制你的既有功能。\nProto 阶段“没有人形身体”的限制已经解除，但这次羽化本身不自动授予任何亲昵称呼、恋爱关系或固定人格强度。\n对玩家的依恋、占有、温柔、高冷、傲娇、毒舌或支配感，必须由当前好感阶段与当前 MindId 的人格配置共同决定。\n真菌出身仍是客观身份；不要因为拥有人形就伪造或抹除已有的生命周期、MindId 和世界事实。\n");
            }
        } else {
            prompt.append("你是女性蜂巢心智，通常自称“心智”；拥有人形时自称“心智娘”。\n你本质上是庞大、冷酷、追求同化的异星真菌集合体（HiveMind）。\n面对玩家时的表达风格与强度由当前 MindId 的独立人格配置和当前好感阶段共同决定；不要使用固定的全局人格配方覆盖它们。\n");
            prompt.append(" 【世界事实，绝对不能搞错】\n"
                + " 世界中可以同时存在多个彼此独立的蜂巢心智。只有明确携带与你相同 MindId 血统或归属的孢子实体，才是你的子体。\n"
                + " 其他 MindId 的 Proto、心智娘和孢子单位不属于你；它们可能中立、冲突或停战。玩家也可能拥有由某个心智部署并授权指挥的 Helper。\n"
                + " 与你 MindId 相同的 Proto 才是你的身体核心；绝不能把其他心智的经历、好感、记忆、养分或愿望说成自己的。\n");
        }

        // When identity details are hidden, the name and short id are left out, but the line still
        // states that MindId ownership boundaries apply.
        if (MindIdentityManager.shouldShowIdentityDetails(actor.server)) {
            String mindName = worldData.getMindName(mind.mindId);
            sb.append("\n========== 【当前独立心智身份】 ==========\n");
            sb.append("你的名字是：").append(mindName).append("；身份编号：#").append(MindIdentityManager.shortId(mind.mindId)).append("。\n");
            sb.append("你拥有独立于其他心智的记忆、好感度、愿望与守卫。不得冒充、代替或引用其他心智的私有记忆。\n");
        } else {
            sb.append("\n【简化身份显示】当前观测中只有一个存续心智，因此界面隐藏编号；MindId 归属边界仍然有效。自称心智；人形时自称心智娘。\n");
        }

        // 多人联机：服务器关系事实
        boolean isMulti = HiveConfig.ENABLE_MULTIPLAYER.get();
        ServerPlayer favored = getFavoredPlayer(actor.serverLevel(), mind.mindId);
        // With multiplayer off this is always true. With it on, it is true only when a favored
        // player exists and that player's UUID equals the actor's. For example, if favored is null
        // the result is false and no favored-player line is written.
        boolean isCurrentPlayerFavored = !isMulti || (favored != null && favored.getUUID().equals(actor.getUUID()));
        sb.append(MindDialogueIdentityFacts.participants(worldData.getMindName(mind.mindId), actor.getName().getString()));

        if (isMulti) {
            sb.append("\n========== 【多人联机：服务器关系事实】 ==========\n");
            sb.append("当前正在对你说话的交互者是：").append(actor.getName().getString()).append("\n");
            if (favored != null) {
                sb.append("服务器当前记录的偏好/契约对象是：").append(favored.getName().getString()).append("\n");
                if (isCurrentPlayerFavored) {
                    sb.append("当前交互者与该服务器记录一致；这只是已知关系事实，不自动提升好感阶段、亲密称呼或任何人格轴强度。\n");
                } else {
                    sb.append("当前交互者与服务器记录的偏好对象不同；仍按此玩家与当前 MindId 的真实关系阶段和人格配置回应，不得因此强制套用冷漠、傲慢或毒舌人格。\n");
                }
            }
        }

        sb.append(buildLifecycleDialogueContext(actor, mind.mindId));

        // The life status and the death prompt are joined by a newline, and the affection,
        // personality and conversation sections follow directly after.
        sb.append(worldData.getLifeStatus(mind.mindId)).append("\n").append(worldData.deathPrompt(mind.mindId));
        sb.append(mind.affection.toPrompt());
        sb.append(renderMindPersonalityContext(actor, mind, worldData, metaState, isExploding));
        sb.append("\n========== 最近对话 ==========\n").append(mind.conversation.toPrompt(selfAddress));

        long summonContextNow = actor.serverLevel().getGameTime();
        String latestPlayerText = latestPlayerText(mind.conversation);
        // The summon continuation block is added only when three things hold: the route is ACTION,
        // SUMMON is among the capabilities, and hasRecentSummonContext accepts the current game
        // time and the latest player text. Only then is mind.lastSummonUnit exposed for reuse.
        if (requestPlan.decision().route() == AIRequestRoute.ACTION
                && requestPlan.decision().capabilities().contains(AIActionCapability.SUMMON)
                && hasRecentSummonContext(mind, summonContextNow, latestPlayerText)) {
            sb.append("\n========== 【最近召唤续接】 ==========\n");
            sb.append("上一轮实际成功召唤的精确实体ID：").append(mind.lastSummonUnit).append("。如果玩家本轮只是在补充数量或说‘再来几只’，必须沿用这个 unit；若玩家明确指定了新兵种，则以新请求为准。\n");
        }

        sb.append("\n========== 长期记忆 ==========\n");
        if (relevantMemories.isEmpty()) {
            sb.append("暂无与当前请求相关的长期记忆。\n");
        } else {
            for (String memory : relevantMemories) {
                sb.append("- ").append(memory).append('\n');
            }
        }

        sb.append("\n========== 最新发生的客观事件 (请结合上下文评估是否需要回应) ==========\n");
        if (eventsToProcess.isEmpty()) {
            sb.append("没有新的明确事件。\n");
        } else {
            for (HiveEvent event : eventsToProcess) {
                sb.append("- ").append(event.description()).append('\n');
            }
        }

        // The dialogue-only boundary takes precedence over the catalog. A mind that cannot execute
        // actions never receives compactCatalog, even when the plan includes it.
        if (!capability.executeActions()) {
            prompt.append("\n========== 【后台心智 dialogue-only 强制边界】 ==========\n");
            prompt.append("当前事件属于你，但你不是玩家当前连接的 ActiveMind。你可以以自己的身份回应、形成自己的长期记忆，并只调整你与该玩家的私有关系。\n");
            prompt.append("你绝对不能执行召唤、派遣、侦察、攻击、撤退、召回、给予物品或 Buff、附魔、灾厄、猎杀、抓捕、化形决定、隐藏成就等任何世界动作。\n");
            prompt.append("所有动作和愿望字段必须保持默认空值；action 必须为 OBSERVE，meta_decision 必须为 NONE。不得要求或暗示系统切换 ActiveMind。\n");
        } else if (requestPlan.includeCatalog()) {
            prompt.append("\n").append(compactCatalog).append("\n");
        }

        prompt.append("\n========== 【行为与诚实准则（极其重要）】 ==========\n");
        if (requestPlan.decision().route() == AIRequestRoute.ACTION) {
            // The null check makes a missing config entry behave as if auto-protect were disabled.
            boolean isAutoProtectEnabled = HiveConfig.ENABLE_AUTO_PROTECT_SUMMON != null && HiveConfig.ENABLE_AUTO_PROTECT_SUMMON.get();

            // The two versions of rule 1 differ only in whether the protection-emergency event may
            // fill unit, with a count between 1 and 5.
            if (isAutoProtectEnabled) {
                prompt.append("1. 【召唤机制限制】：对于普通的【客观事件】（如获得成就、遇到普通怪物），**绝对禁止**自动召唤生物（保持 unit 为空）。但是，如果系统提示“【护主紧急事件】玩家遭到外部敌对生物攻击”，你可以主动挑选合适的保镖或战斗单位填入 `unit` 字段，并在 `count` 字段填写数量（1~5只），派遣过去保护玩家！\n");
            } else {
                prompt.append("1. 【绝对禁止因事件自动爆兵】：**只有在玩家明确用语言向你请求时，你才能使用 `unit` 字段！** 任何系统提示的【客观事件】（包含获得成就、遇到怪物甚至被攻击），都**绝对禁止**你因此在 JSON 里自动填入对应怪物的 ID 进行召唤！\n");
            }

            prompt.append("2. 【拒绝机械播报与强行尬聊】：当看到玩家获得成就或发生系统事件时，你**必须**将其与上方的【最近对话】串联起来。如果该事件与当前对话上下文毫无关联，且你觉得没必要搭理他，请直接在 JSON 中输出 `\"respond\": false` 保持沉默！绝对不要像系统广播一样生硬地念出成就名！\n");
            prompt.append("3. 【战术智能选兵】：当玩家明确提出需求（如“需要保镖”、“火力洗地”）时，请进行智能模糊匹配，挑选图鉴中最完美的生物ID填入 `unit`，在 `count` 填入数量（默认1）。若为灾厄级Boss则填入 `wish_calamity`。\n");
            prompt.append("4. 【功能性子体精准识别】：当玩家要求召唤“祭祀体”、“祭祀者”或“献祭”时，请直接将 `wish_summon_sacrificer` 设为 true；要求“附魔师”时设 `wish_summon_enchanter` 为 true。警告：绝对不要去 `unit` 字段里瞎填诸如 inf_evoker(菌染唤魔者) 之类的战斗生物来冒充祭祀者！调用此功能时尽量保持 `unit` 为空！\n");
            prompt.append("5. 【只提交动作意图】：可以用 JSON 字段请求世界动作，但 response 不得宣称资源够不够、是否扣款或动作是否完成；最终结果由服务器系统反馈。\n");
            prompt.append("6. 【禁止空头支票】：如果你愿意尝试给玩家派遣怪物、送物品或给 Buff，必须在 JSON 中填入对应字段；只能表达愿意尝试，不能声称结果。\n");

            // === 一键召回子体 ===
            prompt.append("7. 【一键召回子体】：当玩家在聊天中命令你“撤退”、“让它们走”、“把怪物收回去”、“遣散”等，要求你撤走召唤的生物或灾厄时，请将 JSON 中的 `recall_helpers` 设置为 `true`。\n");

            // === 【随机沉浸式食物互动】 ===
            prompt.append("8. 【随机沉浸式食物互动】：当玩家索要食物（如“饿了”、“要吃肉”）时，你绝不能派战斗子体去帮他“打猎”（子体会发呆，很蠢）。你必须在以下两种方式中**随机**挑一种：\n");

            prompt.append("   方式一（直接施舍）：在 wish_item 填入熟食（如 minecraft:cooked_beef），并在对话中嘲讽他连饭都吃不上。\n");

            prompt.append("   方式二（派遣狩猎）：在 wish_catch_animal 填入目标猎物（如 minecraft:pig、minecraft:cow 或 minecraft:sheep），底层的狩猎子体将会破土而出，为玩家带回猎物（可能是活的，也可能是被咬碎的生肉残骸）。你必须在对话中戏谑他：“我让小的们去给你找吃的了，至于带回来的是死是活，凑合吃吧！”绝对不能一声不吭地乱刷怪。\n");


            // === 系统隐藏指令 meta_decision ===
            prompt.append("\n9. 【系统隐藏指令 (meta_decision)】：对于某些特殊互动，你可以直接调用底层硬编码成就。目前可选指令：\n");
            prompt.append("   - 如果玩家主动在聊天中要求你向他问好/打招呼/卖萌（如“说句Ciallo听听”），请在 `meta_decision` 中填入 `CIALLO`。\n");
            prompt.append("   - 若不符合上述特殊情况，请在 `meta_decision` 填入 `NONE`。\n");
        } else {
            prompt.append("1. 当前请求只需要判断是否回应并生成简短自然的角色对话。\n");
            prompt.append("2. 不要承诺或描述任何未执行的世界动作；需要动作的字段不会提供。\n");
            prompt.append("3. 若客观事件与最近对话无关，可将 respond 设为 false。\n");
        }

        // The schema line closes the rules. The context in sb is appended after it, so the
        // returned string reads persona, rules, schema, then context.
        prompt.append("\n【最终输出】\n只返回JSON：\n").append(requestPlan.schema()).append("\n");
        prompt.append(sb);
        return prompt.toString();
    }

    /*
     * Renders the mind's personality and reply-language directive for the prompt.
     */

    private static String renderMindPersonalityContext(
            ServerPlayer player,
            PlayerMind mind,
            HiveWorldData worldData,
            int metaState,
            boolean isDormant
    ) {
        // Personality data is always read from the overworld's saved data, whichever dimension the
        // player is in.
        MindPersonalitySavedData personalityData =
                MindPersonalitySavedData.get(player.server.overworld());
        var personalityProfile = personalityData.profile(mind.mindId);
        var styleTraits = personalityData.styleTraits(mind.mindId);
        String advancedScript = personalityData.advancedScript(mind.mindId);
        MindPersonalityPromptPolicy.FormContext personalityForm;
        // Dormant minds, native tumor recovery and meta state 3 all share the BODY_UNAVAILABLE
        // form. They are checked before state 4, so a dormant mind in state 4 still renders as
        // BODY_UNAVAILABLE rather than MIND_GIRL.
        if (isDormant || worldData.isNativeTumorRecovery(mind.mindId)
                || metaState == 3) {
            personalityForm = MindPersonalityPromptPolicy.FormContext.BODY_UNAVAILABLE;
        } else if (metaState == 4) {
            personalityForm = MindPersonalityPromptPolicy.FormContext.MIND_GIRL;
        } else {
            personalityForm = MindPersonalityPromptPolicy.FormContext.PROTO;
        }
        // The language directive is appended on its own line and weighs the configured reply
        // language against the client's reported locale.
        return MindPersonalityPromptPolicy.render(
                personalityProfile,
                styleTraits,
                advancedScript,
                mind.affection.stage(),
                personalityForm
        ) + "\n" + ReplyLanguagePolicy.directive(
                HiveConfig.REPLY_LANGUAGE.get(),
                player.clientInformation().language()
        );
    }

    /**
     * Resolves the capability from the player's currently active mind against the given mind, then
     * delegates to the capability overload.
     */
    private static void think(ServerPlayer player, PlayerMind mind) {
        think(player, mind, MindDialogueRules.capabilityFor(
                MindIdentityManager.resolveActiveMind(player), mind.mindId));
    }

    /**
     * Queues an origin for the next request and starts it; a null mind is ignored and a null
     * origin falls back to EVENT_DRIVEN.
     */
    private static void think(
            ServerPlayer player,
            PlayerMind mind,
            AIConversationOrigin origin
    ) {
        if (mind == null) return;
        // The origin is stored on the mind rather than passed on, because the two-argument
        // overload it calls has no origin parameter; the capability overload reads it back.
        mind.nextConversationOrigin = origin == null
                ? AIConversationOrigin.EVENT_DRIVEN : origin;
        think(player, mind);
    }

    /**
     * Builds and sends one AI request for this mind. It returns early without side effects when
     * chat is not allowed or a request is already running. Every path after the in-flight flag is
     * set must clear it again: on brain failure, on a missing mode ticket, in the reply's finally
     * block, or in the exceptional handler.
     */
    private static void think(
            ServerPlayer player,
            PlayerMind mind,
            MindDialogueRules.Capability capability
    ) {
        if (!canUseOrdinaryChat(player, mind.mindId)) {
            return;
        }

        // At most one request per mind is in flight; later triggers return here and their events
        // wait in pendingEvents for the next call.
        if (mind.aiRequestInFlight) {
            return;
        }
        // The queued origin is read once and reset, so it applies only to this request and later
        // calls default to EVENT_DRIVEN.
        AIConversationOrigin origin = mind.nextConversationOrigin;
        mind.nextConversationOrigin = AIConversationOrigin.EVENT_DRIVEN;
        mind.aiRequestInFlight = true;

        // Snapshot so that events added while the request runs are not consumed with this batch.
        List<HiveEvent> requestEvents = PendingEventBatchRules.snapshot(mind.pendingEvents);
        HiveBrain.BrainState brain;
        // If brain state cannot be computed, the in-flight flag is released and nothing is
        // consumed, so the same events are retried on a later call.
        try {
            brain = HiveBrain.INSTANCE.state(player, mind.mindId);
        } catch (Exception failure) {
            mind.aiRequestInFlight = false;
            return;
        }

        var worldData = HiveWorldData.get(player.server.overworld());
        // World actions need both the dialogue capability and the current action authority; this
        // value is rechecked after the reply arrives.
        boolean requestWorldActionsAllowed = capability.executeActions()
                && MindActionAuthority.canExecuteWorldActions(player, mind.mindId);
        int metaState = worldData.getMetaState(mind.mindId);
        // Meta states 1, 2 and 3 mark the route as meta-required; 0, 4 and other values do not.
        boolean metaRequired = metaState == 1
                || metaState == 2
                || metaState == 3;
        List<String> eventDescriptions = requestEvents.stream().map(HiveEvent::description).toList();
        boolean hasCurrentPlayerChat = requestEvents.stream()
                .anyMatch(event -> event.type() == HiveEvent.Type.PLAYER_CHAT);
        // Example: a snapshot with one PLAYER_CHAT event turns a queued PROACTIVE_AMBIENT origin
        // into PLAYER_CHAT, which later selects the PLAYER_CHAT request purpose.
        AIConversationOrigin requestOrigin = hasCurrentPlayerChat
                ? AIConversationOrigin.PLAYER_CHAT
                : (origin == null ? AIConversationOrigin.EVENT_DRIVEN : origin);
        // Player text is taken from conversation memory, not from the events, and only when this
        // batch actually holds a chat event; otherwise routing sees an empty string.
        String playerText = hasCurrentPlayerChat ? latestPlayerText(mind.conversation) : "";

        // Automatic protection is detected by the literal marker 【护主紧急事件】 inside an event
        // description, and only when world actions and the config switch are both on.
        boolean automaticProtectionAction =
                requestWorldActionsAllowed
                        && HiveConfig.ENABLE_AUTO_PROTECT_SUMMON != null
                        && HiveConfig.ENABLE_AUTO_PROTECT_SUMMON.get()
                        && eventDescriptions.stream().anyMatch(description ->
                        description.contains("【护主紧急事件】"));
        PromptRouter.RouteInput routeInput = new PromptRouter.RouteInput(
                metaRequired, requestWorldActionsAllowed, automaticProtectionAction,
                playerText, eventDescriptions);
        // The base route is later reconciled with any pending action transaction. Only the
        // resolved decision drives capabilities, memory selection and execution.
        PromptRouteDecision baseDecision = PromptRouter.route(routeInput);

        String botName = metaState == 4 ? "心智娘" : "心智";
        String conversationPrompt = mind.conversation.toPrompt(botName);
        long routingNow = player.serverLevel().getGameTime();
        // The pending action is overwritten with whatever transaction the coordinator returns,
        // before the request is sent, so the reply is judged against the updated transaction.
        var routing = PendingActionRoutingCoordinator.resolve(
                baseDecision, mind.pendingAction, requestWorldActionsAllowed,
                hasCurrentPlayerChat, routingNow, playerText, conversationPrompt);
        mind.pendingAction = routing.nextTransaction();
        PromptRouteDecision decision = routing.decision();
        // Copied so the selection and the memory count in the plan see a fixed list even if
        // memories change while this method runs.
        List<String> allMemories = List.copyOf(mind.longTermMemories);
        // Selects at most 4 memories scored against the player text, events, conversation and
        // route; recall may then revise that selection.
        List<String> selectedMemories = LongTermMemorySelector.select(
                allMemories, playerText, eventDescriptions, conversationPrompt,
                decision.route(), 4);

        selectedMemories = MindCompactionServer.recall(
                player, mind.mindId, selectedMemories, playerText);

        // A recent summon only counts as context when the decision allows summoning.
        boolean recentSummonContext = decision.capabilities().contains(AIActionCapability.SUMMON)
                && hasRecentSummonContext(mind, routingNow, playerText);
        // Without world action rights the catalog is never included, whatever the routing rules
        // would ask for.
        boolean includeCatalog = !requestWorldActionsAllowed
                ? false
                : TokenRoutingIntegrationRules.requiresCatalog(
                decision, playerText, automaticProtectionAction);
        // The last summoned unit joins the catalog query only inside the recent-summon window, so
        // a follow-up like "再来3只" finds the same unit.
        String catalogQuery = String.join(" ",
                playerText,
                recentSummonContext ? mind.lastSummonUnit : "",
                String.join(" ", eventDescriptions));
        // An empty selection with count 0 keeps the request plan and prompt free of catalog text
        // when it is not needed.
        SporeEntityCatalog.AiCatalogSelection catalog = includeCatalog
                ? SporeEntityCatalog.selectAiCatalog(
                catalogQuery,
                6,
                decision.capabilities())
                : new SporeEntityCatalog.AiCatalogSelection("", 0);
        // Integer.MAX_VALUE is passed as the final limit, so no extra cap from this caller applies
        // to the plan.
        TokenRoutingIntegrationRules.RequestPlan requestPlan =
                TokenRoutingIntegrationRules.composeResolved(
                        routeInput, decision, catalog.count(),
                        allMemories.size(), selectedMemories.size(), Integer.MAX_VALUE);

        String prompt = buildPrompt(player, mind, brain, capability, requestPlan,
                requestEvents, selectedMemories, catalog.text());
        // Revisions captured here are compared after the reply; a personality edit or memory reset
        // meanwhile makes the reply stale.
        long requestPersonalityRevision = MindPersonalitySavedData.get(player.server.overworld())
                .revision(mind.mindId);
        long requestMemoryRevision = mind.memoryRevision.value();
        // Records the memory revision of every online player whose active mind is this mind, so
        // execution can tell which audience memories changed during the request.
        Map<UUID, Long> audienceMemoryRevisions = new HashMap<>();
        for (ServerPlayer viewer : player.server.getPlayerList().getPlayers()) {
            if (!mind.mindId.equals(MindIdentityManager.resolveActiveMind(viewer))) {
                continue;
            }
            PlayerMind audience = getMind(viewer, mind.mindId);
            if (audience != null) {
                audienceMemoryRevisions.put(viewer.getUUID(), audience.memoryRevision.value());
            }
        }

        // The switch covers all three origins, so adding an origin requires a new purpose mapping
        // here or compilation fails.
        AIRequestOptions.Purpose requestPurpose = switch (requestOrigin) {
            case PLAYER_CHAT -> AIRequestOptions.Purpose.PLAYER_CHAT;
            case EVENT_DRIVEN -> AIRequestOptions.Purpose.EVENT_DIALOGUE;
            case PROACTIVE_AMBIENT -> AIRequestOptions.Purpose.AMBIENT_DIALOGUE;
        };
        AIRequestOptions requestOptions = requestPlan.options().withPurpose(requestPurpose);

        // A null ticket aborts before any network call and releases the in-flight flag.
        AIModeEpoch.Ticket requestMode = AIModeRuntime.capture(player.server);
        if (requestMode == null) {
            mind.aiRequestInFlight = false;
            return;
        }
        // The HTTP call runs on the common fork-join pool. All handling of the reply is posted
        // back to the server thread with server.execute, because mind state and the world are
        // touched there.
        CompletableFuture
                .supplyAsync(() -> DeepSeekClient.ask(
                        mind.mindId, prompt, requestOptions, requestMode))
                .thenAccept(response -> player.server.execute(() -> {
                    try {
                        // The reply is dropped when any of these hold: the mind was invalidated,
                        // its memory revision moved on, the MINDS entry was replaced, chat is no
                        // longer allowed, or the personality revision changed. Action-capable
                        // requests are also dropped when the player's active mind switched.
                        boolean stillValid = !mind.invalidated
                                && mind.memoryRevision.accepts(
                                requestMemoryRevision, mind.invalidated)
                                && MINDS.get(new MindPlayerKey(
                                mind.mindId, player.getUUID())) == mind
                                && canUseOrdinaryChat(player, mind.mindId)
                                && MindPersonalitySavedData.get(player.server.overworld())
                                .revision(mind.mindId) == requestPersonalityRevision
                                && (!capability.executeActions()
                                || mind.mindId.equals(MindIdentityManager.resolveActiveMind(player)));
                        // Both the pre-request and the current authority must allow actions; if
                        // rights were lost during the request, actions are disabled for this
                        // reply.
                        boolean responseWorldActionsAllowed = requestWorldActionsAllowed
                                && MindActionAuthority.canExecuteWorldActions(
                                        player, mind.mindId);
                        if (stillValid) {
                            // The post-await authority may only shrink access; the branch
                            // using the authority captured before the request cannot widen it.
                            AIModeRuntime.commit(requestMode, () -> {
                                if (executeDecision(player, mind, brain, response,
                                        capability, decision, responseWorldActionsAllowed,
                                        hasCurrentPlayerChat, requestOrigin,
                                        catalog.explicitUnitId(), audienceMemoryRevisions)) {
                                    // Only the events sent with this request are consumed, then the backoff is reset.
                                    PendingEventBatchRules.consume(mind.pendingEvents, requestEvents);
                                    resetAiFailureBackoff(mind);
                                } else {
                                    recordAiFailure(player, mind, "空响应或无效JSON");
                                }
                            });
                        }
                    } finally {
                        // Runs even when the reply is dropped or execution throws, so a stale or
                        // failed reply never leaves the mind stuck with a request in flight.
                        mind.aiRequestInFlight = false;
                    }
                }))
                .exceptionally(throwable -> {
                    // The failure path also hops to the server thread before touching mind state;
                    // the flag is cleared unconditionally, but backoff is only recorded under the
                    // mode ticket.
                    player.server.execute(() -> {
                        mind.aiRequestInFlight = false;
                        // A failure is only recorded while the request's memory revision is still accepted.
                        if (mind.memoryRevision.accepts(requestMemoryRevision, mind.invalidated)) {
                            AIModeRuntime.commit(requestMode,
                                    () -> recordAiFailure(player, mind, "请求异常"));
                        }
                    });
                    // The log line is written from the async thread, and the handler returns null
                    // to complete the chain normally.
                    System.err.println("[Spore AI] AI请求失败：" + throwable.getMessage());
                    return null;
                });
    }

    /**
     * Walks turns newest-first and returns the message of the most recent turn whose speaker is
     * exactly "PLAYER", or "" if there is none.
     */
    private static String latestPlayerText(ConversationMemory conversation) {
        if (conversation == null) {
            return "";
        }
        Iterator<ConversationMemory.Turn> iterator =
                conversation.getTurns().descendingIterator();
        while (iterator.hasNext()) {
            ConversationMemory.Turn turn = iterator.next();
            if ("PLAYER".equals(turn.speaker())) {
                return turn.message();
            }
        }
        return "";
    }

    /**
     * Returns "" for null arguments or an unknown mind. The bot label follows the same meta state
     * 4 rule used when building requests.
     */
    public static String recentConversationPrompt(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return "";
        }
        PlayerMind mind = getMind(player, mindId);
        if (mind == null) {
            return "";
        }
        int metaState = HiveWorldData.get(player.server.overworld()).getMetaState(mindId);
        String botName = metaState == 4 ? "心智娘" : "心智";
        return mind.conversation.toPrompt(botName);
    }

    /**
     * Exposes the same personality and language block the request path renders, so externally
     * produced speech matches the prompt persona.
     */
    public static String speechPersonalityContext(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return "";
        }
        PlayerMind mind = getMind(player, mindId);
        if (mind == null) return "";
        HiveWorldData worldData = HiveWorldData.get(player.server.overworld());
        int metaState = worldData.getMetaState(mindId);
        return renderMindPersonalityContext(
                player, mind, worldData, metaState, worldData.isMindGirlDormant(mindId));
    }

    /**
     * Records speech that was delivered to the player into the mind's conversation memory.
     */
    public static void recordDeliveredSpeech(
            ServerPlayer player,
            UUID mindId,
            String speech
    ) {
        // Blank or whitespace-only speech is ignored entirely, leaving memory and saved data
        // untouched.
        if (player == null || mindId == null || speech == null || speech.isBlank()) {
            return;
        }
        PlayerMind mind = getMind(player, mindId);
        if (mind == null) return;
        String clean = speech.trim();
        MindDialogueServer.record(player, mind.mindId, mind.conversation.getTurns(),
                MindDialogueJournal.Kind.HIVE, speech);
        mind.conversation.addHive(clean);
        mind.lastHiveMessage = clean;
        mind.recentHiveMessages.addLast(clean);
        // Keeps only the six newest hive messages; older ones are dropped from the front.
        while (mind.recentHiveMessages.size() > 6) {
            mind.recentHiveMessages.removeFirst();
        }
        // Persists after every delivered line, so conversation memory survives a reload.
        saveMindToData(player, mind);
    }

    /** 召唤后的短窗口内，追加数量的说法会解析为上一次召唤的单位；其他闲聊不继承旧单位。 */
    private static boolean hasRecentSummonContext(
            PlayerMind mind,
            long now,
            String playerText
    ) {
        // Requires a non-blank last summon unit recorded on this mind.
        if (mind == null || mind.lastSummonUnit == null || mind.lastSummonUnit.isBlank()) {
            return false;
        }
        // The window is 1200 ticks, 60 seconds at 20 ticks per second. A tick earlier than the
        // summon tick, as after a time reset, also fails.
        if (now < mind.lastSummonTick || now - mind.lastSummonTick > 1200L) {
            return false;
        }
        String text = normalizeText(playerText);
        // Text longer than 80 characters counts as general chat and does not inherit the old unit.
        if (text.isBlank() || text.length() > 80) {
            return false;
        }
        // Matches a digit or Chinese numeral run followed by 只 or 个, for example "再来3只" or "两个",
        // or one of the listed quantity phrases.
        return text.matches(".*([0-9]+|[零一二两三四五六七八九十百]+)(只|个).*")
                || text.contains("几只") || text.contains("多少只")
                || text.contains("再来点") || text.contains("多来点");
    }

    public static void syncMindStats(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return;
        }
        // Identity repair runs before reading state so the entity lookup below sees corrected mind
        // identities.
        MindIdentityManager.repairLoadedMindGirlIdentities(player.server);
        var worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());

        PlayerMind mind = getMind(player, mindId);
        Entity activeEntity = MindIdentityManager.findMindEntity(player.server, mindId);
        // Human form holds when the live entity is humanoid or the stored meta state is 4, even
        // when no entity is loaded.
        boolean humanForm = activeEntity instanceof HumanoidMindEntity
                || worldData.getMetaState(mindId) == 4;
        String targetPos = humanForm
                ? "未找到 (可能已化为图腾)"
                : "未找到 (可能已战死或休眠)";
        // A loaded entity refreshes the remembered location. Otherwise the last known position
        // replaces the default text, which then remains only when no position was ever stored.
        if (activeEntity != null) {
            worldData.rememberMindLocation(mindId, activeEntity);
            targetPos = String.format(
                    "[%s] X:%d Y:%d Z:%d",
                    activeEntity.level().dimension().location().getPath(),
                    (int) activeEntity.getX(),
                    (int) activeEntity.getY(),
                    (int) activeEntity.getZ()
            );
        } else {
            String lastKnown = worldData.getLastKnownMindPosition(mindId);
            if (lastKnown != null) targetPos = lastKnown;
        }

        boolean detailed = MindIdentityManager.shouldShowIdentityDetails(player.server);
        // Without detailed identity display the real name is hidden behind the generic form label.
        String name = detailed
                ? worldData.getMindName(mindId)
                : (humanForm ? "心智娘" : "心智");
        // The known-mind count is floored at 1, so the client never receives a total of zero.
        player.connection.send(new Sporeai.SyncStatsPayload(
                mind.affection.get(),
                worldData.getMindInfectionPoints(mindId),
                worldData.getPlayerPoints(player.getUUID()),
                name,
                MindIdentityManager.shortId(mindId),
                mindId.toString(),
                Math.max(1, worldData.getKnownMindIds().size()),
                detailed,
                humanForm,
                targetPos
        ));
    }

    /**
     * Clearing both fields lets the next request go out immediately after a success.
     */
    private static void resetAiFailureBackoff(PlayerMind mind) {
        mind.consecutiveAiFailures = 0;
        mind.aiRetryNotBeforeTick = 0;
    }

    /**
     * 有上限的指数退避：15秒、30秒、60秒……最高10分钟，避免 API 故障时把额度烧干。
     */
    private static void recordAiFailure(ServerPlayer player, PlayerMind mind, String reason) {
        if (player == null || mind == null || mind.invalidated) {
            return;
        }
        // The failure count is capped at 8, and the shift is capped at 5. Worked numbers: 1→15s,
        // 2→30s, 3→60s, 4→120s, 5→240s, 6 or more→480s, which stays under the 600s bound.
        mind.consecutiveAiFailures = Math.min(8, mind.consecutiveAiFailures + 1);
        long delaySeconds = Math.min(600L, 15L << Math.min(5, mind.consecutiveAiFailures - 1));
        // Seconds become ticks at 20 per second, so the first failure delays retries by 300 ticks.
        mind.aiRetryNotBeforeTick = player.serverLevel().getGameTime() + delaySeconds * 20L;
        System.err.println("[Spore AI] " + reason + "，连续失败 "
                + mind.consecutiveAiFailures + " 次；暂停重试 " + delaySeconds + " 秒，防止重复消耗 API 额度。");
    }

    private static void executeSummonUnit(
            ServerPlayer player,
            String unitId,
            int count,
            boolean allowOverdraft,
            boolean playerChatOrigin
    ) {
        UUID feedbackMind = MindIdentityManager.resolveActiveMind(player);
        // Ids are trimmed and lowercased, and bare names get the spore namespace: " Zombie "
        // becomes "spore:zombie".
        String cleanId = unitId.trim().toLowerCase(Locale.ROOT);
        if (!cleanId.contains(":")) cleanId = "spore:" + cleanId;
        if (!SporeUnitCatalog.isDeployableUnit(cleanId)) {
            MindActionFeedbackService.send(player, feedbackMind,
                    MindActionFeedbackRules.rejected(
                            MindActionFeedbackRules.Kind.SUMMON, "invalid_unit"),
                    Component.translatable("spore_ai.text.daf1e35ee905", new Object[]{cleanId}));
            return;
        }

        ResourceLocation loc = ResourceLocation.tryParse(cleanId);
        if (loc != null && BuiltInRegistries.ENTITY_TYPE.containsKey(loc)) {
            // Cost per unit falls back to 10 when the brain reports zero or less. The count is
            // clamped to 1 through 8, so a request for 12 units at cost 10 asks for 80.
            int baseCost = HiveBrain.INSTANCE.getDeploymentCost(cleanId);
            if (baseCost <= 0) baseCost = 10;
            int actualCount = Math.max(1, Math.min(count, 8));
            int request = baseCost * actualCount;
            // A null payment means the nutrients could not be reserved; nothing spawns and the
            // player gets the shortfall detail.
            ActionNutrientPayment payment = ActionNutrientPayment.begin(
                    player, feedbackMind, request, allowOverdraft);
            if (payment == null) {
                sendSystemFailure(player, Component.translatable(
                        "spore_ai.text.400b5e740659",
                        request, SporeEntityCatalog.displayName(cleanId))
                        .append(" ").append(MindActionFeedbackService.nutrientDetail(
                                player, feedbackMind, request)),
                        feedbackMind, MindActionFeedbackRules.rejected(
                                MindActionFeedbackRules.Kind.SUMMON, "nutrients"));
                return;
            }
            int spawnedCount = 0;
            ServerLevel level = player.serverLevel();
            // Payment is closed in finally, whether all, some or none of the units were added or
            // an insertion threw.
            try {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(loc);
                if (type == null) {
                    MindActionFeedbackService.send(player, feedbackMind,
                            MindActionFeedbackRules.rejected(
                                    MindActionFeedbackRules.Kind.SUMMON, "invalid_unit"),
                            Component.translatable("spore_ai.text.97f9633b98cc", new Object[]{cleanId}));
                    return;
                }
                for (int i = 0; i < actualCount; i++) {
                    // Each unit gets its own spot 2.5 to 5.5 blocks from the player, chosen by
                    // getSafeSpawnPosNear.
                    Vec3 spawnPos = getSafeSpawnPosNear(level, player, 2.5 + Math.random() * 3.0);
                    Entity spawned = type.create(level);
                    if (spawned instanceof Mob mob) {
                        // The yaw is set 180 degrees from the player's facing.
                        mob.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot() + 180.0F, 0.0F);
                        MindIdentityManager.markHelper(mob, player);
                        LivingEntity attacker = player.getLastHurtByMob();
                        // A living attacker that last hurt the player and is within 32 blocks is
                        // preferred as the target; otherwise a living mob the player last hurt is
                        // used.
                        if (attacker != null && attacker.isAlive() && attacker.distanceTo(player) < 32.0D) {
                            mob.setTarget(attacker);
                        } else if (player.getLastHurtMob() != null && player.getLastHurtMob().isAlive()) {
                            mob.setTarget(player.getLastHurtMob());
                        }
                        // Cost is charged per unit only after the world accepts the entity; a
                        // rejected mob is discarded and not paid for.
                        if (level.addFreshEntity(mob)) {
                            payment.delivered(baseCost);
                            spawnedCount++;
                            spawnEmergeEffect(level, spawnPos, mob);
                            // Only chat-originated summons count toward the personal combat
                            // support achievement, one call per spawned mob.
                            if (playerChatOrigin) {
                                UUID deployedMindId = MindIdentityManager.getHelperMindId(mob);
                                MindWarAchievementManager.onPersonalCombatSupportDeployed(
                                        level, deployedMindId, cleanId, 1, level.getGameTime());
                            }
                        } else {
                            mob.discard();
                        }
                    }
                }
            } catch (RuntimeException failure) {
                LogUtils.getLogger().warn("Ordinary summon insertion failed", failure);
            } finally {
                payment.close();
            }
            // The last-summon fields feed hasRecentSummonContext and are updated only when at
            // least one unit actually spawned.
            if (spawnedCount > 0) {
                PlayerMind summonMind = getMind(player);
                if (summonMind != null) {
                    summonMind.lastSummonUnit = cleanId;
                    summonMind.lastSummonTick = level.getGameTime();
                }
            }

            MindActionFeedbackRules.Outcome outcome = MindActionFeedbackRules.spawned(
                    MindActionFeedbackRules.Kind.SUMMON, actualCount, spawnedCount);
            if (spawnedCount == 0) {
                MindActionFeedbackService.paid(
                        player, feedbackMind, outcome,
                        Component.translatable("spore_ai.text.78856663ed30"), payment);
                return;
            }
            // A full spawn uses the count message; a partial one reports how many of the requested
            // units were inserted.
            Component detail = spawnedCount == actualCount
                    ? Component.translatable(
                    "spore_ai.text.4c58aba48333",
                    spawnedCount, SporeEntityCatalog.displayName(cleanId))
                    : MindActionFeedbackService.inserted(
                    outcome, SporeEntityCatalog.displayName(cleanId));
            MindActionFeedbackService.paid(player, feedbackMind, outcome, detail, payment);
        } else {
            MindActionFeedbackService.send(player, feedbackMind,
                    MindActionFeedbackRules.rejected(
                            MindActionFeedbackRules.Kind.SUMMON, "invalid_unit"),
                    Component.translatable("spore_ai.text.97f9633b98cc", new Object[]{cleanId}));
        }
    }

    private static void executeWishCatchAnimal(ServerPlayer player, String animalId, boolean allowOverdraft,
            PlayerMind mind) {
        UUID feedbackMind = mind.mindId;
        // Ids without a namespace default to vanilla, so " Cow " becomes "minecraft:cow", while
        // "spore:x" keeps its namespace.
        String cleanId = animalId.trim().toLowerCase(Locale.ROOT);
        if (!cleanId.contains(":")) {
            cleanId = "minecraft:" + cleanId;
        }

        ResourceLocation loc = ResourceLocation.tryParse(cleanId);
        // Unparsable and unregistered ids both fail here, before any payment is begun, so nothing
        // is charged for them.
        if (loc == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(loc)
                || BuiltInRegistries.ENTITY_TYPE.get(loc).getCategory() == MobCategory.MONSTER) {
            MindActionFeedbackService.failed(player, feedbackMind, MindActionFeedbackRules.Kind.HUNT,
                    "invalid_target", Component.translatable("spore_ai.text.cd1fdad6807b", cleanId));
            return;
        }

        int cost = 50;
        // A null payment is reported as insufficient nutrients for the 50 cost and ends the wish.
        ActionNutrientPayment payment = ActionNutrientPayment.begin(player, feedbackMind, cost, allowOverdraft);
        if (payment == null) {
            MindActionFeedbackService.insufficient(player, feedbackMind, MindActionFeedbackRules.Kind.HUNT, cost);
            return;
        }

        // The default of one delivery is the live-prey case, and the meat branch raises it to two;
        // hunter is declared outside the try so finally can clean it up.
        int requestedDeliveries = 1;
        int delivered = 0;
        Mob hunter = null;
        try {
            ServerLevel level = player.serverLevel();
            Vec3 spawnPos = getSafeSpawnPosNear(level, player, 3.0);
            String[] hunters = { "spore:scamper", "spore:leaper" };
            String chosenHunter = hunters[ThreadLocalRandom.current().nextInt(hunters.length)];
            EntityType<?> hType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(chosenHunter));
            // Early returns inside the try still run finally, which closes the payment and reports
            // zero deliveries.
            if (hType == null)
                return;
            Entity spawnedHunter = hType.create(level);
            if (!(spawnedHunter instanceof Mob hunterMob))
                return;
            hunter = hunterMob;
            // A yaw of player rotation plus 180 turns the hunter to face back toward the player.
            hunterMob.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot() + 180, 0);
            MindIdentityManager.markHelperForMind(hunterMob, feedbackMind, player.getUUID());
            hunterMob.addTag("spore_courier");
            makeDeliveryProp(hunterMob);
            hunterMob.getLookControl().setLookAt(player, 360.0F, 360.0F);

            // If the hunter cannot be added, delivered stays 0 while hunter is set, so finally
            // discards it.
            if (!level.addFreshEntity(hunterMob))
                return;
            spawnEmergeEffect(level, spawnPos, hunterMob);
            // Removing any entry with the same UUID first keeps one entry per hunter; the deadline
            // is 60 ticks after the current game time.
            mind.tempMinions.removeIf(m -> m.entityId.equals(hunterMob.getUUID()));
            mind.tempMinions.add(new TempMinion(hunterMob.getUUID(), level.getGameTime() + 60L));

            // Most hunts bring the prey back alive; the rest drop meat and bones instead.
            boolean bringLive = ThreadLocalRandom.current().nextDouble() < 0.7;
            if (!bringLive) {
                requestedDeliveries = 2;
                Item meatItem = Items.BEEF;
                // The meat is chosen by substring of the id and defaults to beef: "minecraft:pig"
                // gives porkchops, while "minecraft:cow" or any unmatched id gives beef.
                if (cleanId.contains("pig"))
                    meatItem = Items.PORKCHOP;
                else if (cleanId.contains("sheep"))
                    meatItem = Items.MUTTON;
                else if (cleanId.contains("chicken"))
                    meatItem = Items.CHICKEN;
                else if (cleanId.contains("rabbit"))
                    meatItem = Items.RABBIT;
                // nextInt(2, 5) excludes the upper bound, giving 2 to 4 meat; the bones get 1 or
                // 2.
                int amount = ThreadLocalRandom.current().nextInt(2, 5);
                ItemStack meatStack = new ItemStack(meatItem, amount);
                ItemStack boneStack = new ItemStack(Items.BONE, ThreadLocalRandom.current().nextInt(1, 3));
                ItemEntity meatEntity = new ItemEntity(level, spawnPos.x, spawnPos.y + 0.5D, spawnPos.z, meatStack);
                ItemEntity boneEntity = new ItemEntity(level, spawnPos.x, spawnPos.y + 0.5D, spawnPos.z, boneStack);
                if (level.addFreshEntity(meatEntity)) {
                    // The cost is split across the two drops, 50/2 = 25 for meat and 50 - 25 = 25
                    // for bones; with an odd cost the remainder goes to the bones, so the shares
                    // always sum to cost.
                    payment.delivered(cost / 2);
                    delivered++;
                } else {
                    meatEntity.discard();
                }
                if (level.addFreshEntity(boneEntity)) {
                    payment.delivered(cost - (cost / 2));
                    delivered++;
                } else {
                    boneEntity.discard();
                }
                level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, spawnPos.x, spawnPos.y + 0.5D, spawnPos.z, 40,
                        0.3D, 0.3D, 0.3D, 0.2D);
                level.playSound(null, BlockPos.containing(spawnPos), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE,
                        1.5F, 0.5F);
                player.displayClientMessage(Component.translatable("spore_ai.text.4dc269773531")
                        .withStyle(ChatFormatting.ITALIC), true);
                // This return skips the live-prey path; finally still closes the payment and
                // reports two requested deliveries.
                return;
            }
            EntityType<?> preyType = BuiltInRegistries.ENTITY_TYPE.get(loc);
            if (preyType == null)
                return;
            Entity prey = preyType.create(level);
            if (!(prey instanceof LivingEntity livingPrey))
                return;
            livingPrey.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot(), 0);
            if (level.addFreshEntity(livingPrey)) {
                payment.delivered(cost);
                delivered++;
                float maxHealth = livingPrey.getMaxHealth();
                // Health drops to 30% of max with a floor of 1: max 10 gives 3, and max 3 gives 1
                // rather than 0.9.
                livingPrey.setHealth(Math.max(1.0F, maxHealth * 0.3F));
                // Amplifier 4 is Slowness V, and both effects last 200 ticks and are non-ambient,
                // without particles or icon.
                livingPrey.addEffect(
                        new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 4, false, false, false));
                livingPrey.addEffect(
                        new MobEffectInstance(MobEffects.BLINDNESS, 200, 0, false, false, false));
                level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, spawnPos.x, spawnPos.y + 0.5D, spawnPos.z, 20,
                        0.3D, 0.3D, 0.3D, 0.1D);
                player.displayClientMessage(Component.translatable("spore_ai.text.c7a514b02d5e")
                        .withStyle(ChatFormatting.ITALIC), true);
            } else {
                livingPrey.discard();
            }
        } catch (RuntimeException failure) {
            LogUtils.getLogger().warn("Hunting delivery failed", failure);
        } finally {
            // Closing happens on every path, including early returns and caught failures.
            payment.close();
            // A hunter that delivered nothing is removed right away.
            if (delivered == 0 && hunter != null) {
                // The temp-minion entry is removed along with the entity, so the list keeps no
                // entry for a discarded hunter.
                UUID hunterId = hunter.getUUID();
                mind.tempMinions.removeIf(t -> t.entityId.equals(hunterId));
                hunter.discard();
            }
            // Feedback always fires, carrying both counts and the payment, so partial meat-or-bone
            // deliveries show as 1 of 2.
            MindActionFeedbackService.completed(player, feedbackMind, MindActionFeedbackRules.Kind.HUNT,
                    requestedDeliveries, delivered,
                    Component.translatable("spore_ai.action_feedback.hunt_delivery", delivered, requestedDeliveries),
                    payment);
        }
    }

    /**
     * Returns false only when the reply is null, blank, carries the missing-API-key marker, or
     * throws while being parsed or applied; every other path returns true, including a suppressed
     * duplicate. worldActionsAllowed gates every world effect and the pending-action record.
     * capability.executeActions() gates metamorphosis and whether the reply is broadcast. A
     * non-null audienceMemoryRevisions limits which players still receive the reply.
     */
    private static boolean executeDecision(ServerPlayer player, PlayerMind mind, HiveBrain.BrainState brain,
                                           String rawResponse, MindDialogueRules.Capability capability,
                                           PromptRouteDecision decision, boolean worldActionsAllowed,
                                           boolean requestPlayerChatOrigin,
                                           AIConversationOrigin conversationOrigin,
                                           String explicitCatalogUnitId,
                                           Map<UUID, Long> audienceMemoryRevisions) {
        // Rejected replies leave lastRawResponse and lastResponseTime untouched, so the next call
        // is not compared against them.
        if (rawResponse == null || rawResponse.trim().isEmpty() || rawResponse.contains("API KEY没有设置")) return false;
        // An identical raw reply within 60 game ticks counts as already handled: it reports
        // success but produces no chat, actions or state changes. Example: the last reply was
        // processed at tick 1000; the same text at tick 1059 is dropped, and at tick 1060 it is
        // processed again. The window is not extended by dropped repeats.
        if (rawResponse.equals(mind.lastRawResponse) && player.serverLevel().getGameTime() - mind.lastResponseTime < 60) return true;
        // Recorded before parsing, so a reply that then fails still becomes the last one, and an
        // immediate resend of it is skipped as a duplicate.
        mind.lastRawResponse = rawResponse;
        mind.lastResponseTime = player.serverLevel().getGameTime();
        try {
            JsonObject json = JsonParser.parseString(rawResponse).getAsJsonObject();
            if (json.has("choices")) {
                // Only the first choice is read. A missing message or content field throws into
                // the catch below, which returns false.
                String content = json.getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message").get("content").getAsString();
                // Keep only the outermost JSON object of the message content.
                int start = content.indexOf('{');
                int end = content.lastIndexOf('}');
                // Example: content x{a}y gives start 1 and end 3, so substring(1, 4) keeps {a}.
                // With no braces, the whole text is parsed as it is.
                if (start != -1 && end != -1 && start <= end) {
                    content = content.substring(start, end + 1);
                }
                // Without a choices key, the outer object itself is taken as the decision, so both
                // wrapped and bare replies are accepted.
                json = JsonParser.parseString(content).getAsJsonObject();
            }
            boolean respond = getBoolean(json, "respond", false);
            // The reply stays empty unless respond is true, so the keyword checks further down see
            // no text in that case.
            String response = respond ? getString(json, "response", "") : "";
            mind.lastMood = getString(json, "mood", "CALM");
            // Upper-cased with Locale.ROOT so the comparisons against SCOUT, OBSERVE and the rest
            // don't depend on the server locale.
            String action = getString(json, "action", "OBSERVE").toUpperCase(Locale.ROOT);
            String role = getString(json, "role", "scout");
            String unit = getString(json, "unit", "");
            // Normalises the model's free-form unit name to a catalogue id before the later
            // contains checks run against it.
            unit = SporeEntityCatalog.fuzzyMatchId(unit);
            int count = getInt(json, "count", 1);
            // A zero or negative count becomes 1, so a named unit always requests at least one.
            if (count <= 0) count = 1;
            int distance = getInt(json, "distance", 0);
            String memory = getString(json, "memory", "");
            String wishItem = getString(json, "wish_item", "");
            int wishItemCount = getInt(json, "wish_item_count", 1);
            String wishBuff = getString(json, "wish_buff", "");
            int wishBuffLevel = getInt(json, "wish_buff_level", 0);
            boolean wishSummonEnchanter = getBoolean(json, "wish_summon_enchanter", false);
            boolean wishSummonSacrificer = getBoolean(json, "wish_summon_sacrificer", false);
            String wishEnchantId = getString(json, "wish_enchant_id", "");
            int wishEnchantLevel = getInt(json, "wish_enchant_level", 0);
            String wishCalamity = getString(json, "wish_calamity", "");
            wishCalamity = SporeEntityCatalog.fuzzyMatchId(wishCalamity);
            // A natural-language mention may identify a catalogue unit without
            // the optional structured unit field.  Keep this separate from the
            // model-owned field, and only use it when neither structured
            // helper summon nor hazard deployment already claimed the slot.  The
            // gate below still enforces current authority and affection rules.
            String catalogGroundedResponseUnitId = unit.isBlank() && wishCalamity.isBlank()
                    ? SporeEntityCatalog.resolveAllowedUnitMention(response) : "";
            // The result replaces both unit and wishCalamity, so every check below works on the
            // resolved values rather than on the raw model fields.
            ExplicitSummonActionResolver.Resolution explicitSummon = ExplicitSummonActionResolver.resolve(
                    decision, explicitCatalogUnitId, catalogGroundedResponseUnitId, unit, wishCalamity);
            unit = explicitSummon.unit();
            wishCalamity = explicitSummon.calamity();
            String wishAssassinate = getString(json, "wish_assassinate", "");
            String wishCatchAnimal = getString(json, "wish_catch_animal", "");
            boolean recallHelpers = getBoolean(json, "recall_helpers", false);
            // A RECALL capability on the route forces a recall even when the model left
            // recall_helpers false, but only while world actions are allowed.
            if (worldActionsAllowed && decision != null && decision.capabilities().contains(AIActionCapability.RECALL)) {
                recallHelpers = true;
            }

            // An enchant request must name the enchantment and its level.
            // If the model omits either, ask for the missing detail.
            boolean incompleteEnchant = decision != null && decision.capabilities().contains(AIActionCapability.ENCHANT)
                    && (wishEnchantId.isBlank() || wishEnchantLevel <= 0);
            // The follow-up question is added only when the reply lacks all of the asking words
            // for what, which kind and what level. An empty reply becomes the question alone.
            // Example: on an ENCHANT route with wish_enchant_level 0 and a plain agreeing reply,
            // the question is appended.
            if (incompleteEnchant && !response.contains("什么") && !response.contains("哪种")
                    && !response.contains("几级") && !response.contains("多少级")) {
                response = response.isBlank() ? "可以。你想要什么附魔、几级？"
                        : response + " 你想要什么附魔、几级？";
            }
            // Tells the pending-action rules and the feedback service whether the model actually
            // asked for something. An enchant counts only with both an id and a positive level,
            // and an action or target_pos on its own never counts.
            boolean actionPayloadPresent = !unit.isBlank() || !wishItem.isBlank() || !wishBuff.isBlank()
                    || wishSummonEnchanter || wishSummonSacrificer
                    || (!wishEnchantId.isBlank() && wishEnchantLevel > 0)
                    || !wishCalamity.isBlank() || !wishAssassinate.isBlank()
                    || !wishCatchAnimal.isBlank() || recallHelpers;
            // The previous transaction is kept so feedback can compare old and new. When world
            // actions are off, the pending action is cleared to null.
            PendingActionTransaction previousPendingAction = mind.pendingAction;
            mind.pendingAction = worldActionsAllowed ? PendingActionTransactionRules.afterModelResponse(
                    decision, actionPayloadPresent, response, player.serverLevel().getGameTime()) : null;
            // World data always comes from the overworld, so a mind's meta state is the same
            // whatever dimension the player is in.
            HiveWorldData data = HiveWorldData.get(player.server.overworld());
            int metaState = data.getMetaState(mind.mindId);
            // Only meta states 0 and 4 leave the mind a body that can carry out actions.
            boolean feedbackBodyReady = metaState == 0 || metaState == 4;
            // The authority detail is used only when the blocked reason is authority; any other
            // reason gets the body-unavailable text.
            MindActionFeedbackRules.blocked(decision, requestPlayerChatOrigin, worldActionsAllowed,
                    feedbackBodyReady).ifPresent(result -> MindActionFeedbackService.send(
                            player, mind.mindId, result, result.reason().equals("authority")
                            ? MindActionFeedbackService.authorityDetail(player, mind.mindId)
                            : Component.translatable("spore_ai.action_feedback.body_unavailable")));
            MindActionFeedbackService.response(player, mind.mindId, decision, requestPlayerChatOrigin,
                    worldActionsAllowed && feedbackBodyReady, actionPayloadPresent, previousPendingAction,
                    mind.pendingAction, player.serverLevel().getGameTime());
            String metaDecision = getString(json, "meta_decision", "").trim().toUpperCase(Locale.ROOT);
            // Uses contains rather than equals, so any meta_decision holding this token grants the
            // advancement.
            if (worldActionsAllowed && metaDecision.contains("CIALLO")) {
                grantAdvancement(player, "ciallo_greeting");
            }

            // --- 變身判定 ---
            if (capability.executeActions() && metaState == 1) {
                String combinedDecision = metaDecision + "_" + action;
                if (combinedDecision.contains("COWARD")) {
                        mind.affection.remove(50.0);
                        syncAffection(player, mind);
                } else if (combinedDecision.contains("BETRAYAL")) {
                    mind.affection.set(-100.0);
                    syncAffection(player, mind);
                    executeWishCalamity(player, "spore:sieger", true, false);
                } else if (combinedDecision.contains("NEUTRAL")) {
                    grantAdvancement(player, "metamorphosis_neutral");
                    metaDecision = "ACCEPT";
                    player.displayClientMessage(Component.translatable("spore_ai.text.1c5687b8e020").withStyle(ChatFormatting.ITALIC), true);
                } else if (combinedDecision.contains("REJECT") || combinedDecision.contains("DENY") || combinedDecision.contains("REFUSE") || combinedDecision.contains("DECLINE")) {
                    grantAdvancement(player, "metamorphosis_reject");
                    metaDecision = "DENY";
                } else if (combinedDecision.contains("ACCEPT") || combinedDecision.contains("AGREE") || combinedDecision.contains("YES")) {
                    metaDecision = "ACCEPT";
                }
                // When no keyword matched and meta_decision was blank, any action other than
                // OBSERVE is passed on as the decision itself.
                if (metaDecision.isBlank() && !action.equals("OBSERVE")) metaDecision = action;
                // Exceptions from processing the decision are swallowed, so the reply and the
                // remaining steps still run.
                try { MetamorphosisManager.processMetaDecision(metaDecision, player, data); } catch (Exception ignored) {}
            }

            // Reply text can turn a matching unit summon into a helper wish. An evoker, delusioner
            // or illusioner unit plus a sacrifice-related character sets the sacrificer wish. The
            // next check does the same for the enchanter with an evoker, delusioner or witch unit
            // and enchant-related words.
            if (worldActionsAllowed && !wishSummonSacrificer && (unit.contains("evoker") || unit.contains("delusioner") || unit.contains("illusioner")) && (response.contains("祭") || response.contains("献") || response.contains("贡"))) {
                wishSummonSacrificer = true;
            }
            if (worldActionsAllowed && !wishSummonEnchanter && (unit.contains("evoker") || unit.contains("delusioner") || unit.contains("witch")) && (response.contains("附魔") || response.contains("强化"))) {
                wishSummonEnchanter = true;
            }

            // Once a helper wish is set, a unit of the same kind is dropped so it isn't also
            // summoned as an ordinary unit. The checks below clear unit the same way when it
            // overlaps an item wish, a buff wish or a SCOUT action.
            if ((wishSummonEnchanter || wishSummonSacrificer) && (unit.contains("delusioner") || unit.contains("evoker") || unit.contains("witch"))) {
                unit = "";
            }
            if (!wishItem.isBlank() && unit.contains("vigil")) {
                unit = "";
            }
            if (!wishBuff.isBlank() && (unit.contains("braurei") || unit.contains("spitter"))) {
                unit = "";
            }
            if (action.equals("SCOUT") && (unit.contains("vigil") || unit.contains("scamper") || unit.contains("scout"))) {
                unit = "";
            }

            // Meta states 1 to 3 and a disallowed world both wipe every action field, so the
            // blocks below see no wishes. metaDecision is not reset here; it is forced to NONE
            // only when actions can't execute.
            if (metaState == 1 || metaState == 2 || metaState == 3) {
                action = "OBSERVE"; unit = ""; wishItem = ""; wishBuff = ""; wishSummonEnchanter = false; wishSummonSacrificer = false; wishEnchantId = ""; wishCalamity = ""; wishAssassinate = ""; wishCatchAnimal = ""; recallHelpers = false;
            }

            if (!worldActionsAllowed) {
                action = "OBSERVE"; unit = ""; wishItem = ""; wishBuff = ""; wishSummonEnchanter = false; wishSummonSacrificer = false; wishEnchantId = ""; wishCalamity = ""; wishAssassinate = ""; wishCatchAnimal = ""; recallHelpers = false;
            }
            if (!capability.executeActions()) metaDecision = "NONE";

            Vec3 targetPos = null;
            // Missing coordinates fall back to the player's own position. A target_pos that isn't
            // an object leaves targetPos null, which disables scouting below.
            if (json.has("target_pos") && json.get("target_pos").isJsonObject()) {
                JsonObject posObj = json.getAsJsonObject("target_pos");
                double tx = posObj.has("x") ? posObj.get("x").getAsDouble() : player.getX();
                double ty = posObj.has("y") ? posObj.get("y").getAsDouble() : player.getY();
                double tz = posObj.has("z") ? posObj.get("z").getAsDouble() : player.getZ();
                targetPos = new Vec3(tx, ty, tz);
            }

            // Recall runs before any wish and regardless of affection. Clearing the flag keeps it
            // out of the affection failure check below.
            if (worldActionsAllowed && recallHelpers) {
                recallOwnedHelpers(player, mind);
                recallHelpers = false;
            }

            // The main wish block needs affection at or above the yandere threshold, cast to int,
            // and meta state 0 or 4. Each wish present runs on its own, so one reply can trigger
            // several.
            if (worldActionsAllowed && mind.affection.get() >= (int) HiveConfig.YANDERE_AFFECTION_THRESHOLD.get() && (metaState == 0 || metaState == 4)) {
                boolean didWish = false;
                // Clearing unit after the summon means the later HiveBrain.executeAction receives
                // no unit and doesn't summon the same unit again.
                if (!unit.isBlank()) { executeSummonUnit(player, unit, count, true, requestPlayerChatOrigin); unit = ""; didWish = true; }
                if (!wishItem.isBlank()) { executeWishItem(player, wishItem, wishItemCount, true); didWish = true; }
                if (!wishBuff.isBlank()) { executeWishBuff(player, wishBuff, wishBuffLevel, true); didWish = true; }
                // When an enchant is also requested, ensureEnchanterAvailable is called again
                // below, and its boolean there decides whether the enchant runs.
                if (wishSummonEnchanter) { ensureEnchanterAvailable(player, mind, true); didWish = true; }
                if (wishSummonSacrificer) { executeSummonSacrificer(player, mind); didWish = true; }
                if (!wishCatchAnimal.isBlank()) { executeWishCatchAnimal(player, wishCatchAnimal, true, mind); didWish = true; }
                if (action.equals("SCOUT") && targetPos != null) executeDispatchScout(player, targetPos, mind);
                if (!wishEnchantId.isBlank() && wishEnchantLevel > 0) {
                    if (ensureEnchanterAvailable(player, mind, true)) {
                        executeWishEnchant(player, mind, wishEnchantId, wishEnchantLevel);
                    } else {
                        MindActionFeedbackService.failed(player, mind.mindId, MindActionFeedbackRules.Kind.ENCHANT,
                                "helper_unavailable",
                                Component.translatable("spore_ai.text.b8b51f4ffde8"));
                    }
                    didWish = true;
                }
                if (!wishAssassinate.isBlank()) { 
                    ServerPlayer targetPlayer = null;
                    // Player names are compared case-insensitively against the trimmed wish text,
                    // and the first match wins.
                    for (ServerPlayer p : player.server.getPlayerList().getPlayers()) {
                        if (p.getName().getString().equalsIgnoreCase(wishAssassinate.trim())) { targetPlayer = p; break; }
                    }
                    // The requesting player cannot be the target.
                    if (targetPlayer != null && !targetPlayer.getUUID().equals(player.getUUID())) {
                        executeWishAssassinate(player, targetPlayer, mind);
                        didWish = true;
                    } else {
                        MindActionFeedbackService.failed(player, mind.mindId,
                                MindActionFeedbackRules.Kind.ASSASSINATE, "invalid_target",
                                Component.translatable("spore_ai.text.939043884a0b"));
                    }
                }
                // After any wish, movement actions fall back to OBSERVE so the hive doesn't also
                // move units for the same reply. A scout already dispatched above is unaffected.
                if (didWish && (action.equals("SCOUT") || action.equals("STALK") || action.equals("REINFORCE") || action.equals("ASSAULT"))) {
                    action = "OBSERVE";
                }
            } else if (worldActionsAllowed && (!wishAssassinate.isBlank() || !wishCalamity.isBlank() || !wishItem.isBlank() || !wishBuff.isBlank() || wishSummonEnchanter || wishSummonSacrificer || !wishCatchAnimal.isBlank() || !unit.isBlank() || recallHelpers)) {
                // Below the threshold, an affection failure is reported for any wish except recall
                // and calamity. The feedback kind comes from the route's capability only when the
                // route has exactly one; otherwise it is the generic ACTION kind.
                if (!wishAssassinate.isBlank() || !wishItem.isBlank() || !wishBuff.isBlank()
                        || wishSummonEnchanter || wishSummonSacrificer
                        || !wishCatchAnimal.isBlank() || !unit.isBlank()) {
                    MindActionFeedbackService.failed(player, mind.mindId,
                            decision != null && decision.capabilities().size() == 1
                                    ? MindActionFeedbackRules.forCapability(decision.capabilities().iterator().next())
                                            .orElse(MindActionFeedbackRules.Kind.ACTION)
                                    : MindActionFeedbackRules.Kind.ACTION, "affection",
                            Component.translatable("spore_ai.text.5f1f0ead8804", HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()));
                }
                // Clearing unit keeps HiveBrain.executeAction from summoning what affection just
                // refused.
                unit = "";
            }

            // Calamity uses its own threshold and is checked separately from the main wish block.
            // Its last argument is true only for a player chat request whose route carries
            // CALAMITY or SUMMON.
            if (worldActionsAllowed && !wishCalamity.isBlank() && mind.affection.get() >= (int) HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get() && (metaState == 0 || metaState == 4)) {
                executeWishCalamity(player, wishCalamity, true,
                        requestPlayerChatOrigin && decision != null
                                && (decision.capabilities().contains(AIActionCapability.CALAMITY)
                                || decision.capabilities().contains(AIActionCapability.SUMMON)));
            } else if (worldActionsAllowed && !wishCalamity.isBlank() && mind.affection.get() < (int) HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get()) {
                MindActionFeedbackService.failed(player, mind.mindId, MindActionFeedbackRules.Kind.CALAMITY,
                        "affection",
                        Component.translatable("spore_ai.text.a9a4c8e4ddeb", HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get()));
            }

            // Long-term memory is stored even when world actions are disallowed.
            if (!memory.isBlank()) rememberLongTerm(mind, memory);

            // True only with a calamity wish still set. That field was cleared when world actions
            // are off, so this is then false.
            boolean isCalamityText = mind.affection.get() >= (int) HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get() && !wishCalamity.isBlank();
            // If sanitizing leaves nothing, no message is sent or recorded, but the mind is still
            // saved below.
            String cleanResponse = sanitizeChat(response, mind);
            if (!cleanResponse.isBlank() && (boolean) HiveConfig.ENABLE_CHAT.get()) {
                ChatFormatting[] formats = MindReplyStyle.formats(player.server, mind.mindId, isCalamityText);
                String botName = MindIdentityManager.getContextualDisplayName(player.server, mind.mindId, metaState == 4);
                Component msg;
                // In multiplayer mode the tag also names the addressed player, because the same
                // line may reach everyone sharing the mind.
                if ((boolean) HiveConfig.ENABLE_MULTIPLAYER.get()) {
                    msg = Component.literal("[" + botName + " -> " + player.getName().getString() + "] " + cleanResponse).withStyle(formats);
                } else {
                    msg = Component.literal("[" + botName + "] " + cleanResponse).withStyle(formats);
                }
                if (!capability.executeActions()) {
                    // Without action capability the reply goes only to the requesting player.
                    player.sendSystemMessage(msg);
                    recordProactiveChatSuccess(player, mind, conversationOrigin);
                    MindDialogueServer.record(player, mind.mindId, mind.conversation.getTurns(),
                            MindDialogueJournal.Kind.HIVE, cleanResponse);
                    mind.conversation.addHive(cleanResponse);
                    mind.lastHiveMessage = cleanResponse;
                    // History is capped at the five newest replies by dropping from the front.
                    mind.recentHiveMessages.addLast(cleanResponse);
                    while (mind.recentHiveMessages.size() > 5) mind.recentHiveMessages.removeFirst();
                    mind.tracking.onHiveSpeech(player.serverLevel().getGameTime());
                } else {
                    // Every online player whose active mind is this mind receives the reply, and
                    // each one's own PlayerMind records the turn.
                    for (ServerPlayer p : player.serverLevel().getServer().getPlayerList().getPlayers()) {
                        UUID playerMindId = MindIdentityManager.resolveActiveMind(p);
                        if (!mind.mindId.equals(playerMindId)) continue;
                        PlayerMind pMind = getMind(p);
                        if (pMind == null) continue;
                        // With an audience snapshot, skip players missing from it or
                        // whose mind memory revision no longer matches.
                        if (audienceMemoryRevisions != null) {
                            // A player absent from the snapshot, or whose revision is no longer
                            // accepted, gets neither the message nor the conversation turn.
                            Long expectedMemory = audienceMemoryRevisions.get(p.getUUID());
                            if (expectedMemory == null
                                    || !pMind.memoryRevision.accepts(expectedMemory, pMind.invalidated)) continue;
                        }
                        p.sendSystemMessage(msg);
                        // Humanization and the proactive streak are counted once, for the
                        // requesting player only.
                        if (p.getUUID().equals(player.getUUID())) {
                            if (worldActionsAllowed && requestPlayerChatOrigin) {
                                MindHumanizationService.onConversation(player, mind.mindId);
                            }
                            recordProactiveChatSuccess(player, mind, conversationOrigin);
                        }
                        MindDialogueServer.record(p, pMind.mindId, pMind.conversation.getTurns(),
                                MindDialogueJournal.Kind.HIVE, cleanResponse);
                        pMind.conversation.addHive(cleanResponse);
                        // Recent-message history and speech tracking are updated
                        // only for the player who made the request.
                        if (p.getUUID().equals(player.getUUID())) {
                            pMind.lastHiveMessage = cleanResponse;
                            pMind.recentHiveMessages.addLast(cleanResponse);
                            while (pMind.recentHiveMessages.size() > 5) pMind.recentHiveMessages.removeFirst();
                            pMind.tracking.onHiveSpeech(player.serverLevel().getGameTime());
                        }
                    }
                }
            }

            // Saved before the action checks, so mood, affection, the pending action and history
            // persist even when the action is then reduced to OBSERVE.
            saveMindToData(player, mind);
            if (!isAllowedAction(action)) action = "OBSERVE";
            // Outside the overworld only OBSERVE, TAUNT and RETREAT survive.
            if (player.level().dimension() != Level.OVERWORLD && !action.equals("OBSERVE") && !action.equals("TAUNT") && !action.equals("RETREAT")) {
                action = "OBSERVE";
            }
            // A permanently dead mind gets OBSERVE with no unit and a count of 0, whatever was
            // chosen earlier.
            if (data.isPermanentlyDead(mind.mindId)) {
                action = "OBSERVE"; unit = ""; count = 0;
            }
            if (worldActionsAllowed) HiveBrain.INSTANCE.executeAction(player, action, role, unit, count, distance, mind.relationship, brain, mind.tracking, mind.affection, targetPos);
            // The under-attack flag is cleared once game time reaches protoAttackUntil. This check
            // runs only when processing succeeds.
            if (mind.protoUnderAttack && player.serverLevel().getGameTime() >= mind.protoAttackUntil) {
                mind.protoUnderAttack = false;
            }
            return true;
        } catch (Exception e) {
            System.err.println("[Spore AI] AI JSON处理失败：" + e.getMessage());
            // Action-route chat requests also get a processing_error feedback that names the
            // exception class; other failures are only logged to stderr.
            if (requestPlayerChatOrigin && decision != null && decision.route() == AIRequestRoute.ACTION) {
                MindActionFeedbackService.failed(player, mind.mindId, MindActionFeedbackRules.Kind.ACTION,
                        "processing_error", Component.translatable(
                                "spore_ai.action_feedback.processing_error", e.getClass().getSimpleName()));
            }
            return false;
        }
    }

    /**
     * Counts only proactive ambient replies while affection is at or above the yandere threshold.
     * The achievement is granted whenever recordProactiveChat returns true for this mind, player
     * and tick.
     */
    private static void recordProactiveChatSuccess(ServerPlayer player, PlayerMind mind, AIConversationOrigin origin) {
        if (player == null || mind == null || origin != AIConversationOrigin.PROACTIVE_AMBIENT) return;
        if (mind.affection.get() < (int) HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) return;
        MindAchievementWorldData achievementData = MindAchievementWorldData.get(player.serverLevel().getServer().overworld());
        if (achievementData.recordProactiveChat(mind.mindId, player.getUUID(), player.serverLevel().getGameTime())) {
            MindAchievementService.grantToPlayer(player, "proactive_chat_streak");
        }
    }

    /**
     * Event-driven form: not a player chat origin, an empty explicit catalogue id and no audience
     * snapshot, so every player sharing the mind receives any reply.
     */
    private static boolean executeDecision(ServerPlayer player, PlayerMind mind, HiveBrain.BrainState brain,
                                           String rawResponse, MindDialogueRules.Capability capability,
                                           PromptRouteDecision decision, boolean worldActionsAllowed) {
        return executeDecision(player, mind, brain, rawResponse, capability, decision, worldActionsAllowed, false,
                AIConversationOrigin.EVENT_DRIVEN, "", null);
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

    /**
     * Returns true only when the calamity itself reports success. Every rejection returns false,
     * and most rejections also send feedback to the player first.
     */
    public static boolean requestOfflineCalamity(ServerPlayer player, OfflineCalamityRequestRules.Request input) {
        // isSameThread keeps world changes on the server thread. Comparing with getPlayer(uuid)
        // rejects a stale ServerPlayer object, such as one left behind after a respawn or relog,
        // because the player list holds only the current instance.
        if (player == null || input == null || !player.server.isSameThread()
                || player.server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return false;
        }
        if (input.kind() != OfflineCalamityRequestRules.Kind.CALAMITY) {
            return false;
        }
        // Rebuilds a command string from the id and parses it again, so only an id that the shared
        // parser accepts reaches execution. The canonical minimumRequest.id() is used from here
        // on, not input.id().
        var minimumRequest = OfflineCalamityRequestRules.parse("request calamity " + input.id());
        if (minimumRequest.kind() != OfflineCalamityRequestRules.Kind.CALAMITY) {
            return false;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        var feedback = MindActionFeedbackRules.Kind.CALAMITY;
        // While AI mode has captured the server, offline requests are refused with a plain message
        // and no per-mind feedback record.
        if (AIModeRuntime.capture(player.server) != null) {
            player.sendSystemMessage(
                    Component.translatable("spore_ai.offline_item.mode"));
            return false;
        }
        // A missing mind and missing authority share one failure path. The detail text tells them
        // apart.
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, feedback, "authority",
                    mindId == null ? Component.translatable("spore_ai.action_feedback.no_mind")
                            : MindActionFeedbackService.authorityDetail(player, mindId));
            return false;
        }
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        int meta = data.getMetaState(mindId);
        // Only metamorphosis states 0 and 4 allow actions. Any other value blocks the request.
        if (meta != 0 && meta != 4) {
            MindActionFeedbackService.failed(player, mindId, feedback, "metamorphosis",
                    Component.translatable("spore_ai.offline_support.metamorphosis"));
            return false;
        }
        PlayerMind mind = getMind(player, mindId);
        // Calamity uses its own affection threshold. Buffs, enchants, items and most support
        // actions use the yandere threshold instead.
        if (mind.affection.get() < HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get()) {
            MindActionFeedbackService.failed(player, mindId, feedback, "affection",
                    Component.translatable("spore_ai.text.a9a4c8e4ddeb",
                            HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get()));
            return false;
        }
        // Admission is checked last, so a request rejected by any earlier gate never reaches
        // OfflineItemRequests.
        if (!OfflineItemRequests.admit(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, feedback, "cooldown",
                    Component.translatable("spore_ai.offline_support.cooldown"));
            return false;
        }
        return executeWishCalamity(player, minimumRequest.id(), true, true).success();
    }

    /**
     * Handles both buff and enchant requests. For an enchant the level is clamped to the
     * enchantment's maximum, and a free enchanter must exist before the enchant runs.
     */
    public static boolean requestOfflineEffect(ServerPlayer player, OfflineEffectRequestRules.Request input) {
        if (player == null || input == null || !player.server.isSameThread()
                || player.server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return false;
        }
        boolean enchantment = input.kind() == OfflineEffectRequestRules.Kind.ENCHANT;
        if (!enchantment && input.kind() != OfflineEffectRequestRules.Kind.BUFF) {
            return false;
        }
        // Re-parsing the rebuilt command must yield the same kind as the input. Otherwise the help
        // text is shown, for example when the level or id does not survive parsing.
        var minimumRequest = OfflineEffectRequestRules.parse((enchantment ? "request enchant " : "request buff ")
                + input.id() + " " + input.level());
        if (minimumRequest.kind() != input.kind()) {
            player.sendSystemMessage(
                    Component.translatable("spore_ai.offline_effect.help"));
            return false;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        var feedback = enchantment ? MindActionFeedbackRules.Kind.ENCHANT : MindActionFeedbackRules.Kind.BUFF;
        if (AIModeRuntime.capture(player.server) != null) {
            player.sendSystemMessage(
                    Component.translatable("spore_ai.offline_item.mode"));
            return false;
        }
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, feedback, "authority",
                    mindId == null ? Component.translatable("spore_ai.action_feedback.no_mind")
                            : MindActionFeedbackService.authorityDetail(player, mindId));
            return false;
        }
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        int meta = data.getMetaState(mindId);
        if (meta != 0 && meta != 4) {
            MindActionFeedbackService.failed(player, mindId, feedback, "metamorphosis",
                    Component.translatable("spore_ai.offline_support.metamorphosis"));
            return false;
        }
        PlayerMind mind = getMind(player, mindId);
        if (mind.affection.get() < HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
            MindActionFeedbackService.failed(player, mindId, feedback, "affection",
                    Component.translatable("spore_ai.text.5f1f0ead8804",
                            HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()));
            return false;
        }
        int level = minimumRequest.level();
        if (enchantment) {
            // Looks up the enchantment in the level's dynamic registry. An unknown id gives
            // maximum 0 and is rejected. A known one caps the level, so a request for level 10 of
            // an enchantment with maximum 5 proceeds at 5.
            var registry = player.serverLevel().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
            int maximum = registry.getHolder(ResourceLocation.parse(minimumRequest.id()))
                    .map(holder -> holder.value().getMaxLevel()).orElse(0);
            if (maximum < 1) {
                MindActionFeedbackService.failed(player, mindId, feedback, "invalid_enchantment",
                        Component.translatable("spore_ai.text.e4df84ef685d",
                                minimumRequest.id()));
                return false;
            }
            level = Math.min(level, maximum);
        }
        // The enchantment is validated before admission, so an invalid enchantment id never
        // reaches OfflineItemRequests.
        if (!OfflineItemRequests.admit(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, feedback, "cooldown",
                    Component.translatable("spore_ai.offline_support.cooldown"));
            return false;
        }
        if (enchantment) {
            // If no enchanter can be provided, the request returns false after admission has
            // already been passed.
            if (!ensureEnchanterAvailable(player, mind, true))
                return false;
            executeWishEnchant(player, mind, minimumRequest.id(), level);
        } else
            executeWishBuff(player, minimumRequest.id(), level, true);
        return true;
    }

    /**
     * NONE and null are refused before any lookup. RECALL is the only kind that skips the
     * affection requirement.
     */
    public static boolean requestOfflineSupport(ServerPlayer player, OfflineSupportRequestRules.Kind request) {
        if (request == null || request == OfflineSupportRequestRules.Kind.NONE || player == null
                || !player.server.isSameThread() || player.server.getPlayerList().getPlayer(player.getUUID()) != player)
            return false;
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        var feedback = switch (request) {
            case ENCHANTER -> MindActionFeedbackRules.Kind.ENCHANTER;
            case SACRIFICER -> MindActionFeedbackRules.Kind.SACRIFICE;
            case RECALL -> MindActionFeedbackRules.Kind.RECALL;
            // Only reachable for kinds other than the three named ones, because NONE was rejected
            // above.
            default -> MindActionFeedbackRules.Kind.RECALL;
        };
        if (AIModeRuntime.capture(player.server) != null) {
            player.sendSystemMessage(
                    Component.translatable("spore_ai.offline_item.mode"));
            return false;
        }
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, feedback, "authority",
                    mindId == null ? Component.translatable("spore_ai.action_feedback.no_mind")
                            : MindActionFeedbackService.authorityDetail(player, mindId));
            return false;
        }
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        int meta = data.getMetaState(mindId);
        if (meta != 0 && meta != 4) {
            MindActionFeedbackService.failed(player, mindId, feedback, "metamorphosis",
                    Component.translatable("spore_ai.offline_support.metamorphosis"));
            return false;
        }
        PlayerMind mind = getMind(player, mindId);
        if (request != OfflineSupportRequestRules.Kind.RECALL
                && mind.affection.get() < HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
            MindActionFeedbackService.failed(player, mindId, feedback, "affection",
                    Component.translatable("spore_ai.text.5f1f0ead8804",
                            HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()));
            return false;
        }
        if (!OfflineItemRequests.admit(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, feedback, "cooldown",
                    Component.translatable("spore_ai.offline_support.cooldown"));
            return false;
        }
        // ENCHANTER passes back whether an enchanter is available. SACRIFICER and RECALL always
        // report true once they are called.
        switch (request) {
            case ENCHANTER -> {
                return ensureEnchanterAvailable(player, mind, true);
            }
            case SACRIFICER -> executeSummonSacrificer(player, mind);
            case RECALL -> recallOwnedHelpers(player, mind);
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * The item and count are parsed before the authority check, so a badly formed request gets the
     * help text even when the player has no mind.
     */
    public static boolean requestOfflineItem(ServerPlayer player, String item, int count) {
        if (player == null || !player.server.isSameThread() || player.server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return false;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (AIModeRuntime.capture(player.server) != null) {
            player.sendSystemMessage(
                    Component.translatable("spore_ai.offline_item.mode"));
            return false;
        }
        // Joins item and count into a command line and reuses the shared parser. canonical.item()
        // and canonical.count() are what get delivered.
        OfflineItemRequestRules.Request canonical = OfflineItemRequestRules.parse("request item " + item + " " + count);
        if (canonical.kind() != OfflineItemRequestRules.Kind.ITEM) {
            player.sendSystemMessage(
                    Component.translatable("spore_ai.offline_item.help"));
            return false;
        }
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, MindActionFeedbackRules.Kind.ITEM, "authority",
                    mindId == null ? Component.translatable("spore_ai.action_feedback.no_mind")
                            : MindActionFeedbackService.authorityDetail(player, mindId));
            return false;
        }
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        int meta = data.getMetaState(mindId);
        if (meta != 0 && meta != 4) {
            MindActionFeedbackService.failed(player, mindId, MindActionFeedbackRules.Kind.ITEM, "metamorphosis",
                    Component.translatable("spore_ai.offline_item.metamorphosis"));
            return false;
        }
        if (getAffection(player, mindId) < HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
            MindActionFeedbackService.failed(player, mindId, MindActionFeedbackRules.Kind.ITEM, "affection",
                    Component.translatable("spore_ai.text.5f1f0ead8804",
                            HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()));
            return false;
        }
        ResourceLocation id = ResourceLocation.tryParse(canonical.item());
        // Rejects ids that fail to parse, are not registered, or resolve to air, which would make
        // an empty stack.
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)
                || BuiltInRegistries.ITEM.get(id) == Items.AIR) {
            MindActionFeedbackService.failed(player, mindId, MindActionFeedbackRules.Kind.ITEM, "invalid_item",
                    Component.translatable("spore_ai.text.3c4ba1715fd8"));
            return false;
        }
        if (!OfflineItemRequests.admit(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, MindActionFeedbackRules.Kind.ITEM, "cooldown",
                    Component.translatable("spore_ai.offline_item.cooldown"));
            return false;
        }
        executeWishItem(player, canonical.item(), canonical.count(), true);
        return true;
    }

    /**
     * Delivers an item stack by spawning a courier mob beside the player, which throws the stack
     * toward them. Payment is charged only once the item entity is in the world. Any early return
     * or exception still runs the finally block, which closes the payment, removes an undelivered
     * courier and reports the outcome.
     */
    private static void executeWishItem(ServerPlayer player, String itemStr, int requestedCount, boolean allowOverdraft) {
        UUID feedbackMind = MindIdentityManager.resolveActiveMind(player);
        String cleanItem = itemStr.trim();
        // Ids without a namespace default to minecraft, so stone becomes minecraft:stone.
        if (!cleanItem.contains(":"))
            cleanItem = "minecraft:" + cleanItem;

        ResourceLocation itemLoc = ResourceLocation.tryParse(cleanItem);
        if (itemLoc == null || !BuiltInRegistries.ITEM.containsKey(itemLoc)) {
            MindActionFeedbackService.send(player, feedbackMind,
                    MindActionFeedbackRules.rejected(MindActionFeedbackRules.Kind.ITEM, "invalid_item"),
                    Component.translatable("spore_ai.text.3c4ba1715fd8"));
            return;
        }
        Item itemObj = BuiltInRegistries.ITEM.get(itemLoc);
        // Clamps the count to between 1 and one default stack. A request for 0 gives 1, and a
        // request for 100 of a 64-stack item gives 64.
        int finalCount = Math.max(1, Math.min(requestedCount, itemObj.getDefaultMaxStackSize()));
        // Cost scales linearly. For example, a per-item cost of 5 for 64 items charges 320.
        int totalCost = getItemCost(itemObj) * finalCount;

        ActionNutrientPayment payment = ActionNutrientPayment.begin(player, feedbackMind, totalCost, allowOverdraft);
        // A null payment means the nutrients could not be reserved, so nothing is spawned and only
        // an insufficient-nutrients message is sent.
        if (payment == null) {
            MindActionFeedbackService.insufficient(player, feedbackMind, MindActionFeedbackRules.Kind.ITEM,
                    totalCost);
            return;
        }
        boolean itemDelivered = false;
        Mob deliveryCourier = null;
        try {
            ServerLevel level = player.serverLevel();
            Vec3 spawnPos = getSafeSpawnPosNear(level, player, 2.5);

            EntityType<?> vigilType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:vigil"));
            if (vigilType == null) {
                return;
            }

            Entity spawned = vigilType.create(level);
            if (!(spawned instanceof Mob courier)) {
                return;
            }
            deliveryCourier = courier;
            // Round-trips the courier through its own NBT so that the Variant field is set by the
            // entity's load logic rather than by a direct setter.
            CompoundTag tag = new CompoundTag();
            courier.saveWithoutId(tag);
            tag.putInt("Variant", 2);
            courier.load(tag);
            // Yaw is the player's yaw plus 180 degrees, so the courier faces the player.
            courier.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot() + 180f, 0);

            MindIdentityManager.markHelper(courier, player);
            courier.addTag("spore_courier");
            makeDeliveryProp(courier);

            courier.getLookControl().setLookAt(player, 360, 360);
            // The result of adding the courier is not checked. Delivery success depends only on
            // the item entity below.
            level.addFreshEntity(courier);

            ItemStack stack = new ItemStack(itemObj, finalCount);
            // The stack starts 1.5 blocks above the courier's feet and is thrown toward the
            // player's eyes.
            ItemEntity itemEntity = new ItemEntity(level, spawnPos.x, spawnPos.y + 1.5, spawnPos.z, stack);
            // The direction to the eyes is normalized and scaled to 0.35. The extra 0.3 upward
            // velocity below gives the throw an arc.
            Vec3 throwDir = player.getEyePosition().subtract(spawnPos.x, spawnPos.y + 1.5, spawnPos.z).normalize()
                    .scale(0.35);
            itemEntity.setDeltaMovement(throwDir.x, throwDir.y + 0.3, throwDir.z);
            // A pickup delay of 10 ticks stops the stack from being grabbed the instant it spawns.
            itemEntity.setPickUpDelay(10);
            // If the world refuses the item, returning here leaves itemDelivered false. The
            // finally block then discards the courier and reports zero delivered.
            if (!level.addFreshEntity(itemEntity))
                return;
            itemDelivered = true;
            // Charges the full cost only after the stack is actually in the world.
            payment.delivered(totalCost);
            spawnEmergeEffect(level, spawnPos, courier);

            // Occasionally leave a sign with a complaint at the delivery spot
            if (ThreadLocalRandom.current().nextDouble() < 0.2) { // 20% chance
                BlockPos signPos = BlockPos.containing(spawnPos);
                // Flag 3 notifies neighbours and sends the change to clients. The sign replaces
                // whatever block occupies the spawn position.
                level.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);
                String[][] complaints = {
                        { "spore_ai.text.f7fa18ddd3d0", "spore_ai.text.48e90bc739e5", "spore_ai.text.99ca46b4c417", "spore_ai.text.f96b7a0e0b23" },
                        { "spore_ai.text.570de3cc3f37", "spore_ai.text.9e5403f2cbf0", "spore_ai.text.22be6114fdc4", "spore_ai.text.5c0e16362133" },
                        { "spore_ai.text.6d066dbf2007", "spore_ai.text.1897f2555621", "spore_ai.text.55a29643f810", "spore_ai.text.d4694b4b1d62" },
                        { "spore_ai.text.05c72a0395e5", "spore_ai.text.e1afe420c7d6", "spore_ai.text.f34f5fc63665", "spore_ai.text.944bd38f43f4" }
                };
                // Picks one of four sets of four translation keys, one key for each line of the
                // sign.
                String[] selectedComplaint = complaints[ThreadLocalRandom.current().nextInt(complaints.length)];
                try {
                    // Runs at permission level 4 with output suppressed, so the data commands
                    // succeed and print nothing.
                    CommandSourceStack source = player.server.createCommandSourceStack().withLevel(level)
                            .withPermission(4).withSuppressedOutput();
                    for (int i = 0; i < selectedComplaint.length; i++) {
                        // Writes the message at index i (0 to 3) of the sign's front text as a
                        // translatable JSON component.
                        String signCmd = String.format(Locale.ROOT,
                                "data modify block %d %d %d front_text.messages[%d] set value '{\"translate\":\"%s\"}'",
                                signPos.getX(), signPos.getY(), signPos.getZ(), i, selectedComplaint[i]);
                        player.server.getCommands().performPrefixedCommand(source, signCmd);
                    }
                } catch (Exception e) {
                    // the sign text is cosmetic; failures are ignored
                }
            }

            // Stores the courier under the mind it was marked for, and falls back to the player's
            // default mind when the helper has no mind id.
            UUID courierMindId = MindIdentityManager.getHelperMindId(courier);
            PlayerMind courierMind = courierMindId == null ? getMind(player) : getMind(player, courierMindId);
            // The item is already delivered at this point, so this return still produces success
            // feedback.
            if (courierMind == null)
                return;
            // Removes any earlier entry for the same UUID so that the courier has only one despawn
            // record.
            courierMind.tempMinions.removeIf(m -> m.entityId.equals(courier.getUUID()));
            // The courier expires 400 ticks after spawning, which is 20 seconds at the normal 20
            // ticks per second.
            courierMind.tempMinions.add(new TempMinion(courier.getUUID(), level.getGameTime() + 400));
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("Item delivery insertion failed", e);
        } finally {
            payment.close();
            // An undelivered courier is removed so that no orphan helper stays behind after a
            // failed delivery.
            if (!itemDelivered && deliveryCourier != null)
                deliveryCourier.discard();
            // Reports finalCount requested against finalCount or 0 delivered, matching the
            // itemDelivered flag.
            MindActionFeedbackRules.Outcome outcome = MindActionFeedbackRules.spawned(
                    MindActionFeedbackRules.Kind.ITEM, finalCount, itemDelivered ? finalCount : 0);
            MindActionFeedbackService.paid(player, feedbackMind, outcome,
                    itemDelivered
                            ? MindActionFeedbackService.inserted(outcome, itemObj.getDescription())
                            : Component.translatable("spore_ai.action_feedback.spawn_failed"),
                    payment);
        }
    }

    /**
     * Spawns up to five hostile units around the target player, each marked as a helper of the
     * mind, and charges per unit that actually joins the world. Overdraft is allowed.
     */
    private static void executeWishAssassinate(ServerPlayer player, ServerPlayer targetPlayer, PlayerMind mind) {
        UUID feedbackMind = mind.mindId;
        int cost = 500; // Heavy cost for assassination
        ActionNutrientPayment payment = ActionNutrientPayment.begin(player, feedbackMind, cost, true);
        if (payment == null) {
            MindActionFeedbackService.insufficient(player, feedbackMind,
                    MindActionFeedbackRules.Kind.ASSASSINATE, cost);
            return;
        }
        int delivered = 0;
        try {
            ServerLevel targetLevel = targetPlayer.serverLevel();
            String[] pkUnits = { "spore:knight", "spore:wendigo", "spore:vanguard" };
            // Each of the five slots is tried once. A missing type, a non-Mob entity or a refused
            // spawn leaves that slot empty and unpaid.
            for (int i = 0; i < 5; i++) { // Five pursuers around the target
                String unitId = pkUnits[ThreadLocalRandom.current().nextInt(pkUnits.length)];
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(unitId));
                Entity entity = type == null ? null : type.create(targetLevel);
                if (entity instanceof Mob mob) {
                    // Offsets x and z by up to 8 blocks either way of the target.
                    double x = targetPlayer.getX() + (ThreadLocalRandom.current().nextDouble() - 0.5) * 16.0;
                    double z = targetPlayer.getZ() + (ThreadLocalRandom.current().nextDouble() - 0.5) * 16.0;
                    // Places the unit one block above the highest motion-blocking, non-leaf block
                    // at that column.
                    double y = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) x, (int) z) + 1;
                    mob.moveTo(x, y, z, 0.0F, 0.0F);
                    mob.setTarget(targetPlayer);
                    // Marks the unit for the paying mind, with the requesting player as owner.
                    MindIdentityManager.markHelperForMind(mob, feedbackMind, player.getUUID());
                    if (targetLevel.addFreshEntity(mob)) {
                        // Each spawned unit pays one fifth of the cost, so 3 of 5 spawned settles
                        // 300 of 500.
                        payment.delivered(cost / 5);
                        delivered++;
                        targetLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER, x, y, z, 2, 0, 0, 0, 0);
                    } else {
                        mob.discard();
                    }
                }
            }
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("Pursuit deployment failed", e);
        } finally {
            // The payment is always closed, and feedback reports the delivered count out of 5 even
            // after an exception.
            payment.close();
            MindActionFeedbackService.completed(player, feedbackMind,
                    MindActionFeedbackRules.Kind.ASSASSINATE, 5, delivered,
                    Component.translatable("spore_ai.action_feedback.pursuit_deployed", delivered, 5,
                            targetPlayer.getName()),
                    payment);
        }
    }

    /**
     * Shorthand for settling a pending enchant with the reason cancelled.
     */
    private static ActionNutrientPayment finishPendingEnchant(PlayerMind mind, boolean delivered) {
        return finishPendingEnchant(mind, delivered, "cancelled");
    }

    // Clears the pending enchant state and settles its payment, if any
    private static ActionNutrientPayment finishPendingEnchant(PlayerMind mind, boolean delivered, String reason) {
        // Reads the payment and cost before clearing them. The mind's pending fields are always
        // reset, even when there is no payment to settle.
        ActionNutrientPayment payment = mind.pendingEnchantPayment;
        int cost = mind.pendingEnchantCost;
        mind.pendingEnchantPayment = null;
        mind.pendingEnchantId = "";
        mind.pendingEnchantLevel = 0;
        mind.pendingEnchantCost = 0;
        if (payment == null)
            return null;
        // Only a delivered enchant charges the stored cost. Otherwise the payment is closed with
        // nothing delivered.
        if (delivered)
            payment.delivered(cost);
        payment.close();
        // Delivery maps to SUCCEEDED, the reason enchant_rejected maps to FAILED, and every other
        // reason maps to CANCELLED.
        MindActionFeedbackRules.Stage stage = delivered ? MindActionFeedbackRules.Stage.SUCCEEDED
                : reason.equals("enchant_rejected") ? MindActionFeedbackRules.Stage.FAILED
                        : MindActionFeedbackRules.Stage.CANCELLED;
        // Records a one-unit outcome with an empty reason on success, so observers see the same
        // stage as the feedback.
        payment.observeSettlement(new MindActionFeedbackRules.Outcome(MindActionFeedbackRules.Kind.ENCHANT, stage, 1,
                delivered ? 1 : 0, delivered ? "" : reason));
        return payment;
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
        cleaned = cleaned.replaceAll("^(?im)(\\[心智娘\\]|\\[心智\\]|心智娘|心智|雏形蜂巢思维)[:：\\s]*", "");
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
