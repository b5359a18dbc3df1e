/*
 * Decides whether a proto entity tied to a tracked mind may start native calamity cultivation.
 * When AI mode is off, the tick-limited offline permits decide at once. When AI mode is on, a
 * cached AI route is used to ask the model asynchronously, and the reply is applied to the online
 * rules on the server thread, so a later admitNative or permitsNative call sees the permit. Server
 * start and stop wipe all state and bump a generation counter, while leaving protos and completed
 * insertions drop a mind's permits.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class CalamityCultivationAiRuntime {
    private static final CalamityCultivationAiRules RULES = new CalamityCultivationAiRules();
    private static final CalamityCultivationOfflineRules LOCAL =
            new CalamityCultivationOfflineRules();
    /**
     * Route captured when an AI request was begun for a mind; permitsNative and later admissions
     * reuse it until it stops being current, and it is written only by admitNative, which runs
     * only on the server thread.
     */
    private static final Map<UUID, AIClient.CultivationRoute> ROUTES =
            new HashMap<>();
    /**
     * Volatile because the async reply handler reads it off the server thread to decide whether to
     * post the reply back; null while no server session is running.
     */
    private static volatile MinecraftServer session;
    /**
     * Bumped on every start and stop; a reply whose captured value no longer matches belongs to an
     * older session and is discarded.
     */
    private static long generation;

    private CalamityCultivationAiRuntime() {
    }

    @SubscribeEvent
    public static void onStart(ServerStartedEvent event) {
        // Clearing before publishing the new server means no permit or route from a previous world
        // carries into this one.
        RULES.clear();
        LOCAL.clear();
        ROUTES.clear();
        generation++;
        session = event.getServer();
    }

    @SubscribeEvent
    public static void onStop(ServerStoppedEvent event) {
        // A stop event for a server other than the current session is ignored, so it cannot wipe
        // the live session's state.
        if (session != event.getServer()) return;
        session = null;
        generation++;
        RULES.clear();
        LOCAL.clear();
        ROUTES.clear();
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Only protos still tracked by their mind can have cached state here, so others are
        // ignored.
        UUID mindId = CalamityCultivationRuntime.trackedNativeMind(event.getEntity());
        if (mindId != null) invalidate(mindId);
    }

    public static void invalidate(UUID mindId) {
        RULES.invalidate(mindId);
        LOCAL.invalidate(mindId);
        ROUTES.remove(mindId);
    }

    public static boolean admitNative(Entity proto) {
        // Calls from a stale server or off the server thread are refused outright, since the
        // caches are plain maps.
        if (!(proto != null && proto.level() instanceof ServerLevel level)
                || session != level.getServer() || !session.isSameThread()) return false;
        UUID mindId = CalamityCultivationRuntime.trackedNativeMind(proto);
        if (mindId == null) return false;
        // AI mode off: online permits and the route are discarded and the offline rules decide
        // now; the repeated capture call feeds aiEnabled, which the offline rules require to be
        // false.
        if (AIModeRuntime.capture(session) == null) {
            invalidate(mindId);
            return LOCAL.admit(facts(proto, null, true),
                    AIModeRuntime.settingsRevision(), AIModeRuntime.capture(session) != null,
                    session.overworld().getGameTime());
        }
        // AI mode on: the offline permit is dropped so it cannot outlive the mode switch.
        LOCAL.invalidate(mindId);
        // A mind in an active war conflict is left to the war strategy and is refused native
        // cultivation here.
        if (strategyOwns(level, mindId)) {
            invalidate(mindId);
            return false;
        }
        AIClient.CultivationRoute route = ROUTES.get(mindId);
        // A route that is no longer current voids every permit built on it and is replaced by a
        // fresh capture.
        if (route != null && !AIClient.cultivationRouteCurrent(route)) {
            invalidate(mindId);
            route = null;
        }
        if (route == null) {
            route = AIClient.captureCultivationRoute(mindId);
        }
        CalamityCultivationAiRules.Facts facts = facts(proto, route);
        long now = level.getServer().overworld().getGameTime();
        // An existing permit that still matches the current facts lets the start proceed without
        // asking again.
        if (RULES.permits(facts, now)) return true;
        CalamityCultivationAiRules.Request request = RULES.begin(facts, now);
        // A null request means the rules started no new query, so the start is refused without
        // contacting the model.
        if (request == null) return false;
        // The route is cached only once a request is in flight, so permitsNative and the reply see
        // the same route.
        ROUTES.put(mindId, route);
        AIClient.CultivationRoute capturedRoute = route;
        MinecraftServer server = level.getServer();
        long requestGeneration = generation;
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        // Semicolon-separated key=value prompt: current nutrients, configured startup cost and
        // minimum threshold, fixed flags for a native signal with no existing womb, and the mind's
        // personality profile.
        String prompt = "mind=" + mindId
                + "; nutrients=" + hive.getMindInfectionPoints(mindId)
                + "; startup=" + HiveConfig.COST_CALAMITY_BASE.get()
                + "; threshold=" + HiveConfig.CALAMITY_WOMB_MINIMUM_NUTRIENTS.get()
                + "; nativeSignal=true"
                + "; existingWomb=false"
                + "; personality=" + MindPersonalitySavedData.get(server.overworld())
                        .profile(mindId);
        // The model call runs off the tick thread; handle runs on success and failure alike, and a
        // failure counts as a refusal.
        CompletableFuture.supplyAsync(() -> AIClient.askCultivation(capturedRoute, prompt))
                .handle((response, failure) -> {
                    // Checked before scheduling so nothing is posted to a stopped server, and
                    // checked again on the server thread because a restart can happen in between.
                    if (session == server) {
                        server.execute(() -> {
                            // Drop replies that arrive after the server session was restarted or stopped
                            if (session != server || generation != requestGeneration) return;
                            // Facts are recomputed at reply time and passed with the approval, so
                            // the outcome is judged against the proto's state now rather than when
                            // the prompt was built.
                            CalamityCultivationAiRules.Facts current =
                                    facts(proto, capturedRoute);
                            RULES.complete(request, current, server.overworld().getGameTime(),
                                    failure == null && CalamityCultivationAiReplyRules
                                            .approved(response));
                        });
                    }
                    return null;
                });
        // False while the query is pending; the start can pass only on a later call after the
        // reply has been applied.
        return false;
    }

    /**
     * Read-only counterpart of admitNative used just before insertion: it checks the existing
     * permit against freshly computed facts and never starts a request.
     */
    public static boolean permitsNative(Entity proto) {
        UUID mindId = CalamityCultivationRuntime.trackedNativeMind(proto);
        if (mindId == null || !(proto.level() instanceof ServerLevel level)
                || session != level.getServer() || !session.isSameThread()) return false;
        if (AIModeRuntime.capture(session) == null) {
            return LOCAL.permits(facts(proto, null, true),
                    AIModeRuntime.settingsRevision(), AIModeRuntime.capture(session) != null,
                    session.overworld().getGameTime());
        }
        return RULES.permits(facts(proto, ROUTES.get(mindId)),
                level.getServer().overworld().getGameTime());
    }

    public static void nativeInserted(Entity proto, boolean inserted) {
        // After a successful insertion every permit and cached route for the mind is dropped, so
        // the next womb needs a new admission.
        if (inserted) invalidate(MindIdentityManager.peekMindId(proto));
    }

    /**
     * Null whenever the proto is ineligible: dead, in an unloaded chunk, on the wrong server or
     * thread, AI mode not matching the offline flag, a stale route, an untracked, recovering or
     * permanently dead mind, a failed managed start check, or no usable signal.
     */
    private static CalamityCultivationAiRules.Facts facts(Entity proto,
            AIClient.CultivationRoute route, boolean offline) {
        if (!(proto != null && proto.isAlive() && proto.level() instanceof ServerLevel level)
                || session != level.getServer() || !level.hasChunkAt(proto.blockPosition())
                || !session.isSameThread() || (offline
                ? AIModeRuntime.capture(session) != null : !AIClient.cultivationRouteCurrent(route))) return null;
        UUID mindId = CalamityCultivationRuntime.trackedNativeMind(proto);
        if (mindId == null) return null;
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        if (hive.isNativeRecoveryActive(mindId) || hive.isPermanentlyDead(mindId)
                || !CalamityCultivationRuntime.canStartManaged(level, mindId,
                DeploymentPurpose.PERSONAL)) return null;
        BlockPos signal = nativeSignal(proto, level);
        if (signal == null) return null;
        // Offline facts carry route revision 0; offline permits are matched by equality of these
        // facts, so a change in death count, personality revision, signal position or war
        // ownership voids them.
        return new CalamityCultivationAiRules.Facts(
                mindId, proto.getUUID(), offline ? 0L : route.revision(),
                MindPersonalitySavedData.get(level.getServer().overworld())
                        .revision(mindId), hive.getDeathCount(mindId), signal.asLong(), true,
                strategyOwns(level, mindId));
    }

    private static CalamityCultivationAiRules.Facts facts(Entity proto,
            AIClient.CultivationRoute route) {
        return facts(proto, route, false);
    }

    // The proto entity class is not a compile-time dependency, so its signal is read reflectively
    private static BlockPos nativeSignal(Entity proto, ServerLevel level) {
        try {
            // Every step must pass: a non-null signal, active() returning true, pos() giving a
            // BlockPos in a loaded chunk, and checkForCalamities(pos) returning true.
            Object signal = proto.getClass().getMethod("getSignal").invoke(proto);
            if (signal == null || !Boolean.TRUE.equals(
                    signal.getClass().getMethod("active").invoke(signal))) return null;
            Object raw = signal.getClass().getMethod("pos").invoke(signal);
            if (!(raw instanceof BlockPos pos) || !level.hasChunkAt(pos)) return null;
            return Boolean.TRUE.equals(proto.getClass().getMethod("checkForCalamities",
                    BlockPos.class).invoke(proto, pos)) ? pos : null;
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return null;
        }
    }

    private static boolean strategyOwns(ServerLevel level, UUID mindId) {
        // War ownership applies only in AI mode with the war strategy enabled.
        if (AIModeRuntime.capture(level.getServer()) == null
                || !HiveConfig.ENABLE_WAR_AI_STRATEGY.get()) return false;
        MultiMindWorldData state = MultiMindWorldData.get(level.getServer().overworld());
        for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            // Picks the other participant when this mind is in the campaign, e.g. mind B in
            // campaign (A, B) gives rival A; campaigns without the mind give null.
            UUID rival = mindId.equals(campaign.firstMindId()) ? campaign.secondMindId()
                    : (mindId.equals(campaign.secondMindId()) ? campaign.firstMindId() : null);
            // One rival in CONFLICT is enough; any other relation state leaves the mind free.
            if (rival != null && MindConflictManager.relationState(level, mindId, rival)
                    == MindRelationState.CONFLICT) return true;
        }
        return false;
    }
}
