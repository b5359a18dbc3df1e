package com.sx.sporeaimod;

import static com.sx.sporeaimod.MetamorphosisProgressRules.Cocoon.*;
import static com.sx.sporeaimod.MetamorphosisProgressRules.view;
import static com.sx.sporeaimod.MindBodyLifecycleRules.Action.*;
import static com.sx.sporeaimod.MindBodyLifecycleRules.Kind.*;
import static com.sx.sporeaimod.MindBodyLifecycleRules.State.*;
import static com.sx.sporeaimod.MindBodyLifecycleRules.*;
import static com.sx.sporeaimod.MindUiRules.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

import com.sx.sporeaimod.MetamorphosisProgressRules.Facts;
import com.sx.sporeaimod.MetamorphosisProgressRules.View;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class MindRulesTest {
    static final UUID A = UUID.randomUUID(), B = UUID.randomUUID();

    static void invalid(Executable code) { assertThrows(IllegalArgumentException.class, code); }

    static Removal event(int meta, boolean dormant, Kind kind) {
        return new Removal(true, true, true, true, false, false, false, false, meta, dormant, kind);
    }

    @Test
    void bodyRemovalNeedsAllFlagsThenMetaPerKind() {
        assertEquals(RECONSTRUCT_PROTO, removal(event(0, false, PROTO)));
        assertEquals(RECONSTRUCT_PROTO, removal(event(2, false, PROTO)));
        assertEquals(IGNORE, removal(event(3, false, PROTO)));
        assertEquals(IGNORE, removal(event(-1, false, PROTO)));
        assertEquals(DORMANT_HUMAN, removal(event(4, false, HUMAN)));
        assertEquals(IGNORE, removal(event(4, true, HUMAN)));
        assertEquals(INTERRUPTED_COCOON, removal(event(3, false, COCOON)));
        assertEquals(IGNORE, removal(event(0, false, OTHER)));
        for (int flag = 0; flag < 8; flag++) {
            boolean[] f = {true, true, true, true, false, false, false, false};
            f[flag] = !f[flag];
            var flipped = new Removal(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], 0, false, PROTO);
            assertEquals(IGNORE, removal(flipped), "flag " + flag);
        }
    }

    @Test
    void bodySuspectAfterHundredTicks() {
        assertFalse(suspect(true, true, true, false, 1099, 1000));
        assertTrue(suspect(true, true, true, false, 1100, 1000));
        assertFalse(suspect(true, true, true, true, 1100, 1000));
        assertFalse(suspect(true, true, false, false, 1100, 1000));
        assertFalse(suspect(true, true, true, false, 1100, -1));
        assertFalse(suspect(true, true, true, false, 900, 1000));
    }

    @Test
    void mindStatePriorityAndGates() {
        assertEquals(UNAVAILABLE, state(false, true, 3, true, true, true, 5, true));
        assertEquals(TRANSFORMING, state(false, false, 3, true, false, true, 5, true));
        assertEquals(DORMANT, state(false, false, 4, true, false, true, 5, true));
        assertEquals(NATIVE_RECOVERY, state(false, false, 0, true, false, true, 5, true));
        assertEquals(RECONSTRUCTING, state(false, false, 0, false, false, false, 0, true));
        assertEquals(UNAVAILABLE, state(false, false, 0, false, false, false, -1, false));
        assertEquals(UNVERIFIED_MISSING, state(false, false, 4, false, false, false, -1, true));
        assertEquals(REGISTERED, state(false, false, 1, false, true, false, -1, false));
        for (State state : State.values()) {
            assertEquals(state == REGISTERED, canDeclare(state));
            assertEquals(List.of(REGISTERED, NATIVE_RECOVERY, UNVERIFIED_MISSING, TRANSFORMING)
                    .contains(state), canKeepCampaign(state));
        }
    }

    @Test
    void chatFeedbackSilencesRepeatPerPair() {
        var rules = new MindLocalChatFeedbackRules();
        assertTrue(rules.admit(A, B, "offline", 1000));
        assertFalse(rules.admit(A, B, "offline", 2199));
        assertTrue(rules.admit(A, B, "offline", 2200));
        assertTrue(rules.admit(A, B, "offline", 900), "clock moved back");
        assertTrue(rules.admit(A, B, "busy", 901));
        assertTrue(rules.admit(B, A, "busy", 901));
        assertFalse(rules.admit(A, B, "  ", 902));
        assertTrue(rules.admit(A, B, "busy", 903), "blank reason cleared the pair");
        rules.remove(A);
        assertTrue(rules.admit(A, B, "busy", 904));
        assertFalse(rules.admit(B, A, "busy", 904), "other player's pair kept");
        assertFalse(rules.admit(null, B, "busy", 0));
    }

    @Test
    void chatFeedbackEvictsLeastRecent() {
        var rules = new MindLocalChatFeedbackRules();
        for (int i = 0; i < 256; i++) assertTrue(rules.admit(new UUID(0, i), B, "r", 0));
        assertTrue(rules.admit(new UUID(0, 1), B, "s", 0), "re-admitted pair moves to the end");
        assertTrue(rules.admit(A, B, "r", 0));
        assertTrue(rules.admit(B, B, "r", 0));
        assertFalse(rules.admit(new UUID(0, 1), B, "s", 1), "pair 1 kept, pairs 0 and 2 evicted");
        assertTrue(rules.admit(new UUID(0, 2), B, "r", 1));
    }

    @Test
    void diagnosticBudgetRefills() {
        var budget = new MindActionDiagnosticRequestBudget(4);
        for (int i = 0; i < 4; i++) assertTrue(budget.tryAcquire(A, 10));
        assertFalse(budget.tryAcquire(A, 10));
        assertFalse(budget.tryAcquire(A, 14));
        assertTrue(budget.tryAcquire(A, 15), "4 credit from tick 14 plus 1");
        assertTrue(budget.tryAcquire(A, 5), "a backward clock refills fully");
        assertFalse(budget.tryAcquire(A, -1));
        assertFalse(budget.tryAcquire(null, 1));
        invalid(() -> new MindActionDiagnosticRequestBudget(0));
        invalid(() -> new MindActionDiagnosticRequestBudget(1025));
    }

    @Test
    void diagnosticBudgetPrunesRefilledBuckets() {
        var budget = new MindActionDiagnosticRequestBudget(1);
        assertTrue(budget.tryAcquire(A, 100));
        assertFalse(budget.tryAcquire(B, 119), "A has not refilled");
        assertTrue(budget.tryAcquire(B, 120));
        assertEquals(1, budget.size());
        assertTrue(budget.tryAcquire(A, 50), "B's tick is ahead of now");
    }

    @Test
    void pendingEventsCappedWithoutAiConsumedByIdentity() {
        var queue = new ArrayDeque<String>();
        for (int i = 0; i < 35; i++) PendingEventBatchRules.enqueue(queue, "e" + i, true);
        assertEquals(35, queue.size());
        PendingEventBatchRules.enqueue(queue, "e35", false);
        assertEquals(30, queue.size());
        assertEquals("e6", queue.peekFirst());

        queue.clear();
        String a = new String("x"), b = new String("y"), later = new String("x");
        queue.add(a);
        queue.add(b);
        List<String> batch = PendingEventBatchRules.snapshot(queue);
        assertThrows(UnsupportedOperationException.class, () -> batch.add("z"));
        queue.addFirst(later);
        PendingEventBatchRules.consume(queue, batch);
        assertEquals(1, queue.size());
        assertSame(later, queue.peekFirst(), "equal but distinct event survives");
        PendingEventBatchRules.consume(queue, List.of(new String("x")));
        assertEquals(1, queue.size());
    }

    @Test
    void uiCyclingNamesPermissions() {
        assertEquals(-1, cycleViewedIndex(0, 0, 1));
        assertEquals(2, cycleViewedIndex(4, 3, 0), "stale index normalised then forward");
        assertEquals(1, cycleViewedIndex(-1, 3, -5));
        assertEquals("Ann", normalizeMindName("  Ann "));
        assertEquals("x".repeat(32), normalizeMindName(" " + "x".repeat(32)));
        assertEquals("", normalizeMindName("x".repeat(33)));
        assertEquals("", normalizeMindName("a\u0007b"));
        assertEquals("", normalizeMindName("   "));
        assertEquals("", normalizeMindName(null));
        assertFalse(canConnect(true, false, true));
        assertFalse(canRename(true, true, true), "archived blocks even operators");
        assertTrue(canRename(false, false, true));
        assertFalse(canRename(false, false, false));
        assertFalse(canDelete(false, true));
    }

    @Test
    void uiLifecycleFirstMatch() {
        assertEquals("ARCHIVED", lifecycleStatus(true, true, true, true, true, 0, true, true, true));
        assertEquals("PERMANENTLY_DEAD", lifecycleStatus(false, true, true, true, true, 0, true, true));
        assertEquals("DORMANT_CORE", lifecycleStatus(false, false, true, true, true, 0, true, true));
        assertEquals("TUMOR_RECOVERY", lifecycleStatus(false, false, false, true, true, 0, true, true));
        assertEquals("REMNANT_RECOVERY", lifecycleStatus(false, false, false, true, false, 0, true, true));
        assertEquals("PENDING_RESPAWN", lifecycleStatus(false, false, false, false, false, 0, false, true));
        assertEquals("UNLOADED", lifecycleStatus(false, false, false, false, false, -1, false, true));
        assertEquals("BODY_MISSING", lifecycleStatus(false, false, false, false, false, -1, false, true, true));
        assertEquals("HUMAN", lifecycleStatus(false, false, false, false, false, -1, true, true, true));
        assertEquals("PROTO", lifecycleStatus(false, false, false, false, false, -1, true, false));
    }

    @Test
    void uiCountdownText() {
        assertEquals(70, remainingCountdownTicks(1000, 900, 30));
        assertEquals(100, remainingCountdownTicks(1000, 900, -30));
        assertEquals(0, remainingCountdownTicks(1000, 900, 300));
        assertEquals(0, remainingCountdownTicks(-1, -900, 0));
        assertEquals("核心重构：00:02", countdownText("CORE_RESPAWN", 21));
        assertEquals("心智重生：01:00:00", countdownText("WORLD_REBIRTH", 72_000));
        assertEquals("肿瘤成熟（实时快照）：即将完成…", countdownText("TUMOR_GROWTH", 0));
        assertEquals("肿瘤成熟：未加载或进度未知", countdownText("TUMOR_UNKNOWN", 100));
        assertEquals("", countdownText("NONE", 100));
        assertEquals("", countdownText("OTHER", 100));
        assertEquals("", countdownText(null, 100));
    }

    @Test
    void uiNavigationText() {
        assertEquals("暂无可用定位", navigationText("NONE", "o", 0, 0, 0, "o", 0, 0, 0));
        assertEquals("暂无可用定位", navigationText("CORE", " ", 0, 0, 0, " ", 0, 0, 0));
        assertEquals("目标位于 nether · X:1 Y:2 Z:3", navigationText("CORE", "nether", 1, 2, 3, null, 0, 0, 0));
        assertEquals("核心距离：5 格 · ↙", navigationText("CORE", "o", 10, 99, 0, "o", 7, 4, 0));
        assertEquals("最后记录：0 格 · ◎", navigationText("LAST_KNOWN", "o", 3, 0, 3, "o", 3, 3, 0));
        String[] arrows = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};
        for (int i = 0; i < 8; i++) {
            String text = navigationText("CORE", "o", 0, 0, 10, "o", 0, 0, -45f * i + 720f);
            assertTrue(text.endsWith(arrows[i]), i + ": " + text);
        }
    }

    static void sees(String stage, long seconds, Facts facts) { assertEquals(new View(stage, seconds), view(facts)); }

    static Facts facts(int state, boolean enabled, MetamorphosisProgressRules.Cocoon cocoon, long now, long deadline) {
        return new Facts(state, enabled, true, true, true, true, true, 10, 10, now, deadline, cocoon);
    }

    @Test
    void metamorphosisCocoonStatesPrecedeEnabledFlag() {
        sees("unavailable", -1, facts(5, true, LIVING, 0, 0));
        sees("unavailable", -1, new Facts(4, true, false,
                true, true, true, true, 10, 10, 0, 0, LIVING));
        sees("complete", -1, facts(4, false, null, 0, 0));
        sees("guarding", 3, facts(3, false, LIVING, 59, 100));
        sees("guarding", 2, facts(3, true, LIVING, 60, 100));
        sees("hatching", 0, facts(3, true, LIVING, 100, 100));
        sees("unloaded", -1, facts(3, true, UNLOADED, 0, 100));
        sees("interrupted", -1, facts(3, true, FOREIGN, 0, 100));
        sees("interrupted", -1, facts(3, true, LIVING, 0, -1));
        sees("disabled", -1, facts(1, false, null, 0, 0));
        sees("awaiting", -1, facts(1, true, null, 0, 0));
        sees("ready", -1, facts(2, true, null, 0, 0));
        sees("eligible", -1, facts(0, true, null, 0, 0));
        sees("preparing", -1, new Facts(0, true, true,
                true, true, true, false, 10, 10, 0, 0, null));
        sees("preparing", -1, new Facts(0, true, true,
                true, true, true, true, 9.9, 10, 0, 0, null));
        sees("preparing", -1, new Facts(0, true, true,
                true, true, true, true, Double.POSITIVE_INFINITY, 10, 0, 0, null));
        assertTrue(MetamorphosisProgressRules.canConfirmMissingCocoon(true, true, true));
        assertFalse(MetamorphosisProgressRules.canConfirmMissingCocoon(true, true, false));
    }

    @Test
    void nutrientReceiptRefundsOnce() {
        var receipt = new ActionNutrientReceipt(20, 10);
        receipt.delivered(25);
        invalid(() -> receipt.delivered(6));
        invalid(() -> receipt.delivered(-1));
        assertEquals(new ActionNutrientReceipt.Refund(0, 5), receipt.settle());
        assertEquals(new ActionNutrientReceipt.Refund(0, 0), receipt.settle(), "second settle pays nothing");
        assertThrows(IllegalStateException.class, () -> receipt.delivered(0));

        var privateFirst = new ActionNutrientReceipt(20, 10, true);
        privateFirst.delivered(25);
        assertEquals(new ActionNutrientReceipt.Refund(5, 0), privateFirst.settle());
        var light = new ActionNutrientReceipt(20, 10);
        light.delivered(5);
        assertEquals(new ActionNutrientReceipt.Refund(15, 10), light.settle());
        invalid(() -> new ActionNutrientReceipt(-1, 0));
        invalid(() -> new ActionNutrientReceipt(Integer.MAX_VALUE, 1));
    }
}
