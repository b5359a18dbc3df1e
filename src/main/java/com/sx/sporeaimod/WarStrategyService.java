/*
 * Schedules per-mind war strategy requests to an AI provider, gates each through cadence, billing,
 * budget and decision-fingerprint checks, and applies the returned plan to world state. Each tick
 * walks campaigns and their minds in sorted order, offers autonomous-expiry events into
 * PENDING_EVENTS, then submits those that are ready. Player orders skip coalescing and go straight
 * to submitImmediate. A submitted request moves from QUEUE into IN_FLIGHT, and dispatch runs the
 * provider call off-thread. Its completion is posted back to the server thread, where
 * completeWithMode and resolve check ownership, mode ticket and generation, adopt a plan, and
 * start the next queued request for that mind.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.AICredentialReadiness;
import com.sx.sporeaimod.ai.AIModeEpoch;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.AIStableSystemPrompt;
import com.sx.sporeaimod.ai.AIUsageLogger;
import com.sx.sporeaimod.ai.TokenTelemetry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;

/**
 * Holds only static state and has a private constructor. The provider call runs asynchronously,
 * but every completion is posted back with server.execute, so the bookkeeping in completeWithMode
 * and resolve runs on the server thread alongside tick.
 */
public final class WarStrategyService {
    /**
     * Caps the output of each provider call, and is also added to the input estimate when the
     * hourly budget is reserved in dispatch.
     */
    public static final int STRATEGY_MAX_OUTPUT_TOKENS = 256;
    /**
     * Passed to fact assembly as the window within which war observations count. 6000 ticks is 300
     * seconds at 20 ticks per second.
     */
    public static final long OBSERVATION_FRESHNESS_TICKS = 6000L;
    /**
     * Converts configured seconds to game ticks. For example, a 30-second decision interval
     * becomes 600 ticks.
     */
    private static final long TICKS_PER_SECOND = 20L;

    /**
     * Holds requests that wait because their mind already has a request in flight. At the end of
     * every tick it is trimmed to 64 entries.
     */
    private static final List<WarStrategyRequest> QUEUE = WarStrategySchedulerRules.newQueue();
    /**
     * Holds keys of requests handed to dispatch that have not completed yet. While a mind has a
     * key here, its new requests are queued instead of sent.
     */
    private static final List<WarStrategyRequestKey> IN_FLIGHT = new ArrayList<>();
    /**
     * Records the campaign record each in-flight key was dispatched for. A completion that arrives
     * after the campaign was replaced therefore fails the ownership check.
     */
    private static final Map<WarStrategyRequestKey, WarCampaignRecord> IN_FLIGHT_OWNERS = new HashMap<>();
    /**
     * Stores the game tick of the last billed ask per mind. providerBillingNotBefore and mayBill
     * read it to space out billed calls.
     */
    private static final Map<UUID, Long> LAST_PROVIDER_ASK_BY_MIND = new HashMap<>();
    /**
     * Holds at most one pending event per mind. A new event for the same mind is merged into the
     * existing one through WarAiCadenceRules.
     */
    private static final Map<UUID, WarAiCadenceRules.PendingEvent> PENDING_EVENTS = new HashMap<>();
    /**
     * Holds per-mind backoff state. It is advanced by unchanged, failed and successful decisions
     * and consulted by admission and successor checks.
     */
    private static final Map<UUID, WarAiCadenceRules.Backoff> BACKOFF_BY_MIND = new HashMap<>();
    /**
     * Holds the mode ticket captured at dispatch. A completion resolves only if the ticket it
     * carries is the same object still stored for its key.
     */
    private static final Map<WarStrategyRequestKey, AIModeEpoch.Ticket> IN_FLIGHT_MODES = new HashMap<>();
    /**
     * Incremented when the provider turns off or everything is cleared. resolve discards any
     * completion dispatched under an older value.
     */
    private static long providerGeneration;
    /**
     * Records whether the last tick found the provider enabled, so the generation is bumped only
     * on the transition from on to off.
     */
    private static boolean providerActive;

    private WarStrategyService() {
    }

    /**
     * Runs once per server tick. It queues autonomous asks for minds that are due, submits pending
     * events whose coalescing window has passed, and then caps the queue.
     */
    public static void tick(MinecraftServer server, MultiMindWorldData state, WarTheaterConfig.Tuning tuning, long now) {
        // A disabled or missing tuning leaves all queues and in-flight entries untouched.
        if (server == null || state == null || tuning == null || !tuning.enabled()) return;
        if (!providerEnabled()) {
            if (providerActive) {
                // Invalidates completions of requests dispatched while the provider was active.
                providerGeneration++;
            }
            providerActive = false;
            // While the provider is off, pending events and queued requests are dropped. In-flight
            // entries stay until their completions arrive, and those completions see the bumped
            // generation and are discarded.
            PENDING_EVENTS.clear();
            QUEUE.clear();
            return;
        }
        providerActive = true;
        // The interval is floored at one second, so a configured 0 gives 20 ticks. A negative
        // coalesce setting clamps to zero.
        long intervalTicks = Math.max(1L, tuning.strategyDecisionIntervalSeconds()) * TICKS_PER_SECOND;
        long coalesceTicks = Math.max(0L, tuning.warAiEventCoalesceSeconds()) * TICKS_PER_SECOND;
        // Campaigns and minds are visited in sorted id order, so pending events are created in the
        // same order on every run.
        for (WarCampaignRecord campaign : orderedCampaigns(state)) {
            for (UUID mindId : orderedMinds(campaign)) {
                askIfDue(state, campaign, mindId, now, intervalTicks, coalesceTicks);
            }
        }
        // Ready events are flushed only after every mind has had a chance to add or merge its
        // autonomous event this tick.
        flushReadyEvents(server, state, tuning, now);
        // The cap is applied last, so requests enqueued by this tick's submissions also count
        // toward it.
        WarStrategySchedulerRules.enforceQueueCap(QUEUE, 64);
    }

    /**
     * Resets every static map and bumps the generation. It also clears runtime rules, role-play
     * bulletins and usage telemetry, so no per-mind history survives.
     */
    public static void clearAll() {
        QUEUE.clear();
        IN_FLIGHT.clear();
        IN_FLIGHT_OWNERS.clear();
        // Once the mode tickets are gone, completions of calls still running fail the ownership
        // check in completeWithMode. They then only reconcile budget and record telemetry.
        IN_FLIGHT_MODES.clear();
        LAST_PROVIDER_ASK_BY_MIND.clear();
        PENDING_EVENTS.clear();
        BACKOFF_BY_MIND.clear();
        providerGeneration++;
        providerActive = false;
        WarStrategyRuntimeRules.clearAll();
        WarRolePlayBulletinService.clearAll();
        WarAiUsageTelemetry.clearAll();
    }

    /**
     * Drops everything tied to one campaign id: queued, in-flight, owner, mode and pending
     * entries, plus runtime state. Backoff and last-ask ticks are kept, because they are tracked
     * per mind rather than per campaign.
     */
    public static void clearForCampaign(UUID campaignId) {
        if (campaignId == null) return;
        WarStrategySchedulerRules.removeCampaign(QUEUE, campaignId);
        WarStrategySchedulerRules.removeCampaignKeys(IN_FLIGHT, campaignId);
        WarStrategyInFlightOwnershipRules.clearCampaign(IN_FLIGHT_OWNERS, campaignId);
        IN_FLIGHT_MODES.keySet().removeIf(key -> campaignId.equals(key.campaignId()));
        // Pending events are keyed by mind, so the campaign is matched against the event value
        // instead.
        PENDING_EVENTS.entrySet().removeIf(entry -> campaignId.equals(entry.getValue().campaignId()));
        WarStrategyRuntimeRules.clearCampaign(campaignId);
    }

    /**
     * Also drops the mind's backoff and billing history. With no last-ask tick,
     * providerBillingNotBefore admits the mind's next request at the current tick.
     */
    public static void clearForMind(UUID mindId) {
        if (mindId == null) return;
        PENDING_EVENTS.remove(mindId);
        BACKOFF_BY_MIND.remove(mindId);
        LAST_PROVIDER_ASK_BY_MIND.remove(mindId);
        QUEUE.removeIf(request -> request != null && mindId.equals(request.mindId()));
        IN_FLIGHT.removeIf(key -> key != null && mindId.equals(key.mindId()));
        IN_FLIGHT_OWNERS.keySet().removeIf(key -> key != null && mindId.equals(key.mindId()));
        IN_FLIGHT_MODES.keySet().removeIf(key -> mindId.equals(key.mindId()));
        WarStrategyRuntimeRules.clearMind(mindId);
        WarRolePlayBulletinService.clearForMind(mindId);
    }

    /**
     * The campaign id is derived from the mind pair, so both minds of a campaign use the same id.
     * Only an autonomous-expiry event with an empty target list is offered here; targets are
     * filled in at submission.
     */
    private static void askIfDue(MultiMindWorldData state, WarCampaignRecord campaign, UUID mindId, long now,
                                 long intervalTicks, long coalesceTicks) {
        UUID campaignId = WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId());
        WarStrategyPlan lastAccepted = state.getWarStrategyPlan(campaignId, mindId);
        // The due check compares the last accepted plan against the decision interval for this
        // trigger.
        if (!WarStrategyRuntimeRules.isDue(
                lastAccepted, campaignId, mindId, now, intervalTicks, WarStrategyTrigger.AUTONOMOUS_EXPIRY)) {
            return;
        }
        WarStrategyRequest request = new WarStrategyRequest(
                campaignId, mindId, WarStrategyTrigger.AUTONOMOUS_EXPIRY, now, List.of());
        queueEvent(request, coalesceTicks);
    }

    /**
     * Convenience entry point for the player-order trigger.
     */
    public static void notifyPlayerOrder(MinecraftServer server, MultiMindWorldData state,
                                         WarTheaterConfig.Tuning tuning, UUID campaignId, UUID mindId, long now) {
        notifyTrigger(server, state, tuning, campaignId, mindId, WarStrategyTrigger.PLAYER_ORDER, now);
    }

    /**
     * Entry point for game events. Missing arguments or a disabled provider make it a no-op, so
     * callers need no checks of their own.
     */
    public static void notifyTrigger(MinecraftServer server, MultiMindWorldData state,
                                      WarTheaterConfig.Tuning tuning, UUID campaignId, UUID mindId,
                                      WarStrategyTrigger trigger, long now) {
        if (server == null || state == null || tuning == null || campaignId == null || mindId == null
                || trigger == null || !providerEnabled()) {
            return;
        }
        WarStrategyRequest request = new WarStrategyRequest(campaignId, mindId, trigger, now, List.of());
        // A player order is not coalesced with other events. Any pending event for the mind is
        // discarded so it cannot be submitted after the order.
        if (trigger == WarStrategyTrigger.PLAYER_ORDER) {
            // A player order replaces any pending event for this mind and is submitted at once.
            PENDING_EVENTS.remove(mindId);
            submitImmediate(server, state, tuning, request, now);
            return;
        }
        // Other triggers join the same per-mind coalescing as autonomous expiry, using the
        // configured window.
        long coalesceTicks = Math.max(0L, tuning.warAiEventCoalesceSeconds()) * TICKS_PER_SECOND;
        queueEvent(request, coalesceTicks);
    }

    /**
     * Map.compute replaces the mind's entry with whatever offer returns for the existing event and
     * the new request. A null result would remove the entry.
     */
    private static void queueEvent(WarStrategyRequest request, long coalesceTicks) {
        if (request == null) return;
        PENDING_EVENTS.compute(request.mindId(), (mindId, existing) -> WarAiCadenceRules.offer(
                existing, request, coalesceTicks));
    }

    /**
     * Builds an event held until notBeforeTick and merges it with any event already pending for
     * the mind. Deferred requests re-enter the pipeline this way.
     */
    private static void queueEventAt(WarStrategyRequest request, long notBeforeTick) {
        if (request == null) return;
        WarAiCadenceRules.PendingEvent deferred = WarAiCadenceRules.deferUntil(request, notBeforeTick);
        PENDING_EVENTS.compute(request.mindId(), (mindId, existing) -> WarAiCadenceRules.mergePending(
                existing, deferred));
    }

    /**
     * Takes a sorted snapshot of the ready events before submitting any of them. Submission can
     * defer a request back into PENDING_EVENTS, which must not happen while iterating the map
     * itself.
     */
    private static void flushReadyEvents(MinecraftServer server, MultiMindWorldData state,
                                         WarTheaterConfig.Tuning tuning, long now) {
        List<WarAiCadenceRules.PendingEvent> ready = PENDING_EVENTS.values().stream()
                .filter(pending -> WarAiCadenceRules.ready(pending, now))
                .sorted(Comparator.comparing(WarAiCadenceRules.PendingEvent::mindId))
                .toList();
        for (WarAiCadenceRules.PendingEvent event : ready) {
            // The two-argument remove succeeds only if the map still holds this exact event. An
            // event replaced by an earlier submission in the same loop is skipped.
            if (!PENDING_EVENTS.remove(event.mindId(), event)) continue;
            submitImmediate(server, state, tuning, event.request(), now);
        }
    }

    /**
     * Runs a request through admission: ownership of the mind's slot, due and billing ticks, fact
     * assembly, unchanged-decision reuse, billing, then enqueue and dispatch. Each refusal either
     * defers the request or drops it.
     */
    private static void submitImmediate(MinecraftServer server, MultiMindWorldData state,
                                        WarTheaterConfig.Tuning tuning, WarStrategyRequest queuedFacts, long now) {
        if (queuedFacts == null || !providerEnabled()) return;
        UUID campaignId = queuedFacts.campaignId();
        UUID mindId = queuedFacts.mindId();
        WarStrategyTrigger trigger = queuedFacts.trigger();
        // A campaign that no longer exists, or no longer includes this mind, drops the request
        // silently.
        WarCampaignRecord campaign = campaignById(state, campaignId, mindId);
        if (campaign == null) return;

        long intervalTicks = strategyIntervalTicks(tuning);
        long quietMaxTicks = quietBackoffMaxTicks(tuning);
        // Only one request per mind may be in flight. Later ones wait in QUEUE and are picked up
        // as the successor when the current one completes.
        if (WarStrategySchedulerRules.hasMindInFlight(IN_FLIGHT, mindId)) {
            WarStrategySchedulerRules.enqueue(QUEUE, queuedFacts, IN_FLIGHT);
            return;
        }
        WarStrategyPlan lastAccepted = state.getWarStrategyPlan(campaignId, mindId);
        // The admission tick combines the decision cadence, the billing spacing and the backoff.
        // When it is still in the future, or shouldAskFor refuses, the request goes back to
        // pending.
        long notBeforeTick = earliestAdmissionTick(queuedFacts, lastAccepted, now, intervalTicks);
        if (now < notBeforeTick
                || !WarStrategyRuntimeRules.shouldAskFor(QUEUE, queuedFacts, now, intervalTicks, lastAccepted)) {
            deferUntilAdmissible(queuedFacts, notBeforeTick);
            return;
        }

        // afterAdmission decides whether the assembly supplier runs. An empty result, like a
        // failed assembly, ends the attempt with nothing sent and nothing deferred.
        WarStrategyFactRules.Assembled assembled = WarAiCadenceRules.afterAdmission(now, notBeforeTick,
                () -> assemble(server, state, tuning, campaign, mindId, now)).orElse(null);
        if (assembled == null) {
            return;
        }
        // The request is rebuilt with the freshly assembled candidate targets, so the fingerprint
        // and the prompt see the same facts.
        WarStrategyRequest request = WarAiCadenceRules.refreshFacts(
                queuedFacts, now, assembled.candidateTargetIds());

        DecisionIdentity identity = decisionIdentity(server, state, request, assembled, now);
        // When the fingerprint still matches the retained plan, no provider call is made. This is
        // checked before billing, so an unchanged decision never uses a billing slot.
        if (reuseUnchanged(request, identity, lastAccepted, now, intervalTicks, quietMaxTicks)) {
            return;
        }

        // Billing is refused when the last ask was too recent. The request is then deferred to the
        // tick returned by earliestAdmissionTick.
        if (!mayBill(mindId, now, intervalTicks, trigger)) {
            deferUntilAdmissible(request, earliestAdmissionTick(request, lastAccepted, now, intervalTicks));
            return;
        }

        // enqueue followed by beginDispatch moves the request from QUEUE into IN_FLIGHT. If either
        // step refuses, the request is dropped here.
        if (!WarStrategySchedulerRules.enqueue(QUEUE, request, IN_FLIGHT)) {
            return;
        }
        if (!WarStrategySchedulerRules.beginDispatch(QUEUE, IN_FLIGHT, request)) {
            return;
        }
        dispatch(server, state, campaign, request, assembled, identity.fingerprint(),
                intervalTicks, quietMaxTicks);
    }

    /**
     * Player orders are never deferred. A player order that cannot be admitted is dropped, unlike
     * other triggers, which return to pending.
     */
    private static void deferUntilAdmissible(WarStrategyRequest request, long notBeforeTick) {
        if (request == null || request.trigger() == WarStrategyTrigger.PLAYER_ORDER) return;
        queueEventAt(request, notBeforeTick);
    }

    /**
     * Returns the tick before which a request may not be admitted, combining the decision cadence,
     * the billing spacing and the mind's backoff. A null request yields Long.MAX_VALUE, which is
     * never reached.
     */
    private static long earliestAdmissionTick(WarStrategyRequest request, WarStrategyPlan lastAccepted,
                                              long now, long intervalTicks) {
        if (request == null) return Long.MAX_VALUE;
        long decisionDueTick = WarStrategyRuntimeRules.nextEligibleTick(
                lastAccepted, request.campaignId(), request.mindId(), now, intervalTicks, request.trigger());
        long billingDueTick = providerBillingNotBefore(
                request.mindId(), now, intervalTicks, request.trigger());
        return WarAiCadenceRules.admissionNotBefore(now, BACKOFF_BY_MIND.get(request.mindId()),
                decisionDueTick, billingDueTick, request.trigger());
    }

    /**
     * The provider is enabled only while an AI mode is active and the war strategy setting allows it.
     */
    private static boolean providerEnabled() {
        // The null check on the config entry avoids calling get on a setting that is absent. The
        // active AI mode is checked first.
        return AIModeRuntime.captureCurrent() != null
                && HiveConfig.ENABLE_WAR_AI_STRATEGY != null
                && WarStrategyProviderModeRules.providerEnabled(HiveConfig.ENABLE_WAR_AI_STRATEGY.get());
    }

    /**
     * Shares the class lock with providerBillingNotBefore and noteProviderAsk, so these three
     * never interleave their use of LAST_PROVIDER_ASK_BY_MIND. A null mind is never billable.
     */
    private static synchronized boolean mayBill(UUID mindId, long now, long intervalTicks,
                                                WarStrategyTrigger trigger) {
        return mindId != null && WarStrategyProviderModeRules.mayBill(
                LAST_PROVIDER_ASK_BY_MIND.get(mindId), now, intervalTicks, trigger);
    }

    /**
     * Delegates to mayBill. The successor path uses it for its first billing check.
     */
    private static boolean billingAllowedAt(UUID mindId, long now, long intervalTicks,
                                            WarStrategyTrigger trigger) {
        return mayBill(mindId, now, intervalTicks, trigger);
    }

    /**
     * Repeats the one-second floor from tick. A configured 0 or negative value gives 20 ticks.
     */
    private static long strategyIntervalTicks(WarTheaterConfig.Tuning tuning) {
        return Math.max(1L, tuning.strategyDecisionIntervalSeconds()) * TICKS_PER_SECOND;
    }

    /**
     * The quiet-backoff ceiling has the same one-second floor. For example, 300 seconds becomes
     * 6000 ticks.
     */
    private static long quietBackoffMaxTicks(WarTheaterConfig.Tuning tuning) {
        return Math.max(1L, tuning.warAiQuietBackoffMaxSeconds()) * TICKS_PER_SECOND;
    }

    /**
     * Player orders, and minds never asked before, are billable at once, with a negative now
     * clamped to 0. Otherwise the result is last ask plus interval; for example, 1000 plus 600
     * gives 1600. The result saturates at Long.MAX_VALUE instead of overflowing.
     */
    private static synchronized long providerBillingNotBefore(UUID mindId, long now,
                                                              long intervalTicks,
                                                              WarStrategyTrigger trigger) {
        if (mindId == null) return Long.MAX_VALUE;
        if (trigger == WarStrategyTrigger.PLAYER_ORDER) return Math.max(0L, now);
        Long lastAsk = LAST_PROVIDER_ASK_BY_MIND.get(mindId);
        if (lastAsk == null) return Math.max(0L, now);
        long interval = Math.max(1L, intervalTicks);
        return lastAsk > Long.MAX_VALUE - interval ? Long.MAX_VALUE : lastAsk + interval;
    }

    /**
     * Records the billed ask tick. It is called only after a request is committed to a provider
     * call or is about to be dispatched.
     */
    private static synchronized void noteProviderAsk(UUID mindId, long now) {
        if (mindId != null) {
            LAST_PROVIDER_ASK_BY_MIND.put(mindId, now);
        }
    }

    /**
     * Sends one admitted request to the provider. It claims the slot's owner and mode ticket,
     * builds the compact prompt, reserves the hourly budget, records the ask, and runs the call
     * asynchronously. Every exit after the claim goes through completeWithMode, so the slot is
     * always settled.
     */
    private static void dispatch(MinecraftServer server, MultiMindWorldData state,
                                 WarCampaignRecord dispatchedCampaign, WarStrategyRequest request,
                                 WarStrategyFactRules.Assembled assembled,
                                 WarStrategyDecisionFingerprint fingerprint,
                                 long intervalTicks, long quietMaxTicks) {
        // Without an active mode or configured credentials, the slot is released at once. No
        // telemetry, budget or ask is recorded in that case.
        AIModeEpoch.Ticket requestMode = AIModeRuntime.capture(server);
        if (requestMode == null
                || AIClient.providerReadiness(request.mindId()) != AICredentialReadiness.Status.CONFIGURED) {
            WarStrategySchedulerRules.complete(IN_FLIGHT, request.key());
            return;
        }
        // The owner and mode ticket are stored before any other exit, so every later completion
        // can verify that it still owns the slot.
        WarStrategyInFlightOwnershipRules.claim(IN_FLIGHT_OWNERS, request.key(), dispatchedCampaign);
        IN_FLIGHT_MODES.put(request.key(), requestMode);
        providerActive = true;
        // Captured at dispatch and compared in resolve. A provider switch-off or clearAll during
        // the call makes the result stale.
        long dispatchGeneration = providerGeneration;
        MindPersonalitySavedData personality = MindPersonalitySavedData.get(server.overworld());
        MindPersonalityProfile profile = personality.profile(request.mindId());
        // If the personality revision changes before completion, resolve refuses the provider
        // plan.
        long profileRevision = personality.revision(request.mindId());
        WarDiplomaticContext diplomacy = diplomaticContext(state, request);
        WarPlayerOrderRules.Order order = state.getWarPlayerOrder(
                request.campaignId(), request.mindId(), server.overworld().getGameTime());
        // The compact protocol prepares the request's facts for the prompt. Its alias table
        // travels with the completion so the response can be mapped back.
        WarStrategyCompactProtocol.Prepared compact = WarStrategyCompactProtocol.prepare(
                request, assembled.snapshot(), diplomacy, order);
        String prompt = WarStrategyPrompt.renderCompact(
                compact, profile, personality.styleTraits(request.mindId()),
                personality.advancedScript(request.mindId()), "");
        AIRequestOptions options = new AIRequestOptions(
                AIRequestRoute.WAR_STRATEGY, STRATEGY_MAX_OUTPUT_TOKENS, 0, 0, 0)
                .withPurpose(AIRequestOptions.Purpose.WAR_STRATEGY);
        // Reserves the estimated input, clamped at zero, plus the full output cap. For example, an
        // estimate of 1,800 reserves 2,056 tokens, which is later reconciled against measured
        // usage.
        long estimatedBudgetTokens = Math.max(0L, TokenTelemetry.estimateInputTokens(
                AIStableSystemPrompt.render(), prompt)) + STRATEGY_MAX_OUTPUT_TOKENS;
        // Budget admission is per mind and per hour of game time, bounded by the configured
        // request count and token limits.
        WarAiBudgetRules.Decision budget = state.tryAdmitWarAiBudget(
                request.mindId(), server.overworld().getGameTime(), estimatedBudgetTokens,
                warAiMaxRequestsPerMindPerHour(), warAiTokenBudgetPerMindPerHour());
        // A refused budget still goes through completeWithMode with an empty response. It is
        // therefore resolved like a call that returned nothing, and unless the runtime decision
        // reports a provider source, it counts as a failure for backoff.
        if (!budget.allowed()) {
            WarAiUsageTelemetry.recordSuppression(request.mindId(), request.campaignId(), request.trigger(),
                    WarAiUsageTelemetry.RefusalReason.BUDGET_EXHAUSTED);
            completeWithMode(server, state, dispatchedCampaign, request, compact.aliases(), fingerprint,
                    profileRevision, intervalTicks, quietMaxTicks, dispatchGeneration,
                    new WarProviderCompletion(null, null, AIClient.MeasuredResponse.empty(), requestMode));
            return;
        }
        // The ask is recorded before the asynchronous call starts, so requests arriving while it
        // runs already see the billing spacing and the billed fingerprint.
        noteProviderAsk(request.mindId(), server.overworld().getGameTime());
        WarStrategyRuntimeRules.noteAsk(request.campaignId(), request.mindId(), request.trigger(),
                server.overworld().getGameTime());
        WarStrategyRuntimeRules.noteBilledFingerprint(fingerprint);
        WarAiUsageTelemetry.Admission admission = WarAiUsageTelemetry.recordAdmission(
                request.mindId(), request.campaignId(), request.trigger(),
                TokenTelemetry.estimateInputTokens(AIStableSystemPrompt.render(), prompt));
        // supplyAsync without an executor runs the call on the common fork-join pool. Only the
        // completion handling is posted back to the server thread.
        CompletableFuture
                .supplyAsync(() -> {
                    AIClient.MeasuredResponse measured = AIClient.askMeasured(
                            request.mindId(), prompt, options,
                            estimatedInputTokens -> WarAiUsageTelemetry.updateAdmissionEstimate(
                                    admission, estimatedInputTokens), requestMode);
                    return new WarProviderCompletion(admission, budget.admission(), measured, requestMode);
                })
                .thenAccept(completion -> server.execute(() -> completeWithMode(
                        server, state, dispatchedCampaign, request, compact.aliases(), fingerprint,
                        profileRevision, intervalTicks, quietMaxTicks, dispatchGeneration, completion)))
                .exceptionally(throwable -> {
                    server.execute(() -> completeWithMode(
                                    server, state, dispatchedCampaign, request, compact.aliases(), fingerprint,
                                    profileRevision, intervalTicks, quietMaxTicks, dispatchGeneration,
                                    new WarProviderCompletion(admission, budget.admission(),
                                            AIClient.MeasuredResponse.empty(), requestMode)));
                    return null;
                });
    }

    /**
     * Finds the opponent as the other mind of the request's campaign. A missing campaign or
     * relation yields the empty context.
     */
    private static WarDiplomaticContext diplomaticContext(MultiMindWorldData state, WarStrategyRequest request) {
        WarCampaignRecord campaign = openCampaign(state, request);
        if (campaign == null) return WarDiplomaticContext.none();
        UUID opponent = request.mindId().equals(campaign.firstMindId())
                ? campaign.secondMindId() : campaign.firstMindId();
        MindRelationRecord relation = state.getRelation(request.mindId(), opponent);
        if (relation == null) return WarDiplomaticContext.none();
        return new WarDiplomaticContext(relation.state(), relation.truceUntil(),
                WarDiplomaticContext.recent(relation.majorEvents()));
    }

    /**
     * Linear scan matching the derived campaign id and membership of the mind; the first match
     * wins.
     */
    private static WarCampaignRecord campaignById(MultiMindWorldData state, UUID campaignId, UUID mindId) {
        for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            if (campaign == null) continue;
            UUID id = WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId());
            if (campaignId.equals(id) && (mindId.equals(campaign.firstMindId())
                    || mindId.equals(campaign.secondMindId()))) {
                return campaign;
            }
        }
        return null;
    }

    /**
     * Resolves a completion only while it still owns its slot and mode ticket. Otherwise it
     * settles budget and telemetry and releases the slot only if ownership still holds.
     */
    private static void completeWithMode(MinecraftServer server, MultiMindWorldData state,
                                         WarCampaignRecord dispatchedCampaign, WarStrategyRequest request,
                                         WarStrategyCompactProtocol.AliasTable requestAliases,
                                         WarStrategyDecisionFingerprint billedFingerprint,
                                         long profileRevision, long intervalTicks, long quietMaxTicks,
                                         long dispatchGeneration, WarProviderCompletion completion) {
        // A null completion gets no mode ticket, so it can never pass the ownership check.
        WarProviderCompletion safe = completion == null
                ? new WarProviderCompletion(null, null, AIClient.MeasuredResponse.empty()) : completion;
        // Resolve only while this completion still owns the request's slot and mode ticket.
        boolean ownsRequest = safe.mode() != null && IN_FLIGHT_MODES.get(request.key()) == safe.mode()
                && WarStrategyInFlightOwnershipRules.owns(IN_FLIGHT_OWNERS, request.key(), dispatchedCampaign);
        // AIModeRuntime.commit is given the resolve step. When commit reports true, the completion
        // has been fully handled there.
        if (ownsRequest && AIModeRuntime.commit(safe.mode(), () -> {
            IN_FLIGHT_MODES.remove(request.key(), safe.mode());
            resolve(server, state, dispatchedCampaign, request, requestAliases, billedFingerprint,
                    profileRevision, intervalTicks, quietMaxTicks, dispatchGeneration, safe);
        })) {
            return;
        }
        // On the fallback path the budget is reconciled and the outcome is recorded as a provider
        // failure.
        state.reconcileWarAiBudget(
                safe.budgetAdmission(), reconciledBudgetTokens(safe.budgetAdmission(), safe.measured()));
        recordTerminalOutcome(safe.admission(), safe.measured(), null,
                WarAiUsageTelemetry.RefusalReason.PROVIDER_FAILURE);
        // The two remove calls succeed only for the entries this completion owns. A stale
        // completion therefore leaves entries of a newer request for the same key untouched.
        if (ownsRequest && IN_FLIGHT_MODES.remove(request.key(), safe.mode())
                && WarStrategyInFlightOwnershipRules.complete(IN_FLIGHT_OWNERS, request.key(), dispatchedCampaign)) {
            WarStrategySchedulerRules.complete(IN_FLIGHT, request.key());
        }
    }

    /**
     * Turns a completion into a decision. It discards results that are stale by generation,
     * ownership or campaign continuity, rebuilds facts at completion time, and accepts the
     * provider plan only if personality and fingerprint are unchanged. It then applies side
     * effects and starts the mind's successor.
     */
    private static void resolve(MinecraftServer server, MultiMindWorldData state,
                                WarCampaignRecord dispatchedCampaign, WarStrategyRequest request,
                                WarStrategyCompactProtocol.AliasTable requestAliases,
                                WarStrategyDecisionFingerprint billedFingerprint,
                                long profileRevision, long intervalTicks, long quietMaxTicks,
                                long dispatchGeneration, WarProviderCompletion completion) {
        long completedTick = server.overworld().getGameTime();
        WarProviderCompletion safeCompletion = completion == null
                ? new WarProviderCompletion(null, null, AIClient.MeasuredResponse.empty()) : completion;
        AIClient.MeasuredResponse measured = safeCompletion.measured();
        // Reconciling first means every branch below settles the budget reservation exactly once.
        state.reconcileWarAiBudget(safeCompletion.budgetAdmission(),
                reconciledBudgetTokens(safeCompletion.budgetAdmission(), measured));
        // When the provider is off or the generation has changed, the result is discarded and one
        // queued request for the mind is retried. The retry is stamped with the completion tick
        // and uses the current tuning.
        if (!providerEnabled() || dispatchGeneration != providerGeneration) {
            recordTerminalOutcome(safeCompletion.admission(), measured, null,
                    WarAiUsageTelemetry.RefusalReason.PROVIDER_FAILURE);
            WarStrategyInFlightOwnershipRules.complete(IN_FLIGHT_OWNERS, request.key(), dispatchedCampaign);
            WarStrategySchedulerRules.complete(IN_FLIGHT, request.key());
            WarStrategyRequest deferred = WarStrategySchedulerRules.takeQueuedForMind(QUEUE, request.mindId());
            if (providerEnabled() && deferred != null) {
                submitImmediate(server, state, WarTheaterConfig.snapshot(),
                        new WarStrategyRequest(deferred.campaignId(), deferred.mindId(),
                                deferred.trigger(), completedTick, deferred.targetIds()), completedTick);
            }
            return;
        }
        // A changed owner means the campaign was cleared or redispatched while the call ran. The
        // successor is claimed without touching the slot, which this completion no longer holds.
        if (!WarStrategyInFlightOwnershipRules.owns(IN_FLIGHT_OWNERS, request.key(), dispatchedCampaign)) {
            recordTerminalOutcome(safeCompletion.admission(), measured, null,
                    WarAiUsageTelemetry.RefusalReason.CAMPAIGN_CHANGED);
            WarStrategyRequest successor = WarStrategySchedulerRules.claimSuccessorAfterClearedSlot(
                    QUEUE, IN_FLIGHT, request.mindId());
            dispatchOrDrop(server, state, dispatchedCampaign, successor, intervalTicks, quietMaxTicks);
            return;
        }
        // Owner and slot are released and the next queued request for the mind is claimed. Every
        // remaining path ends by passing it to dispatchOrDrop.
        WarStrategyInFlightOwnershipRules.complete(IN_FLIGHT_OWNERS, request.key(), dispatchedCampaign);
        WarStrategyRequest successor = WarStrategySchedulerRules.releaseAndClaimSuccessor(QUEUE, IN_FLIGHT, request.key());

        WarCampaignRecord campaign = openCampaign(state, request);
        MindRelationRecord relation = campaign == null ? null
                : state.getRelation(campaign.firstMindId(), campaign.secondMindId());
        // Continuity compares the dispatched campaign with the current one and the relation state.
        // Any break refuses the plan and counts as a failure.
        if (!WarStrategyCampaignContinuityRules.current(dispatchedCampaign, campaign,
                relation == null ? null : relation.state())) {
            recordTerminalOutcome(safeCompletion.admission(), measured, null,
                    WarAiUsageTelemetry.RefusalReason.CAMPAIGN_CHANGED);
            noteFailure(request.mindId(), completedTick, intervalTicks, quietMaxTicks);
            dispatchOrDrop(server, state, dispatchedCampaign, successor, intervalTicks, quietMaxTicks);
            return;
        }
        WarTheaterConfig.Tuning tuning = WarTheaterConfig.snapshot();
        // Facts are assembled again at completion time. Both the fingerprint comparison and the
        // plan's candidate targets use this fresh state.
        WarStrategyFactRules.Assembled fresh = assemble(
                server, state, tuning, campaign, request.mindId(), completedTick);
        if (fresh == null) {
            recordTerminalOutcome(safeCompletion.admission(), measured, null,
                    WarAiUsageTelemetry.RefusalReason.FACTS_UNAVAILABLE);
            noteFailure(request.mindId(), completedTick, intervalTicks, quietMaxTicks);
            dispatchOrDrop(server, state, dispatchedCampaign, successor, intervalTicks, quietMaxTicks);
            return;
        }

        MindPersonalitySavedData personality = MindPersonalitySavedData.get(server.overworld());
        MindPersonalityProfile currentProfile = personality.profile(request.mindId());
        long currentRevision = personality.revision(request.mindId());
        // The provider's plan is parsed only when neither the personality revision nor the
        // decision fingerprint changed during the call. Otherwise the proposal stays null.
        boolean revisionHeld = currentRevision == profileRevision;
        DecisionIdentity freshIdentity = decisionIdentity(server, state, request, fresh, completedTick);
        boolean fingerprintHeld = billedFingerprint != null
                && billedFingerprint.equals(freshIdentity.fingerprint());
        WarStrategyPlan proposed = revisionHeld && fingerprintHeld
                ? WarStrategyCompletionProtocol.proposedPlan(request, requestAliases,
                fresh.candidateTargetIds(), completedTick, measured.response())
                : null;
        // A bulletin is only taken from a response that produced a proposed plan.
        String providerBulletin = proposed == null ? "" : WarStrategyCompletionProtocol.bulletin(
                request, requestAliases, fresh.candidateTargetIds(), measured.response());
        WarStrategyPlan lastAccepted = state.getWarStrategyPlan(request.campaignId(), request.mindId());
        // The runtime decision combines the proposal, which may be null, with fresh facts and the
        // last accepted plan. Its source tells whether the provider, a fallback or the retained
        // plan won.
        WarStrategyRuntimeRules.Decision decision = WarStrategyRuntimeRules.decide(
                new WarStrategyRuntimeRules.Attempt(
                        request, fresh.snapshot(), proposed, currentProfile, intervalTicks),
                fresh.candidateTargetIds(),
                lastAccepted);
        // The refusal reason follows this order: personality change, then fact change, then blank
        // response, otherwise rejection. It is recorded only when the decision source is not the
        // provider.
        WarAiUsageTelemetry.RefusalReason refusalReason = !revisionHeld
                ? WarAiUsageTelemetry.RefusalReason.PERSONALITY_CHANGED
                : !fingerprintHeld
                        ? WarAiUsageTelemetry.RefusalReason.DECISION_FACTS_CHANGED
                        : measured.response().isBlank()
                                ? WarAiUsageTelemetry.RefusalReason.PROVIDER_FAILURE
                                : WarAiUsageTelemetry.RefusalReason.RESPONSE_REJECTED;
        recordTerminalOutcome(safeCompletion.admission(), measured, decision.source(), refusalReason);
        // Only a provider-sourced decision resets backoff through afterSuccess. Fallback and
        // retained outcomes grow it like a failure.
        if (decision.source() == WarStrategyRuntimeRules.Source.PROVIDER) {
            BACKOFF_BY_MIND.put(request.mindId(), WarAiCadenceRules.afterSuccess(
                    BACKOFF_BY_MIND.get(request.mindId())));
        } else {
            noteFailure(request.mindId(), completedTick, intervalTicks, quietMaxTicks);
        }
        // A retained plan is neither stored again nor re-executed. Only newly chosen plans have
        // side effects.
        if (decision.plan() != null && decision.source() != WarStrategyRuntimeRules.Source.RETAINED) {
            WarStrategyPlan adopted = decision.plan();
            state.putWarStrategyPlan(adopted);
            WarCoreRaidStrategy.accept(server, request, decision);
            boolean campaignSettled = false;
            if (adopted.action() == WarStrategyAction.COMMIT_CALAMITY) {
                WarDeploymentExecutor.executeCalamityStrategy(
                        server, state, campaign, request.mindId(), completedTick);
            }
            // Surrender is applied only if an offer still exists at completion. applyWarOutcome
            // reports whether the campaign was settled.
            if (adopted.action() == WarStrategyAction.ACCEPT_SURRENDER) {
                WarSurrenderOffer offer = state.getWarSurrenderOffer(
                        request.campaignId(), request.mindId(), completedTick);
                if (offer != null) {
                    campaignSettled = state.applyWarOutcome(WarOutcomeService.acceptOffer(
                            offer, state.getTerritoryNodes(), completedTick), Map.of(), completedTick);
                }
            }
            // A truce is applied only when registerWarTruceIntent returns true for this mind's
            // intent.
            if (adopted.action() == WarStrategyAction.SEEK_TRUCE
                    && state.registerWarTruceIntent(request.campaignId(), request.mindId(),
                    campaign.firstMindId(), campaign.secondMindId(), completedTick)) {
                campaignSettled = state.applyWarOutcome(WarOutcomeService.negotiatedTruce(
                        campaign.firstMindId(), campaign.secondMindId(), completedTick), Map.of(), completedTick);
            }
            // The role-play bulletin is published only for plans taken from the provider, using
            // the revision read at completion.
            if (decision.source() == WarStrategyRuntimeRules.Source.PROVIDER) {
                WarRolePlayBulletinService.onPlanAccepted(server, request.mindId(), adopted,
                        providerBulletin, currentProfile, currentRevision, completedTick);
            }
            // A settled campaign skips detachment planning. Otherwise detachments are stored only
            // when the planner reports PLANNED.
            WarDetachmentPlanningRules.Result planned = campaignSettled
                    ? new WarDetachmentPlanningRules.Result(
                            WarDetachmentPlanningRules.Outcome.NOT_A_DEPLOYMENT_ACTION, List.of())
                    : WarDetachmentPlanningRules.plan(new WarDetachmentPlanningRules.Request(
                    request.campaignId(), request.mindId(), adopted, fresh.candidateTargetIds(),
                    fresh.snapshot().suppliedNodeIds(), fresh.snapshot().legalActions(), completedTick));
            if (planned.outcome() == WarDetachmentPlanningRules.Outcome.PLANNED) {
                for (WarDetachmentRecord detachment : planned.detachments()) {
                    state.putWarDetachment(detachment);
                }
            }
        }
        // The identity comparison records the ask only if the open campaign is still the same
        // record object that was dispatched.
        if (openCampaign(state, request) == dispatchedCampaign) {
            WarStrategyRuntimeRules.noteAsk(request.campaignId(), request.mindId(), request.trigger(), completedTick);
        }
        dispatchOrDrop(server, state, dispatchedCampaign, successor, intervalTicks, quietMaxTicks);
    }

    /**
     * A provider source records a completion. Any other source, including null for failures,
     * records a refusal, flagged as fallback only for the FALLBACK source.
     */
    private static void recordTerminalOutcome(WarAiUsageTelemetry.Admission admission,
                                              AIClient.MeasuredResponse measured,
                                              WarStrategyRuntimeRules.Source source,
                                              WarAiUsageTelemetry.RefusalReason refusalReason) {
        AIUsageLogger.UsageSnapshot usage = measured == null
                ? AIUsageLogger.UsageSnapshot.unknown() : measured.usage();
        if (source == WarStrategyRuntimeRules.Source.PROVIDER) {
            WarAiUsageTelemetry.recordCompletion(admission, usage);
            return;
        }
        WarAiUsageTelemetry.recordRefusal(admission, usage, refusalReason,
                source == WarStrategyRuntimeRules.Source.FALLBACK);
    }

    /**
     * Returns the tokens to charge against the reservation. For example, 1,500 prompt and 200
     * completion tokens give 1,700, saturating instead of overflowing. Negative counts keep the
     * original estimate, and a missing admission charges 0.
     */
    private static long reconciledBudgetTokens(WarAiBudgetRules.Admission admission,
                                               AIClient.MeasuredResponse measured) {
        if (admission == null) return 0L;
        AIUsageLogger.UsageSnapshot usage = measured == null
                ? AIUsageLogger.UsageSnapshot.unknown() : measured.usage();
        if (usage.promptTokens() < 0L || usage.completionTokens() < 0L) {
            return admission.estimatedTokens();
        }
        long prompt = Math.max(0L, usage.promptTokens());
        long completion = Math.max(0L, usage.completionTokens());
        return prompt > Long.MAX_VALUE - completion ? Long.MAX_VALUE : prompt + completion;
    }

    /**
     * Falls back to 12 requests per hour when the config entry is absent.
     */
    private static int warAiMaxRequestsPerMindPerHour() {
        return HiveConfig.WAR_AI_MAX_REQUESTS_PER_MIND_PER_HOUR == null
                ? 12 : HiveConfig.WAR_AI_MAX_REQUESTS_PER_MIND_PER_HOUR.get();
    }

    /**
     * Falls back to 24,000 tokens per hour when the config entry is absent.
     */
    private static long warAiTokenBudgetPerMindPerHour() {
        return HiveConfig.WAR_AI_TOKEN_BUDGET_PER_MIND_PER_HOUR == null
                ? 24_000 : HiveConfig.WAR_AI_TOKEN_BUDGET_PER_MIND_PER_HOUR.get();
    }

    /**
     * Dispatches a queued successor only if its campaign is still current and fresh facts can be
     * assembled; otherwise its in-flight slot is released and it is dropped or deferred.
     */
    private static void dispatchOrDrop(MinecraftServer server, MultiMindWorldData state,
                                       WarCampaignRecord dispatchedCampaign, WarStrategyRequest successor,
                                       long intervalTicks, long quietMaxTicks) {
        if (successor == null) return;
        long now = server.overworld().getGameTime();
        WarCampaignRecord campaign = openCampaign(state, successor);
        MindRelationRecord relation = campaign == null ? null
                : state.getRelation(campaign.firstMindId(), campaign.secondMindId());
        // The successor's campaign id is compared with the dispatched campaign's id, to decide
        // whether the continuity rules or a plain conflict check apply.
        boolean sameWarEpoch = dispatchedCampaign != null
                && successor.campaignId().equals(WarStrategyFactRules.campaignIdFor(
                dispatchedCampaign.firstMindId(), dispatchedCampaign.secondMindId()));
        boolean current = sameWarEpoch
                // Same campaign id: the dispatched campaign must still be the current one.
                ? WarStrategyCampaignContinuityRules.current(dispatchedCampaign, campaign,
                relation == null ? null : relation.state())
                // Another campaign: it must be open and its minds still in conflict.
                : campaign != null && relation != null && relation.state() == MindRelationState.CONFLICT;
        // A successor whose campaign is no longer current releases its slot and is dropped,
        // without being deferred.
        if (!current) {
            WarStrategySchedulerRules.complete(IN_FLIGHT, successor.key());
            return;
        }
        WarStrategyPlan lastAccepted = state.getWarStrategyPlan(successor.campaignId(), successor.mindId());
        long notBeforeTick = earliestAdmissionTick(successor, lastAccepted, now, intervalTicks);
        boolean cadenceEligible = WarAiCadenceRules.eligible(
                BACKOFF_BY_MIND.get(successor.mindId()), now, successor.trigger());
        boolean due = WarStrategyRuntimeRules.isDue(
                lastAccepted, successor.campaignId(), successor.mindId(), now, intervalTicks, successor.trigger());
        boolean billingAllowed = billingAllowedAt(
                successor.mindId(), now, intervalTicks, successor.trigger());
        // Only DISPATCH continues. DEFER releases the slot and returns the request to pending; any
        // other action drops it.
        WarAiCadenceRules.SuccessorAction action = WarAiCadenceRules.successorAction(
                providerEnabled(), cadenceEligible, due, billingAllowed, successor.trigger());
        if (action != WarAiCadenceRules.SuccessorAction.DISPATCH) {
            WarStrategySchedulerRules.complete(IN_FLIGHT, successor.key());
            if (action == WarAiCadenceRules.SuccessorAction.DEFER) {
                deferUntilAdmissible(successor, notBeforeTick);
            }
            return;
        }
        WarTheaterConfig.Tuning tuning = WarTheaterConfig.snapshot();
        WarStrategyFactRules.Assembled assembled = assemble(
                server, state, tuning, campaign, successor.mindId(), server.overworld().getGameTime());
        if (assembled == null) {
            WarStrategySchedulerRules.complete(IN_FLIGHT, successor.key());
            return;
        }
        WarStrategyRequest freshSuccessor = WarAiCadenceRules.refreshFacts(
                successor, now, assembled.candidateTargetIds());
        DecisionIdentity identity = decisionIdentity(server, state, freshSuccessor, assembled, now);
        // An unchanged decision releases the slot instead of dispatching. reuseUnchanged has
        // already recorded the suppression and the backoff.
        if (reuseUnchanged(freshSuccessor, identity, lastAccepted, now, intervalTicks, quietMaxTicks)) {
            WarStrategySchedulerRules.complete(IN_FLIGHT, successor.key());
            return;
        }
        // Billing is checked again for the refreshed request before it is dispatched.
        billingAllowed = mayBill(freshSuccessor.mindId(), now, intervalTicks, freshSuccessor.trigger());
        if (!billingAllowed) {
            WarStrategySchedulerRules.complete(IN_FLIGHT, successor.key());
            deferUntilAdmissible(freshSuccessor,
                    earliestAdmissionTick(freshSuccessor, lastAccepted, now, intervalTicks));
            return;
        }
        // The ask is noted here before dispatch, so it stays recorded even if dispatch then
        // refuses on credentials or budget.
        noteProviderAsk(freshSuccessor.mindId(), now);
        dispatch(server, state, campaign, freshSuccessor, assembled, identity.fingerprint(),
                intervalTicks, quietMaxTicks);
    }

    /**
     * Pairs the fingerprint used for reuse and billing with the legality context checked against a
     * retained plan.
     */
    private record DecisionIdentity(
            WarStrategyDecisionFingerprint fingerprint,
            WarStrategySnapshotContext currentLegality) {
    }

    /**
     * Carries everything a completion needs to settle. A null mode marks a completion that can
     * never own a request.
     */
    private record WarProviderCompletion(
            WarAiUsageTelemetry.Admission admission,
            WarAiBudgetRules.Admission budgetAdmission,
            AIClient.MeasuredResponse measured,
            AIModeEpoch.Ticket mode) {

        private WarProviderCompletion(WarAiUsageTelemetry.Admission admission,
                                      WarAiBudgetRules.Admission budgetAdmission,
                                      AIClient.MeasuredResponse measured) {
            this(admission, budgetAdmission, measured, null);
        }

        /**
         * A null measured response becomes the empty response, so callers can read response() and
         * usage() without null checks.
         */
        private WarProviderCompletion {
            measured = measured == null ? AIClient.MeasuredResponse.empty() : measured;
        }
    }

    /**
     * The fingerprint covers the assembled facts, the current player order, the personality
     * revision and the diplomatic context. A change in any of these prevents reuse of the retained
     * plan.
     */
    private static DecisionIdentity decisionIdentity(
            MinecraftServer server, MultiMindWorldData state, WarStrategyRequest request,
            WarStrategyFactRules.Assembled assembled, long now) {
        WarPlayerOrderRules.Order order = state.getWarPlayerOrder(request.campaignId(), request.mindId(), now);
        long personalityRevision = MindPersonalitySavedData.get(server.overworld()).revision(request.mindId());
        WarStrategyDecisionFingerprint fingerprint = WarStrategyDecisionFingerprint.create(
                assembled, order, personalityRevision, diplomaticContext(state, request));
        WarStrategySnapshotContext legality = new WarStrategySnapshotContext(
                request.campaignId(), request.mindId(),
                assembled.snapshot().legalActions(), assembled.candidateTargetIds());
        return new DecisionIdentity(fingerprint, legality);
    }

    /**
     * Returns true when the retained plan still matches the fingerprint and legality. In that case
     * it records an UNCHANGED suppression, notes the ask and advances the quiet backoff, and the
     * caller stops.
     */
    private static boolean reuseUnchanged(WarStrategyRequest request, DecisionIdentity identity,
                                          WarStrategyPlan retainedPlan, long now, long intervalTicks,
                                          long quietMaxTicks) {
        if (request == null || identity == null || !WarStrategyRuntimeRules.shouldReuse(
                identity.fingerprint(), retainedPlan, identity.currentLegality())) {
            return false;
        }
        WarAiUsageTelemetry.recordSuppression(request.mindId(), request.campaignId(), request.trigger(),
                WarAiUsageTelemetry.RefusalReason.UNCHANGED);
        WarStrategyRuntimeRules.noteAsk(request.campaignId(), request.mindId(), request.trigger(), now);
        BACKOFF_BY_MIND.put(request.mindId(), WarAiCadenceRules.afterUnchanged(
                BACKOFF_BY_MIND.get(request.mindId()), now, intervalTicks, quietMaxTicks));
        return true;
    }

    /**
     * Advances the mind's backoff after a failure, bounded by the interval and quiet maximum
     * passed in.
     */
    private static void noteFailure(UUID mindId, long now, long intervalTicks, long quietMaxTicks) {
        if (mindId == null) return;
        BACKOFF_BY_MIND.put(mindId, WarAiCadenceRules.afterFailure(
                BACKOFF_BY_MIND.get(mindId), now, intervalTicks, quietMaxTicks));
    }

    /**
     * Gathers the mind's war facts for one campaign. An active player order can replace the cached
     * plan action with a mandated one and can forbid another. An empty result from fact assembly
     * is returned as null.
     */
    private static WarStrategyFactRules.Assembled assemble(
            MinecraftServer server, MultiMindWorldData state, WarTheaterConfig.Tuning tuning,
            WarCampaignRecord campaign, UUID mindId, long now) {
        UUID campaignId = WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId());
        WarStrategyPlan stored = state.getWarStrategyPlan(campaignId, mindId);
        WarStrategyAction cachedPlanAction = stored == null ? null : stored.action();
        WarPlayerOrderRules.Order order = state.getWarPlayerOrder(campaignId, mindId, now);
        WarStrategyAction forbiddenAction = null;
        if (order != null) {
            WarStrategyAction mandated = WarPlayerOrderRules.strategyAction(order.action());
            if (mandated != null) {
                cachedPlanAction = mandated;
            }
            forbiddenAction = WarPlayerOrderRules.forbiddenStrategyAction(order.action());
        }
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MindRelationRecord relation = state.getRelation(campaign.firstMindId(), campaign.secondMindId());
        boolean calamityAvailable = WarDeploymentExecutor.calamityAvailable(
                server, state, campaign, mindId, now);
        WarSurrenderOffer surrenderOffer = state.getWarSurrenderOffer(campaignId, mindId, now);
        // A missing relation is passed as a null state and a truce end of 0.
        WarStrategyTriggerRules.GatedFacts gated = WarStrategyTriggerRules.gated(
                hive.isNativeRecoveryActive(mindId), calamityAvailable, surrenderOffer != null,
                relation == null ? null : relation.state(),
                relation == null ? 0L : relation.truceUntil(),
                now, campaign.exhaustion(mindId), 100.0);
        return WarStrategyFactRules.assemble(new WarStrategyFactRules.Facts(
                campaign, mindId, campaign.exhaustion(mindId),
                suppliedNodeIdsFor(state.getTerritoryNodes(), mindId, tuning.supplyLinkDistance()),
                state.getWarFronts(), state.getWarObservations(), hive.getMindInfectionPoints(mindId),
                WarTuning.fromConfig(), MindPersonalitySavedData.get(server.overworld()).profile(mindId),
                cachedPlanAction, forbiddenAction,
                gated.recoveryDefended(), gated.calamityAvailable(),
                gated.truceLegal(), gated.surrenderLegal(), gated.lastStandLegal(),
                now, OBSERVATION_FRESHNESS_TICKS), WarCoreRaidService.canOfferAutonomous(
                        server, mindId,
                        mindId.equals(campaign.firstMindId()) ? campaign.secondMindId() : campaign.firstMindId(),
                        now))
                .orElse(null);
    }

    /**
     * Collects the distinct non-blank dimensions of the mind's active nodes and unions the
     * supplied node ids from each dimension. The link predicate accepts every pair. The result is
     * sorted and unmodifiable, so its order does not depend on input order.
     */
    static List<UUID> suppliedNodeIdsFor(List<TerritoryNodeRecord> nodes, UUID mindId, int linkDistance) {
        if (nodes == null || nodes.isEmpty() || mindId == null) {
            return List.of();
        }
        LinkedHashMap<String, Boolean> dimensions = new LinkedHashMap<>();
        nodes.stream()
                .filter(node -> node != null && node.active() && mindId.equals(node.ownerMindId()))
                .map(TerritoryNodeRecord::dimension)
                .filter(dimension -> dimension != null && !dimension.isBlank())
                .sorted()
                .forEach(dimension -> dimensions.putIfAbsent(dimension, Boolean.TRUE));
        Set<UUID> supplied = new HashSet<>();
        for (String dimension : dimensions.keySet()) {
            supplied.addAll(WarSupplyGraph.suppliedNodeIds(nodes, mindId, dimension, linkDistance, (from, to) -> true));
        }
        List<UUID> ordered = new ArrayList<>(supplied);
        ordered.sort(Comparator.naturalOrder());
        return List.copyOf(ordered);
    }

    /**
     * Returns the live campaign record whose derived id matches the request and which includes its
     * mind. resolve compares this record by identity.
     */
    private static WarCampaignRecord openCampaign(MultiMindWorldData state, WarStrategyRequest request) {
        for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            if (campaign == null) continue;
            UUID campaignId = WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId());
            if (!campaignId.equals(request.campaignId())) continue;
            if (!request.mindId().equals(campaign.firstMindId())
                    && !request.mindId().equals(campaign.secondMindId())) continue;
            return campaign;
        }
        return null;
    }

    /**
     * Null records are skipped and the rest are sorted by derived campaign id, giving a stable
     * visiting order.
     */
    private static List<WarCampaignRecord> orderedCampaigns(MultiMindWorldData state) {
        List<WarCampaignRecord> campaigns = new ArrayList<>();
        for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            if (campaign != null) {
                campaigns.add(campaign);
            }
        }
        campaigns.sort(Comparator.comparing(campaign -> WarStrategyFactRules.campaignIdFor(
                campaign.firstMindId(), campaign.secondMindId())));
        return campaigns;
    }

    /**
     * Sorts the two mind ids, so a campaign's minds are always visited in the same order
     * regardless of which is first.
     */
    private static List<UUID> orderedMinds(WarCampaignRecord campaign) {
        UUID[] minds = {campaign.firstMindId(), campaign.secondMindId()};
        Arrays.sort(minds, Comparator.naturalOrder());
        return List.of(minds);
    }
}
