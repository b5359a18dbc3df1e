/*
 * Parses chat requests for an item and rate-limits admitted requests. parse is static and keeps no
 * state; admit, remove and clear share the recent map, which holds the last admitted time for each
 * player and mind pair.
 */
package com.sx.sporeaimod;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class OfflineItemRequestRules {
    public enum Kind { NONE, INVALID, ITEM }
    public record Request(Kind kind, String item, int count) {}
    private record Key(UUID player, UUID mind) {}
    /**
     * Insertion order lets admit evict the oldest pair first; admit removes and reinserts a key,
     * so a freshly admitted pair moves to the end.
     */
    private final LinkedHashMap<Key, Long> recent = new LinkedHashMap<>();

    public static Request parse(String raw) {
        if (raw == null) return new Request(Kind.NONE, "", 0);
        String text = raw.trim().toLowerCase(Locale.ROOT);
        String rest = null;
        for (String prefix : List.of("请求物品", "request item", "запрос предмета", "アイテム要求", "demander objet", "gegenstand anfordern")) {
            if (text.equals(prefix) || text.startsWith(prefix + " ")) { rest = text.substring(prefix.length()).trim(); break; }
        }
        if (rest == null) return new Request(Kind.NONE, "", 0);
        if (raw.length() > 256 || rest.isEmpty()) return new Request(Kind.INVALID, "", 0);
        String[] parts = rest.split("\\s+");
        // A bare item id gets minecraft:, e.g. "request item stone 16" becomes ITEM,
        // minecraft:stone, 16.
        String id = parts[0].contains(":") ? parts[0] : "minecraft:" + parts[0];
        if (parts.length > 2 || !id.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) return new Request(Kind.INVALID, "", 0);
        try {
            // The count defaults to 1 and must be 1 to 64; a non-numeric or overflowing count is
            // INVALID.
            int count = parts.length == 2 ? Integer.parseInt(parts[1]) : 1;
            return count < 1 || count > 64 ? new Request(Kind.INVALID, "", 0) : new Request(Kind.ITEM, id, count);
        } catch (NumberFormatException invalid) { return new Request(Kind.INVALID, "", 0); }
    }

    // Rate-limits requests per player and mind to one every 100 ticks; drops the oldest entry once 256 are tracked.
    public boolean admit(UUID player, UUID mind, long now) {
        if (player == null || mind == null) return false;
        Key key = new Key(player, mind); Long old = recent.get(key);
        // Refused only while now is less than 100 ticks after the stored time, e.g. stored 500
        // refuses 599 and admits 600; a now earlier than the stored time is admitted.
        if (old != null && now >= old && now - old < 100L) return false;
        recent.remove(key);
        if (recent.size() >= 256) recent.remove(recent.keySet().iterator().next());
        recent.put(key, now); return true;
    }
    /**
     * Drops every entry for the player across all minds.
     */
    public void remove(UUID player) { recent.keySet().removeIf(k -> k.player().equals(player)); }
    public void clear() { recent.clear(); }
}
