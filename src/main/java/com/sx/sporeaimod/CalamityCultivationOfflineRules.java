/*
 * Issues short-lived native cultivation permits while AI mode is off, keyed by mind: admit records
 * the current facts, settings mode and tick, and permits later confirms that all three still hold.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class CalamityCultivationOfflineRules {
    private static final long PERMIT_TIMEOUT_TICKS = 600L;
    /**
     * mode is compared by reference, so a new settings revision object voids the permit.
     */
    private record Permit(CalamityCultivationAiRules.Facts facts, Object mode, long issued) { }
    private final Map<UUID, Permit> permits = new HashMap<>();

    public boolean admit(CalamityCultivationAiRules.Facts facts, Object mode, boolean aiEnabled, long now) {
        if (aiEnabled || mode == null || !eligible(facts)) return false;
        // Before storing, permits that have expired or were issued in the future (game time went
        // backwards) are pruned; one issued at tick 1000 is valid through 1599 and dropped from
        // 1600.
        permits.values().removeIf(p -> now < p.issued() || now - p.issued() >= PERMIT_TIMEOUT_TICKS);
        permits.put(facts.mindId(), new Permit(facts, mode, now));
        return true;
    }

    public boolean permits(CalamityCultivationAiRules.Facts facts, Object mode, boolean aiEnabled, long now) {
        if (aiEnabled || mode == null || !eligible(facts)) return false;
        Permit p = permits.get(facts.mindId());
        return p != null && p.mode() == mode && p.facts().equals(facts)
                && now >= p.issued() && now - p.issued() < PERMIT_TIMEOUT_TICKS;
    }

    public void invalidate(UUID mind) { permits.remove(mind); }
    public void clear() { permits.clear(); }

    private static boolean eligible(CalamityCultivationAiRules.Facts f) {
        return f != null && f.mindId() != null && f.protoId() != null && f.eligible() && !f.strategyOwns();
    }
}
