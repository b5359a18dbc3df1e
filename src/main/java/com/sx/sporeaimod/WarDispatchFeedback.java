/*
 * Builds chat feedback for war core-raid dispatches and decides whether a mind may start a new
 * one. Player messages wrap a translated detail in MindActionFeedbackService, with the feedback
 * rule taken from MindActionFeedbackRules. Progress and end notices go only to players whose
 * active mind is the raid's source mind or who are that mind's favored player. NOTIFIED remembers
 * which task IDs have already had their end announced, so clear and retain must run as the raid
 * list is reset or pruned.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class WarDispatchFeedback {
    private WarDispatchFeedback() {}

    /**
     * Task IDs whose end notice was already sent; shared across all levels and touched only by
     * ended, clear and retain.
     */
    private static final Set<UUID> NOTIFIED = new HashSet<>();

    /**
     * The reason becomes part of the translation key, so "cooldown" selects
     * spore_ai.dispatch.reason.cooldown and the result's arguments fill that entry's placeholders
     * inside the generic failure text.
     */
    public static Component message(WarDispatchResult result) {
        return Component.translatable("spore_ai.dispatch.failed",
                Component.translatable("spore_ai.dispatch.reason." + result.reason(), result.arguments().toArray()));
    }

    public static Component message(ServerPlayer player, WarDispatchResult result) {
        return MindActionFeedbackService.message(player.server, MindIdentityManager.resolveActiveMind(player),
                MindActionFeedbackRules.rejected(MindActionFeedbackRules.Kind.DISPATCH, result.reason()),
                message(result));
    }

    public static Component accepted(ServerPlayer player, int requested, Component detail) {
        return MindActionFeedbackService.message(player.server, MindIdentityManager.resolveActiveMind(player),
                MindActionFeedbackRules.acceptedDispatch(requested), detail);
    }

    public static Component progressMessage(ServerLevel level, WarCoreRaidRecord task) {
        return MindActionFeedbackService.message(level.getServer(), task.sourceMindId(),
                MindActionFeedbackRules.dispatchProgress(task.requestedUnits(), task.members().size()),
                Component.translatable("spore_ai.action_feedback.dispatch_progress",
                        task.members().size(), task.requestedUnits(), task.charged()));
    }

    /**
     * Hive data is always read from the overworld, whatever level the raid runs in; every other
     * player is skipped.
     */
    static void progress(ServerLevel level, WarCoreRaidRecord task) {
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            if (!task.sourceMindId().equals(hive.getActiveMind(p.getUUID()))
                    && !p.getUUID().equals(hive.getFavoredPlayer(task.sourceMindId()))) {
                continue;
            }
            MindActionFeedbackService.sendTask(p, task.sourceMindId(), task.taskId(),
                    MindActionFeedbackRules.dispatchProgress(task.requestedUnits(), task.members().size()),
                    Component.translatable("spore_ai.action_feedback.dispatch_progress",
                            task.members().size(), task.requestedUnits(), task.charged()));
        }
    }

    static void clear() {
        NOTIFIED.clear();
    }

    /**
     * Forgets IDs of tasks no longer in the given collection, so removed records stop occupying
     * the set.
     */
    static void retain(Collection<WarCoreRaidRecord> tasks) {
        NOTIFIED.retainAll(tasks.stream().map(WarCoreRaidRecord::taskId).toList());
    }

    /**
     * Announces an end at most once per task ID: add returns false for an ID already present, so
     * later calls send and log nothing until clear or retain removes it.
     */
    static void ended(ServerLevel level, WarCoreRaidRecord task, WarCoreRaidEndReason reason) {
        if (!NOTIFIED.add(task.taskId())) {
            return;
        }
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        MutableComponent detail = Component.translatable("spore_ai.dispatch.ended",
                hive.getMindName(task.sourceMindId()), hive.getMindName(task.targetMindId()),
                Component.translatable("spore_ai.core_raid.reason." + reason.name()), task.members().size(), task.charged());
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            if (task.sourceMindId().equals(hive.getActiveMind(p.getUUID()))
                    || p.getUUID().equals(hive.getFavoredPlayer(task.sourceMindId()))) {
                MindActionFeedbackService.sendTask(p, task.sourceMindId(), task.taskId(),
                        MindActionFeedbackRules.endedDispatch(reason.name(), task.members().size()), detail);
            }
        }
        LogUtils.getLogger().info("[CoreRaid] ended task={} source={} target={} reason={} members={} charged={}",
                task.taskId(), task.sourceMindId(), task.targetMindId(), reason, task.members().size(), task.charged());
    }

    /**
     * Checks run in a fixed order and the first failure wins: an active raid from this source,
     * then an unexpired cooldown, then the global active count reaching cap, then 256 existing
     * records when this source has none. Only the first record matching the source is considered.
     * A cap of zero or less denies every request.
     */
    static WarDispatchResult availability(MultiMindWorldData state, UUID source, long now, int cap) {
        WarCoreRaidRecord prior = state.getWarCoreRaids().stream().filter(t -> source.equals(t.sourceMindId())).findFirst().orElse(null);
        if (prior != null && prior.active()) {
            return WarDispatchResult.denied("pending");
        }
        if (prior != null && now < prior.cooldownUntil()) {
            // Remaining time is divided by 20 rounding up: 41 left gives (41 + 19) / 20 = 3, 40
            // left gives 2.
            return WarDispatchResult.denied("cooldown", (prior.cooldownUntil() - now + 19L) / 20L);
        }
        long active = state.getWarCoreRaids().stream().filter(WarCoreRaidRecord::active).count();
        if (active >= cap) {
            return WarDispatchResult.denied("concurrent", active, cap);
        }
        if (prior == null && state.getWarCoreRaids().size() >= 256) {
            return WarDispatchResult.denied("records");
        }
        return WarDispatchResult.success();
    }
}
