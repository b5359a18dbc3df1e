/*
 * Decides whether a local notice may be sent and returns its translation-key suffix. For each
 * (player, mind) pair it keeps the game time of the last notice of each kind, plus "*" for the
 * last notice of any kind. A repeat of the same kind within 1200 ticks is dropped. Any kind except
 * core_lost is also dropped within 100 ticks of the previous notice. At most 256 pairs are kept.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

public final class MindLocalEventFeedbackRules {
    private record Key(UUID player, UUID mind) {}
    private final LinkedHashMap<Key, HashMap<String, Long>> notices = new LinkedHashMap<>();

    public String admit(UUID player, UUID mind, HiveEvent.Type type, boolean offline, long now) {
        if (!offline || player == null || mind == null || type == null) return null;
        String kind = switch (type) {
            case PROTO_DIED -> "core_lost";
            case PROTO_DAMAGED, PROTO_HEAVILY_DAMAGED -> "core_hurt";
            case PLAYER_LOW_HEALTH -> "low_health";
            default -> null;
        };
        if (kind == null) return null;
        Key key = new Key(player, mind);
        HashMap<String, Long> state = notices.get(key);
        if (state != null) {
            Long any = state.get("*");
            // If the clock went backwards, all stored times are discarded. For example, any=5000
            // and now=100 clears the map. The local any keeps 5000, so the 100-tick gate below
            // sees now < any and lets the notice through.
            if (any != null && now < any) state.clear();
            Long previous = state.get(kind);
            if (previous != null && now - previous < 1200) return null;
            // For example, with any=1000 and now=1050, low_health is suppressed. core_lost at 1050
            // passes unless its own previous entry is under 1200 ticks old.
            if (!kind.equals("core_lost") && any != null && now >= any && now - any < 100) return null;
        } else {
            // LinkedHashMap iterates in insertion order, and get does not reorder it, so this
            // evicts the pair created earliest.
            if (notices.size() >= 256) notices.remove(notices.keySet().iterator().next());
            state = new HashMap<>(); notices.put(key, state);
        }
        // Records both the kind and "*", so the next notice of any kind faces the 100-tick gate.
        state.put(kind, now); state.put("*", now);
        return kind;
    }

    /**
     * Drops every mind entry for that player.
     */
    public void remove(UUID player) { notices.keySet().removeIf(k -> k.player().equals(player)); }
    public void clear() { notices.clear(); }
}
