/*
 * Drives the per-player conversation loop for hive minds, turns AI replies into actions, and keeps
 * per-player mind state. The main think overload checks that a request is allowed and snapshots
 * pending events. It then routes the prompt, picks memories and a unit catalog, and builds the
 * request plan and prompt. It sends the request asynchronously and hops back to the server thread
 * to apply the reply. MINDS holds each PlayerMind, and its aiRequestInFlight flag, failure
 * backoff, memory revision and last-summon fields are the state shared between the request path,
 * speech recording, stats sync and summoning.
 */
package com.sx.sporeaimod;
import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.AIModeEpoch;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.LongTermMemorySelector;
import com.sx.sporeaimod.ai.PendingActionRoutingCoordinator;
import com.sx.sporeaimod.ai.PromptRouteDecision;
import com.sx.sporeaimod.ai.PromptRouter;
import com.sx.sporeaimod.ai.ReplyLanguagePolicy;
import com.sx.sporeaimod.ai.TokenRoutingIntegrationRules;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    /**
     * Where an AI conversation request was started from.
     */
    private enum AIConversationOrigin {
        /**
         * PLAYER_CHAT is also forced by think whenever the event snapshot holds a PLAYER_CHAT
         * event, whatever origin was queued.
         */
        PLAYER_CHAT,
        EVENT_DRIVEN,
        PROACTIVE_AMBIENT
    }

    /**
     * Holds one PlayerMind per mind and player pair. A reply is applied only if the entry for its
     * pair is still the same object that started the request, so replacing an entry drops any
     * reply still in flight.
     */
    private static final Map<MindPlayerKey, PlayerMind> MINDS = new HashMap<>();

    /**
     * Composite key, so the same mind seen by two players has two independent PlayerMind states.
     */
    private record MindPlayerKey(UUID mindId, UUID playerId) {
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
}
