package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.common.EventBusSubscriber;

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
     * Records what started the next AI exchange; replaceTextMemory resets it to EVENT_DRIVEN after
     * an import.
     */
    private enum AIConversationOrigin {
        PLAYER_CHAT,
        EVENT_DRIVEN,
        PROACTIVE_AMBIENT
    }

    /**
     * Runtime cache of per-player mind state. Entries are removed by forgetCachedMind, and their
     * invalidated flag is set at that point so that references still held elsewhere can detect the
     * removal.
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
        String state = personality.profile(mindId) + '\n' + personality.styleTraits(mindId)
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

}
