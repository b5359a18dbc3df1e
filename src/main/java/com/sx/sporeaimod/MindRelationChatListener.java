/*
 * Watches player chat and, for each plain message, records which mind the player addressed, feeds
 * the message into provocation tracking and, when routing marks it as a ceasefire request,
 * registers a stand-down against one opposing mind. onServerChat runs the whole flow: the route
 * decides the attention kind and whether the ceasefire branch runs, selectOpponent finds the
 * opponent by mention, by name or short id in the text, or as the only live conflict, and
 * sendResult turns the service outcome into styled feedback. Ceasefire services are built lazily,
 * one per server object, in a shared map that server start and the clear methods reset or prune.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.PromptRouteDecision;
import com.sx.sporeaimod.ai.PromptRouter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Routes player chat to mind attention tracking, provocation tracking and
 * ceasefire requests against an opposing mind.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class MindRelationChatListener {

    /**
     * IdentityHashMap compares server keys by reference, so each server instance gets its own
     * service even if two servers compared equal.
     */
    private static final Map<MinecraftServer, MindCeasefireService> CEASEFIRE_SERVICES = new IdentityHashMap<>();

    private MindRelationChatListener() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Drops services and provocation state left from an earlier run, so a new server session
        // starts with no stand-downs or pending chat.
        CEASEFIRE_SERVICES.clear();
        ProtoProvocationSemanticBridge.clearAll();
    }

    /**
     * Highest priority makes this run before lower-priority chat listeners; it only reads the
     * event and never cancels it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerChat(ServerChatEvent event) {
        if (event == null || event.getPlayer() == null) {
            return;
        }
        ServerPlayer player = event.getPlayer();
        MinecraftServer server = player.serverLevel().getServer();
        if (server == null) {
            return;
        }
        // A null message becomes empty, which the blank check below drops.
        String message = event.getMessage() == null ? "" : event.getMessage().getString();
        // Messages that start with "!spore " after trimming, in any case, are left alone here;
        // "!spore" with no trailing space is still processed.
        if (message.isBlank() || message.trim().toLowerCase(Locale.ROOT).startsWith("!spore ")) {
            return;
        }

        UUID activeMindId = MindIdentityManager.resolveActiveMind(player);
        UUID mentionedMindId = MindIdentityManager.findMentionedMind(server, message);
        // Only the second flag, whether the player has an active mind, and the message text vary
        // between calls; the other inputs are fixed.
        PromptRouteDecision route = PromptRouter.route(new PromptRouter.RouteInput(false, activeMindId != null,
                false, message, List.of()));
        boolean ceasefire = route.capabilities().contains(AIActionCapability.CEASEFIRE);
        // A ceasefire always speaks for the active mind, since the opponent is found separately;
        // any other message is attributed to a mentioned mind first. Example: with active mind A,
        // "hi B" records attention on B, while a ceasefire request naming B records it on A.
        UUID subject = ceasefire ? activeMindId : mentionedMindId != null ? mentionedMindId : activeMindId;
        if (subject != null) {
            // An ACTION route counts as a wish unless it is a ceasefire; ceasefires and all other
            // routes count as plain chat.
            MindAttentionTracker.AttentionKind kind = route.route() == AIRequestRoute.ACTION && !ceasefire
                    ? MindAttentionTracker.AttentionKind.WISH
                    : MindAttentionTracker.AttentionKind.CHAT;
            MindAttentionTracker.global().record(player.getUUID(), subject, kind, player.serverLevel().getGameTime());
        }
        // Provocation tracking needs an active mind and skips ceasefire requests; the router's own
        // provocation guess is passed along as a fallback.
        if (activeMindId != null && !ceasefire) {
            boolean fallbackProvocation = PromptRouter.isProvocation(message);
            ProtoProvocationSemanticBridge.beginChat(player, activeMindId, message, fallbackProvocation);
        }
        // Only ceasefire requests from a player with an active mind go on past this point.
        if (activeMindId == null || !ceasefire) {
            return;
        }

        OpponentSelection selection = selectOpponent(server, activeMindId, message, mentionedMindId);
        // An unclear opponent produces a waiting notice and leaves the ceasefire service
        // untouched.
        if (selection.ambiguous()) {
            MindActionFeedbackService.send(player, activeMindId,
                    MindActionFeedbackRules.waiting(MindActionFeedbackRules.Kind.CEASEFIRE),
                    Component.translatable("spore_ai.text.77baa249c8b9"));
            return;
        }
        // No opponent found, neither named nor in conflict, is reported as a failure with reason
        // "no_opponent".
        if (selection.opponent() == null) {
            MindActionFeedbackService.failed(player, activeMindId,
                    MindActionFeedbackRules.Kind.CEASEFIRE, "no_opponent",
                    Component.translatable("spore_ai.text.4bf6d40d5ae5"));
            return;
        }

        // The first ceasefire on a server creates its service here.
        MindCeasefireService.Result result = serviceFor(server).registerStandDown(player.getUUID(),
                activeMindId, selection.opponent(), player.serverLevel().getGameTime());
        sendResult(player, server, activeMindId, selection.opponent(), result);
    }

    /**
     * Provocation state is always cleared; ceasefire state only when a service already exists, so
     * this never creates one and a null server clears only the bridge.
     */
    public static void clearMind(MinecraftServer server, UUID mindId) {
        ProtoProvocationSemanticBridge.clearMind(mindId);
        MindCeasefireService service = server == null ? null : CEASEFIRE_SERVICES.get(server);
        if (service != null) {
            service.clearMind(mindId);
        }
    }

    /**
     * Same pattern as clearMind, keyed by player instead of mind.
     */
    public static void clearPlayer(MinecraftServer server, UUID playerId) {
        ProtoProvocationSemanticBridge.clearPlayer(playerId);
        MindCeasefireService service = server == null ? null : CEASEFIRE_SERVICES.get(server);
        if (service != null) {
            service.clearPlayer(playerId);
        }
    }

    /**
     * Removing the service means the next ceasefire on this server builds a fresh one; the
     * provocation bridge is cleared as a whole, not per server.
     */
    public static void clearServer(MinecraftServer server) {
        ProtoProvocationSemanticBridge.clearAll();
        MindCeasefireService service = server == null ? null : CEASEFIRE_SERVICES.remove(server);
        if (service != null) {
            service.clearAll();
        }
    }

    private static MindCeasefireService serviceFor(MinecraftServer server) {
        return CEASEFIRE_SERVICES.computeIfAbsent(server, MindRelationChatListener::createService);
    }

    private static MindCeasefireService createService(MinecraftServer server) {
        // Every authority method reads config or overworld data at call time, so the service
        // always sees current settings, active minds, archive flags and relations.
        return new MindCeasefireService(new MindCeasefireService.Authority() {
            @Override
            public boolean enabled() {
                return MindConflictTuning.fromConfig().enabled();
            }

            @Override
            public UUID activeMindForPlayer(UUID playerId) {
                return HiveWorldData.get(server.overworld()).getActiveMind(playerId);
            }

            @Override
            public boolean archived(UUID mindId) {
                return MultiMindWorldData.get(server.overworld()).isArchived(mindId);
            }

            @Override
            public MindRelationState relationState(UUID firstMindId, UUID secondMindId) {
                MindRelationRecord relation = MultiMindWorldData.get(server.overworld())
                        .getRelation(firstMindId, secondMindId);
                // Minds with no stored relation are reported as NEUTRAL.
                return relation == null ? MindRelationState.NEUTRAL : relation.state();
            }

            // Returns true only if the feature is on, the pair was in CONFLICT, applying the event
            // changed the data, and the pair is now in TRUCE; an event that leaves them in
            // conflict returns false.
            @Override
            public boolean applyMutualCeasefire(UUID firstMindId, UUID secondMindId,
                                                UUID sourcePlayerId, long worldTime) {
                MindConflictTuning tuning = MindConflictTuning.fromConfig();
                if (!tuning.enabled()) {
                    return false;
                }
                MultiMindWorldData data = MultiMindWorldData.get(server.overworld());
                MindRelationRecord before = data.getRelation(firstMindId, secondMindId);
                if (before == null || before.state() != MindRelationState.CONFLICT) {
                    return false;
                }
                boolean changed = data.applyRelationEvent(new MindRelationEvent(
                        MindRelationEvent.Type.MUTUAL_CEASEFIRE, firstMindId, secondMindId,
                        sourcePlayerId, worldTime), tuning);
                MindRelationRecord after = data.getRelation(firstMindId, secondMindId);
                return changed && after != null && after.state() == MindRelationState.TRUCE;
            }
        });
    }

    /**
     * Resolves the opponent in order: the mention found by the caller, then names or "#shortid"
     * found in the text, then the single unarchived mind in conflict with the subject.
     */
    private static OpponentSelection selectOpponent(MinecraftServer server, UUID subjectMindId,
                                                    String message, UUID mentionedMindId) {
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(server.overworld());
        UUID explicit = mentionedMindId;
        if (explicit == null) {
            String lower = message == null ? "" : message.toLowerCase(Locale.ROOT);
            List<UUID> nameMatches = new ArrayList<>();
            for (UUID id : hive.getKnownMindIds()) {
                if (id == null || id.equals(subjectMindId)) {
                    continue;
                }
                String name = hive.getMindName(id);
                // && binds tighter than ||, so a blank name never matches while a "#" short id
                // match counts on its own; name matching is plain substring, so a short name can
                // match inside a longer word.
                if (!name.isBlank() && lower.contains(name.toLowerCase(Locale.ROOT))
                        || lower.contains("#" + MindIdentityManager.shortId(id).toLowerCase(Locale.ROOT))) {
                    nameMatches.add(id);
                }
            }
            // Two or more text matches make the choice ambiguous instead of picking one.
            if (nameMatches.size() > 1) {
                return new OpponentSelection(null, true);
            }
            if (nameMatches.size() == 1) {
                explicit = nameMatches.getFirst();
            }
        }
        if (explicit != null) {
            // The name scan skips the subject, but a mention from the caller may be the subject
            // itself; that case is treated as ambiguous.
            return explicit.equals(subjectMindId)
                    ? new OpponentSelection(null, true) : new OpponentSelection(explicit, false);
        }
        List<UUID> conflicts = new ArrayList<>();
        // Only relations in CONFLICT count; the other side is whichever id is not the subject, and
        // archived opponents are left out.
        for (MindRelationRecord relation : multi.getRelationsFor(subjectMindId)) {
            if (relation.state() != MindRelationState.CONFLICT) {
                continue;
            }
            UUID otherId = relation.firstMindId().equals(subjectMindId)
                    ? relation.secondMindId() : relation.firstMindId();
            if (!multi.isArchived(otherId)) {
                conflicts.add(otherId);
            }
        }
        conflicts.sort((left, right) -> left.toString().compareTo(right.toString()));
        // Exactly one conflict gives the opponent; none gives a null opponent that is not
        // ambiguous, which the caller reports as no_opponent; more than one is ambiguous.
        return conflicts.size() > 1 ? new OpponentSelection(null, true)
                : new OpponentSelection(conflicts.isEmpty() ? null : conflicts.getFirst(), false);
    }

    private static void sendResult(ServerPlayer player, MinecraftServer server,
                                   UUID subjectMindId, UUID opponentId,
                                   MindCeasefireService.Result result) {
        String subjectName = MindIdentityManager.getDisplayName(server, subjectMindId);
        String opponentName = MindIdentityManager.getDisplayName(server, opponentId);
        // Exhaustive over Result; only the one-sided and truce messages include the two mind
        // names.
        Component text = switch (result) {
            case ACCEPTED_ONE_SIDE -> Component.translatable(
                    "spore_ai.text.a358bb581d56", subjectName, opponentName)
                    .withStyle(ChatFormatting.YELLOW);
            case TRUCE_STARTED -> Component.translatable(
                    "spore_ai.text.f5b213244148", subjectName, opponentName)
                    .withStyle(ChatFormatting.GREEN);
            case NO_CONFLICT -> Component.translatable("spore_ai.text.c76e65b9b529")
                    .withStyle(ChatFormatting.GRAY);
            case AMBIGUOUS -> Component.translatable("spore_ai.text.9de46b1e2b45")
                    .withStyle(ChatFormatting.YELLOW);
            case ARCHIVED -> Component.translatable("spore_ai.text.576521dcded9")
                    .withStyle(ChatFormatting.GRAY);
            case DISABLED -> Component.translatable("spore_ai.text.68967300273c")
                    .withStyle(ChatFormatting.GRAY);
        };
        // NO_CONFLICT counts as success, since no fighting remains between the two minds.
        MindActionFeedbackRules.Stage stage = switch (result) {
            case ACCEPTED_ONE_SIDE -> MindActionFeedbackRules.Stage.ACCEPTED;
            case TRUCE_STARTED -> MindActionFeedbackRules.Stage.SUCCEEDED;
            case NO_CONFLICT -> MindActionFeedbackRules.Stage.SUCCEEDED;
            case AMBIGUOUS -> MindActionFeedbackRules.Stage.WAITING;
            case ARCHIVED, DISABLED -> MindActionFeedbackRules.Stage.FAILED;
        };
        // Each call reports one attempt and counts one success only for SUCCEEDED; the reason is
        // the lowercased result name, for example "truce_started".
        MindActionFeedbackService.send(player, subjectMindId,
                new MindActionFeedbackRules.Outcome(MindActionFeedbackRules.Kind.CEASEFIRE, stage,
                        1, stage == MindActionFeedbackRules.Stage.SUCCEEDED ? 1 : 0,
                        result.name().toLowerCase(Locale.ROOT)), text);
    }

    private record OpponentSelection(UUID opponent, boolean ambiguous) {
    }
}
