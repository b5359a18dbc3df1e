/*
 * Turns one raw model reply into the hive mind's effects for a player. If the reply is a
 * chat-completion envelope, it is unwrapped from choices[0].message.content. Structured fields
 * such as action, unit, wishes, mood and memory are then read and filtered through authority,
 * metamorphosis state, affection thresholds and dimension before anything runs. Surviving wishes
 * are carried out directly, and the reply text is sanitized and sent to every online player who
 * shares the same active mind. The final movement action goes to HiveBrain. The seven-argument
 * overload serves event-driven calls. Per-player state lives in the PlayerMind passed in, and
 * server-wide state lives in HiveWorldData; both are written here.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.ExplicitSummonActionResolver;
import com.sx.sporeaimod.ai.PendingActionTransaction;
import com.sx.sporeaimod.ai.PendingActionTransactionRules;
import com.sx.sporeaimod.ai.PromptRouteDecision;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Registered on the NeoForge event bus under the spore_ai mod id. The class is final and every
 * member shown is static, so it holds no instance state.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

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

}
