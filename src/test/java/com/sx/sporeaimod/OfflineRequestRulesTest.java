package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import com.sx.sporeaimod.OfflineEffectRequestRules.Kind;
import org.junit.jupiter.api.Test;

class OfflineRequestRulesTest {
    static final UUID P = UUID.randomUUID(), M = UUID.randomUUID(), A = UUID.randomUUID();

    static OfflineEffectRequestRules.Request effect(Kind kind, String id, int level) {
        return new OfflineEffectRequestRules.Request(kind, id, level);
    }

    static OfflineItemRequestRules.Request item(OfflineItemRequestRules.Kind kind, String id, int count) {
        return new OfflineItemRequestRules.Request(kind, id, count);
    }

    @Test
    void effectRequestsParseBuffsAndEnchantsWithinTheirLevels() {
        var invalid = effect(Kind.INVALID, "", 0);
        assertEquals(effect(Kind.BUFF, "speed", 2), OfflineEffectRequestRules.parse("  REQUEST BUFF Speed 2 "));
        assertEquals(effect(Kind.BUFF, "haste", 1), OfflineEffectRequestRules.parse("请求效果 minecraft:haste"));
        assertEquals(invalid, OfflineEffectRequestRules.parse("request buff speed 6"));
        assertEquals(invalid, OfflineEffectRequestRules.parse("request buff flight"));
        assertEquals(invalid, OfflineEffectRequestRules.parse("request buff other:speed"));
        assertEquals(effect(Kind.ENCHANT, "minecraft:sharpness", 255),
                OfflineEffectRequestRules.parse("request enchant sharpness 255"));
        assertEquals(effect(Kind.ENCHANT, "mod:deep/edge", 1), OfflineEffectRequestRules.parse("verzauberung anfordern mod:deep/edge"));
        assertEquals(invalid, OfflineEffectRequestRules.parse("request enchant sharpness 256"));
        assertEquals(invalid, OfflineEffectRequestRules.parse("request enchant sharp!ness"));
        assertEquals(invalid, OfflineEffectRequestRules.parse("request buff speed 2 3"));
        assertEquals(invalid, OfflineEffectRequestRules.parse("request buff speed two"));
        assertEquals(invalid, OfflineEffectRequestRules.parse("request buff"));
        assertEquals(invalid, OfflineEffectRequestRules.parse("request buff speed" + " ".repeat(250)));
        assertEquals(effect(Kind.NONE, "", 0), OfflineEffectRequestRules.parse("request buffspeed"));
        assertEquals(effect(Kind.NONE, "", 0), OfflineEffectRequestRules.parse("request enchanter"));
        assertEquals(effect(Kind.NONE, "", 0), OfflineEffectRequestRules.parse(null));
    }

    @Test
    void itemRequestsParseANamespacedIdAndCount() {
        var invalid = item(OfflineItemRequestRules.Kind.INVALID, "", 0);
        assertEquals(item(OfflineItemRequestRules.Kind.ITEM, "minecraft:stone", 16), OfflineItemRequestRules.parse("Request Item STONE 16"));
        assertEquals(item(OfflineItemRequestRules.Kind.ITEM, "mod:gear", 1), OfflineItemRequestRules.parse("アイテム要求 mod:gear"));
        assertEquals(invalid, OfflineItemRequestRules.parse("request item stone 65"));
        assertEquals(invalid, OfflineItemRequestRules.parse("request item stone 0"));
        assertEquals(invalid, OfflineItemRequestRules.parse("request item stone x"));
        assertEquals(invalid, OfflineItemRequestRules.parse("request item stone 1 2"));
        assertEquals(invalid, OfflineItemRequestRules.parse("request item st*ne"));
        assertEquals(invalid, OfflineItemRequestRules.parse("request item"));
        assertEquals(invalid, OfflineItemRequestRules.parse("request item stone" + " ".repeat(250)));
        assertEquals(item(OfflineItemRequestRules.Kind.NONE, "", 0), OfflineItemRequestRules.parse("request items"));
        assertEquals(item(OfflineItemRequestRules.Kind.NONE, "", 0), OfflineItemRequestRules.parse(null));
    }

    @Test
    void itemRequestsAreAdmittedOncePerHundredTicksPerPair() {
        var rules = new OfflineItemRequestRules();
        assertTrue(rules.admit(P, M, 500));
        assertFalse(rules.admit(P, M, 599));
        assertTrue(rules.admit(P, M, 600));
        assertTrue(rules.admit(P, M, 400), "clock moved back");
        assertTrue(rules.admit(P, UUID.randomUUID(), 401), "other mind");
        rules.remove(P);
        assertTrue(rules.admit(P, M, 402));
        assertFalse(rules.admit(null, M, 402));
        for (int i = 0; i < 256; i++) assertTrue(rules.admit(new UUID(0, i), M, 0));
        assertTrue(rules.admit(new UUID(0, 1), M, 100), "re-admitted pair moves to the end");
        assertTrue(rules.admit(A, M, 100));
        assertTrue(rules.admit(M, M, 100));
        assertFalse(rules.admit(new UUID(0, 1), M, 150), "pair 1 kept, pairs 0 and 2 evicted");
    }

    @Test
    void supportRequestsMatchWholePhrasesOnly() {
        assertEquals(OfflineSupportRequestRules.Kind.ENCHANTER, OfflineSupportRequestRules.parse("  Request Enchanter "));
        assertEquals(OfflineSupportRequestRules.Kind.SACRIFICER, OfflineSupportRequestRules.parse("献祭者を呼ぶ"));
        assertEquals(OfflineSupportRequestRules.Kind.RECALL, OfflineSupportRequestRules.parse("Helfer zurückrufen"));
        assertEquals(OfflineSupportRequestRules.Kind.NONE, OfflineSupportRequestRules.parse("request enchanter now"));
        assertEquals(OfflineSupportRequestRules.Kind.NONE, OfflineSupportRequestRules.parse(" ".repeat(120) + "recall helpers"));
        assertEquals(OfflineSupportRequestRules.Kind.NONE, OfflineSupportRequestRules.parse(null));
    }
}
