/*
 * Tests the war AI's pure rules without a game host. The cadence rules merge pending events, grow
 * and cap a backoff, and choose what happens to a successor request. The per-mind hourly budget in
 * MultiMindWorldData is checked across a save and load. The decision fingerprint and the
 * billed-plan reuse check come last. All inputs are built from the fixed UUIDs and small factory
 * methods below. WarStrategyRuntimeRules keeps billed fingerprints between calls, so its test
 * clears the mind at the end.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.WarAiCadenceRules.Backoff;
import com.sx.sporeaimod.WarAiCadenceRules.PendingEvent;
import com.sx.sporeaimod.WarAiCadenceRules.SuccessorAction;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The cadence, budget and decision-fingerprint rules the war strategy tick rests on. */
class WarRulesTest {
    /**
     * Random ids made once per class run; tests compare by equality only, so their values never
     * matter.
     */
    static final UUID CAMPAIGN = UUID.randomUUID(), MIND = UUID.randomUUID(), FOE = UUID.randomUUID();
    static final UUID TARGET = UUID.randomUUID();
    /**
     * AUTO is the weaker autonomous trigger and ORDER the player's order; several rules below rank
     * ORDER above AUTO.
     */
    static final WarStrategyTrigger AUTO = WarStrategyTrigger.AUTONOMOUS_EXPIRY, ORDER = WarStrategyTrigger.PLAYER_ORDER;

    /**
     * Builds a request for the fixed campaign and mind with no target ids, so only the trigger and
     * the tick vary.
     */
    static WarStrategyRequest request(WarStrategyTrigger trigger, long tick) {
        return new WarStrategyRequest(CAMPAIGN, MIND, trigger, tick, List.of());
    }

    @Test
    void eventsCoalesceIntoOnePendingEventThatKeepsTheStrongerTrigger() {
        // With nothing pending, the event is ready at its tick plus the delay: 1,000 + 100 =
        // 1,100.
        PendingEvent first = WarAiCadenceRules.offer(null, request(AUTO, 1_000), 100);
        assertEquals(1_100, first.readyAt());
        assertFalse(WarAiCadenceRules.ready(first, 1_099));
        // A later event rides along with the first and does not push it back.
        PendingEvent order = WarAiCadenceRules.offer(first, request(ORDER, 1_050), 100);
        assertEquals(1_100, order.readyAt());
        assertEquals(ORDER, order.request().trigger());
        // An AUTO event offered after the ORDER event does not demote it; the pending trigger
        // stays ORDER.
        assertEquals(ORDER, WarAiCadenceRules.offer(order, request(AUTO, 1_060), 100).request().trigger());
        // A deferred event merged in holds the pending one until the later tick.
        PendingEvent merged = WarAiCadenceRules.mergePending(first, WarAiCadenceRules.deferUntil(request(AUTO, 1_070), 5_000));
        assertEquals(5_000, merged.readyAt());
        assertEquals(1_070, merged.request().tick(), "newer request wins a tie of triggers");
        // Adding the 100-tick delay to Long.MAX_VALUE - 5 would overflow, and readyAt stops at
        // Long.MAX_VALUE instead of wrapping negative.
        assertEquals(Long.MAX_VALUE, WarAiCadenceRules.offer(null, request(AUTO, Long.MAX_VALUE - 5), 100).readyAt());
        // Refreshing the facts keeps the in-flight key.
        WarStrategyRequest refreshed = WarAiCadenceRules.refreshFacts(first.request(), 2_000, List.of(TARGET));
        assertEquals(first.request().key(), refreshed.key());
        assertEquals(List.of(TARGET), refreshed.targetIds());
    }

    @Test
    void backoffDoublesUpToTheQuietMaximumAndOnlyPlayerOrdersPassIt() {
        // Backoff holds the tick a new autonomous run may start and the delay; a first failure at
        // tick 0 with a base of 600 gives (600, 600).
        Backoff backoff = WarAiCadenceRules.afterFailure(null, 0, 600, 2_000);
        assertEquals(new Backoff(600, 600), backoff);
        // An unchanged outcome at tick 600 doubles the delay to 1,200 and moves the start to 600 +
        // 1,200 = 1,800.
        backoff = WarAiCadenceRules.afterUnchanged(backoff, 600, 600, 2_000);
        assertEquals(new Backoff(1_800, 1_200), backoff);
        // A failure at 1,800 would double the delay to 2,400, but the maximum 2,000 caps it, so
        // the start is 1,800 + 2,000 = 3,800.
        backoff = WarAiCadenceRules.afterFailure(backoff, 1_800, 600, 2_000);
        assertEquals(new Backoff(3_800, 2_000), backoff);
        // Doubling a delay of Long.MAX_VALUE would overflow, and the result is still capped at the
        // 2,000 maximum.
        assertEquals(2_000, WarAiCadenceRules.afterFailure(new Backoff(0, Long.MAX_VALUE), 0, 600, 2_000).delayTicks());
        // A success clears the backoff entirely, giving null.
        assertNull(WarAiCadenceRules.afterSuccess(backoff));

        assertFalse(WarAiCadenceRules.eligible(backoff, 3_799, AUTO));
        assertTrue(WarAiCadenceRules.eligible(backoff, 3_800, AUTO));
        // A player order is eligible at tick 0 even though the backoff holds autonomous runs until
        // 3,800.
        assertTrue(WarAiCadenceRules.eligible(backoff, 0, ORDER));
        // In these cases the admission tick is the largest of the two bounds passed and, for AUTO
        // only, the backoff's start: 3,800 for AUTO, 300 for ORDER, and 200 when there is no
        // backoff.
        assertEquals(3_800, WarAiCadenceRules.admissionNotBefore(100, backoff, 200, 300, AUTO));
        assertEquals(300, WarAiCadenceRules.admissionNotBefore(100, backoff, 200, 300, ORDER));
        assertEquals(200, WarAiCadenceRules.admissionNotBefore(100, null, 200, 150, AUTO));
    }

    @Test
    void successorIsDroppedDeferredOrDispatched() {
        // A false first flag drops the successor whatever the rest; for ORDER the fourth flag
        // alone chooses between DEFER and DISPATCH.
        assertEquals(SuccessorAction.DROP, WarAiCadenceRules.successorAction(false, true, true, true, ORDER));
        assertEquals(SuccessorAction.DEFER, WarAiCadenceRules.successorAction(true, false, false, false, ORDER));
        assertEquals(SuccessorAction.DISPATCH, WarAiCadenceRules.successorAction(true, false, false, true, ORDER));
        // For AUTO, a true second flag with a false third drops it, any other missing flag defers
        // it, and only all four true flags dispatch it.
        assertEquals(SuccessorAction.DROP, WarAiCadenceRules.successorAction(true, true, false, true, AUTO));
        assertEquals(SuccessorAction.DEFER, WarAiCadenceRules.successorAction(true, false, true, true, AUTO));
        assertEquals(SuccessorAction.DEFER, WarAiCadenceRules.successorAction(true, true, true, false, AUTO));
        assertEquals(SuccessorAction.DISPATCH, WarAiCadenceRules.successorAction(true, true, true, true, AUTO));
    }

    @Test
    void hourlyBudgetCountsRequestsAndTokensPerMindAndSurvivesASave() {
        // A fresh MultiMindWorldData with no world behind it, so the budget starts empty for every
        // mind.
        MultiMindWorldData state = new MultiMindWorldData();
        long hour = WarAiBudgetRules.TICKS_PER_HOUR;
        // Arguments are mind, tick, reserved tokens, the request limit per hour (2) and the token
        // limit per hour (1,500).
        var first = state.tryAdmitWarAiBudget(MIND, 10, 1_000, 2, 1_500);
        assertTrue(first.allowed());
        // The first reservation of 1,000 leaves 500 of 1,500, so asking for 600 is refused.
        assertFalse(state.tryAdmitWarAiBudget(MIND, 20, 600, 2, 1_500).allowed(), "tokens left: 500");
        // The call measured 300 tokens: the reservation of 1,000 is given back but 300.
        state.reconcileWarAiBudget(first.admission(), 300);
        // After reconciling, only 300 tokens count, so 300 + 600 = 900 fits within 1,500.
        assertTrue(state.tryAdmitWarAiBudget(MIND, 30, 600, 2, 1_500).allowed());
        assertTrue(state.tryAdmitWarAiBudget(FOE, 40, 1_500, 2, 1_500).allowed(), "each mind has its own budget");
        // The budget is rebuilt from the saved tag alone, with null passed for the second argument
        // both ways.
        MultiMindWorldData loaded = MultiMindWorldData.load(state.save(new CompoundTag(), null), null);
        // The third request this hour is refused even with 0 tokens, because the limit of two
        // requests is already used.
        assertFalse(loaded.tryAdmitWarAiBudget(MIND, 50, 0, 2, 1_500).allowed(), "two requests used this hour");
        // The next hour starts empty, and a reservation of the past hour no longer counts.
        assertTrue(loaded.tryAdmitWarAiBudget(MIND, hour, 1_500, 2, 1_500).allowed());
        // Reconciling the old hour's admission to 0 tokens frees nothing in the new hour, so one
        // more token (1,501 of 1,500) is refused.
        loaded.reconcileWarAiBudget(first.admission(), 0);
        assertFalse(loaded.tryAdmitWarAiBudget(MIND, hour + 1, 1, 2, 1_500).allowed());
        assertFalse(state.tryAdmitWarAiBudget(UUID.randomUUID(), 0, 0, 0, 1_500).allowed(), "a limit of 0 admits nothing");
    }

    /**
     * Builds facts for the fixed campaign, mind and foe with one core observation; the value
     * passed next to the tier is 10 * tier + 3, e.g. 23 for tier 2, and only the tier, exhaustion,
     * current action, legal actions and targets vary.
     */
    static WarStrategyFactRules.Assembled assembled(int tier, double exhaustion, WarStrategyAction current,
                                                    List<WarStrategyAction> legal, List<UUID> targets) {
        var observation = new WarTheaterData.Observation(MIND, FOE, "core", new BlockPos(1, 64, 2), 500);
        return new WarStrategyFactRules.Assembled(targets, new WarStrategyFactRules.Snapshot(CAMPAIGN, MIND, FOE,
                legal, List.of(TARGET), List.of(), List.of(observation), 10 * tier + 3, tier, exhaustion, 0.0,
                current, null, false, false));
    }

    /**
     * Two legal actions; the reuse test narrows this to HOLD alone to make ATTACK illegal.
     */
    static final List<WarStrategyAction> LEGAL = List.of(WarStrategyAction.HOLD, WarStrategyAction.ATTACK);

    static WarStrategyDecisionFingerprint fingerprint(WarStrategyFactRules.Assembled facts, WarPlayerOrderRules.Order order,
                                                      long revision, WarDiplomaticContext diplomacy) {
        return WarStrategyDecisionFingerprint.create(facts, order, revision, diplomacy);
    }

    @Test
    void fingerprintIgnoresTheClockAndSmallChangesButNotTheDecisionFacts() {
        // The base is tier 2, exhaustion 31.0, no current action, the fixed target, revision 4 and
        // no diplomacy.
        var base = fingerprint(assembled(2, 31.0, null, LEGAL, List.of(TARGET)), null, 4, null);
        // Nutrients within the same tier and exhaustion within the same ten are the same facts.
        var same = assembled(2, 39.9, null, LEGAL, List.of(TARGET));
        // Exhaustion 39.9 falls in the same ten as 31.0, and a null diplomacy compares equal to
        // WarDiplomaticContext.none().
        assertEquals(base, fingerprint(same, null, 4, WarDiplomaticContext.none()));
        assertEquals(base.hashCode(), fingerprint(same, null, 4, null).hashCode());

        // Exhaustion 40.0 starts the next ten, so the fingerprint changes.
        assertNotEquals(base, fingerprint(assembled(2, 40.0, null, LEGAL, List.of(TARGET)), null, 4, null));
        assertNotEquals(base, fingerprint(assembled(3, 31.0, null, LEGAL, List.of(TARGET)), null, 4, null));
        assertNotEquals(base, fingerprint(assembled(2, 31.0, WarStrategyAction.HOLD, LEGAL, List.of(TARGET)), null, 4, null));
        assertNotEquals(base, fingerprint(assembled(2, 31.0, null, LEGAL, List.of()), null, 4, null));
        // The same facts under revision 5 instead of 4 give a different fingerprint, so the
        // revision is part of the decision facts.
        assertNotEquals(base, fingerprint(same, null, 5, null));
        var order = new WarPlayerOrderRules.Order(CAMPAIGN, MIND, WarPlayerOrderRules.Directive.ATTACK, FOE, 10, 100);
        assertNotEquals(base, fingerprint(same, order, 4, null));
        assertNotEquals(base, fingerprint(same, null, 4, new WarDiplomaticContext(MindRelationState.CONFLICT, 0, List.of())));
    }

    @Test
    void retainedPlanIsReusedOnlyForTheBilledFactsWhileItStaysLegal() {
        var facts = assembled(1, 0.0, null, LEGAL, List.of(TARGET));
        var billed = fingerprint(facts, null, 0, null);
        var plan = new WarStrategyPlan(CAMPAIGN, MIND, WarStrategyAction.ATTACK, List.of(TARGET), 100, AUTO);
        var legality = new WarStrategySnapshotContext(CAMPAIGN, MIND, LEGAL, List.of(TARGET));
        assertFalse(WarStrategyRuntimeRules.shouldReuse(billed, plan, legality), "nothing billed yet");
        WarStrategyRuntimeRules.noteBilledFingerprint(billed);
        // A fingerprint built again from equal facts matches the billed one, and the ATTACK plan
        // on TARGET is still legal, so it is reused.
        assertTrue(WarStrategyRuntimeRules.shouldReuse(fingerprint(facts, null, 0, null), plan, legality));
        assertFalse(WarStrategyRuntimeRules.shouldReuse(fingerprint(facts, null, 1, null), plan, legality));
        // With ATTACK no longer legal, the plan is not reused even though the fingerprint matches.
        assertFalse(WarStrategyRuntimeRules.shouldReuse(billed, plan,
                new WarStrategySnapshotContext(CAMPAIGN, MIND, List.of(WarStrategyAction.HOLD), List.of(TARGET))));
        // Only an unrelated target is legal, so the plan's target fails the check and nothing is
        // reused.
        assertFalse(WarStrategyRuntimeRules.shouldReuse(billed, plan,
                new WarStrategySnapshotContext(CAMPAIGN, MIND, LEGAL, List.of(UUID.randomUUID()))));
        // Clearing the mind forgets its billed fingerprint, so even the exact billed one is no
        // longer reused.
        WarStrategyRuntimeRules.clearMind(MIND);
        assertFalse(WarStrategyRuntimeRules.shouldReuse(billed, plan, legality));
    }
}
