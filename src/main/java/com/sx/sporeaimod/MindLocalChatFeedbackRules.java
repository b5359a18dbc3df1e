/*
 * Remembers the last notice for each player and mind pair so that a repeated reason is not sent
 * again too soon. A different reason, or a clock that moved backwards, is admitted at once. The
 * table holds at most 256 pairs.
 */
package com.sx.sporeaimod;

import java.util.LinkedHashMap;
import java.util.UUID;

/** Player-, mind-, and reason-scoped notices: silence is local and bounded per participant. */
public final class MindLocalChatFeedbackRules {
    private record Key(UUID player, UUID mind) {}
    private record Notice(String reason, long tick) {}
    private final LinkedHashMap<Key, Notice> notices = new LinkedHashMap<>();

    public boolean admit(UUID player, UUID mind, String reason, long now) {
        if (player == null || mind == null) return false;
        Key key = new Key(player, mind);
        if (reason == null || reason.isBlank()) {
            notices.remove(key);
            return false;
        }
        Notice old = notices.get(key);
        // Example: "offline" sent at tick 1000 is suppressed at 1500 and admitted again at 2200 or
        // at 900.
        if (old != null && old.reason().equals(reason) && now >= old.tick()
                && now - old.tick() < 1200L) return false;
        // Removing before putting moves the key to the end of insertion order, so the first key is
        // always the oldest notice.
        notices.remove(key);
        // Evicts the oldest pair when the table is full.
        if (notices.size() >= 256) notices.remove(notices.keySet().iterator().next());
        notices.put(key, new Notice(reason, now));
        return true;
    }

    public void remove(UUID player) {
        notices.keySet().removeIf(k -> k.player().equals(player));
    }
    public void clear() { notices.clear(); }
}
