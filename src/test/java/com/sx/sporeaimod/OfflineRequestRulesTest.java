/*
 * Checks the offline chat-request parsers for effects, items and support calls, and the rate limit
 * on item requests. The parsing tests compare whole Request records, so kind, id and amount must
 * all match. A recognized verb with a bad argument yields INVALID with an empty id and zero, while
 * unrecognized text or null yields NONE. The admit test drives one OfflineItemRequestRules
 * instance through calls whose order matters, because each call changes the times and entries the
 * instance keeps.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import com.sx.sporeaimod.OfflineEffectRequestRules.Kind;
import org.junit.jupiter.api.Test;

class OfflineRequestRulesTest {
    /**
     * Random ids fixed for the whole class; in the admit test they fill both key positions in
     * different combinations.
     */
    static final UUID P = UUID.randomUUID(), M = UUID.randomUUID(), A = UUID.randomUUID();

    /**
     * The one-argument helpers run the parser, and the overloads below build the expected record
     * directly.
     */
    static OfflineEffectRequestRules.Request effect(String raw) { return OfflineEffectRequestRules.parse(raw); }
    static OfflineItemRequestRules.Request item(String raw) { return OfflineItemRequestRules.parse(raw); }

    static OfflineEffectRequestRules.Request effect(Kind kind, String id, int level) {
        return new OfflineEffectRequestRules.Request(kind, id, level);
    }

    static OfflineItemRequestRules.Request item(OfflineItemRequestRules.Kind kind, String id, int count) {
        return new OfflineItemRequestRules.Request(kind, id, count);
    }

    @Test
    void effectRequestsParseBuffsAndEnchants() {
        var invalid = effect(Kind.INVALID, "", 0);
        // Surrounding spaces and upper case are ignored, and the level is kept: "  REQUEST BUFF
        // Speed 2 " gives BUFF, "speed", 2.
        assertEquals(effect(Kind.BUFF, "speed", 2), effect("  REQUEST BUFF Speed 2 "));
        // A phrase in another language is accepted, the minecraft: prefix is dropped from buff
        // ids, and a missing level becomes 1.
        assertEquals(effect(Kind.BUFF, "haste", 1), effect("请求效果 minecraft:haste"));
        assertEquals(invalid, effect("request buff speed 6"));
        assertEquals(invalid, effect("request buff flight"));
        assertEquals(invalid, effect("request buff other:speed"));
        // Enchant ids gain the minecraft: namespace and keep it, and 255 is accepted while 256 on
        // the line after is not.
        assertEquals(effect(Kind.ENCHANT, "minecraft:sharpness", 255),
                effect("request enchant sharpness 255"));
        // Enchants accept other namespaces and a path containing '/'.
        assertEquals(effect(Kind.ENCHANT, "mod:deep/edge", 1), effect("verzauberung anfordern mod:deep/edge"));
        assertEquals(invalid, effect("request enchant sharpness 256"));
        assertEquals(invalid, effect("request enchant sharp!ness"));
        assertEquals(invalid, effect("request buff speed 2 3"));
        assertEquals(invalid, effect("request buff speed two"));
        assertEquals(invalid, effect("request buff"));
        // Only trailing spaces are added here, yet the request is rejected, so raw input that is
        // too long fails even when trimming would shorten it.
        assertEquals(invalid, effect("request buff speed" + " ".repeat(250)));
        // The verb must end at a separator, so "buffspeed" and "enchanter" are not requests at all
        // and give NONE rather than INVALID.
        assertEquals(effect(Kind.NONE, "", 0), effect("request buffspeed"));
        assertEquals(effect(Kind.NONE, "", 0), effect("request enchanter"));
        assertEquals(effect(Kind.NONE, "", 0), effect(null));
    }

    @Test
    void itemRequestsParse() {
        var invalid = item(OfflineItemRequestRules.Kind.INVALID, "", 0);
        // Item ids are lower-cased and given the minecraft: namespace, and the count is kept.
        assertEquals(item(OfflineItemRequestRules.Kind.ITEM, "minecraft:stone", 16), item("Request Item STONE 16"));
        assertEquals(item(OfflineItemRequestRules.Kind.ITEM, "mod:gear", 1), item("アイテム要求 mod:gear"));
        // Counts 65 and 0 are both rejected, so 16 and the default of 1 lie inside the accepted
        // range.
        assertEquals(invalid, item("request item stone 65"));
        assertEquals(invalid, item("request item stone 0"));
        assertEquals(invalid, item("request item stone x"));
        assertEquals(invalid, item("request item stone 1 2"));
        assertEquals(invalid, item("request item st*ne"));
        assertEquals(invalid, item("request item"));
        assertEquals(invalid, item("request item stone" + " ".repeat(250)));
        // "items" is a different word, so it gives NONE.
        assertEquals(item(OfflineItemRequestRules.Kind.NONE, "", 0), item("request items"));
        assertEquals(item(OfflineItemRequestRules.Kind.NONE, "", 0), item(null));
    }

    /**
     * Trace: 500 is admitted, 599 is only 99 ticks later and refused, and 600 is exactly 100 later
     * and admitted. A tick of 400, before the last one, is admitted as well. A new second key at
     * 401 is admitted because limits are kept per pair. remove(P) lets the same pair back in at
     * 402, and a null first key is refused.
     */
    @Test
    void itemRequestsOncePerHundredTicks() {
        var rules = new OfflineItemRequestRules();
        assertTrue(rules.admit(P, M, 500));
        assertFalse(rules.admit(P, M, 599));
        assertTrue(rules.admit(P, M, 600));
        assertTrue(rules.admit(P, M, 400), "clock moved back");
        assertTrue(rules.admit(P, UUID.randomUUID(), 401));
        rules.remove(P);
        assertTrue(rules.admit(P, M, 402));
        assertFalse(rules.admit(null, M, 402));
        // Fills the table with 256 fresh pairs at tick 0. Earlier entries can be pushed out, and
        // the last three calls depend on this order.
        for (int i = 0; i < 256; i++) assertTrue(rules.admit(new UUID(0, i), M, 0));
        // Exactly 100 ticks after tick 0, so the pair is admitted and its entry counts as the
        // newest.
        assertTrue(rules.admit(new UUID(0, 1), M, 100), "re-admitted pair moves to the end");
        assertTrue(rules.admit(A, M, 100));
        assertTrue(rules.admit(M, M, 100));
        // Only 50 ticks after its admission at 100, so the refusal proves the entry survived the
        // two insertions above.
        assertFalse(rules.admit(new UUID(0, 1), M, 150), "pair 1 kept, pairs 0 and 2 evicted");
    }

    /**
     * Support phrases must match as a whole: an extra word, or 120 leading spaces that push the
     * input over its length limit, gives NONE.
     */
    @Test
    void supportRequestsWholePhrases() {
        assertEquals(OfflineSupportRequestRules.Kind.ENCHANTER, OfflineSupportRequestRules.parse("  Request Enchanter "));
        assertEquals(OfflineSupportRequestRules.Kind.SACRIFICER, OfflineSupportRequestRules.parse("献祭者を呼ぶ"));
        assertEquals(OfflineSupportRequestRules.Kind.RECALL, OfflineSupportRequestRules.parse("Helfer zurückrufen"));
        assertEquals(OfflineSupportRequestRules.Kind.NONE, OfflineSupportRequestRules.parse("request enchanter now"));
        assertEquals(OfflineSupportRequestRules.Kind.NONE, OfflineSupportRequestRules.parse(" ".repeat(120) + "recall helpers"));
        assertEquals(OfflineSupportRequestRules.Kind.NONE, OfflineSupportRequestRules.parse(null));
    }
}
