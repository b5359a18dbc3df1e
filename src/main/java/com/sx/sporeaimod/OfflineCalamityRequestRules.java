/*
 * Parses a chat line that requests a calamity into NONE, INVALID or CALAMITY with a canonical id.
 * The text is trimmed and lowercased, then matched against several localized prefixes; text
 * matching no prefix is NONE rather than INVALID.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;

public final class OfflineCalamityRequestRules {
    public enum Kind { NONE, INVALID, CALAMITY }
    public record Request(Kind kind, String id) {}
    private OfflineCalamityRequestRules() {}
    public static Request parse(String raw) {
        if (raw == null) return new Request(Kind.NONE, "");
        String text = raw.trim().toLowerCase(Locale.ROOT); String rest = null;
        for (String prefix : List.of("请求灾厄", "request calamity", "запрос бедствия", "災厄要求", "demander calamité", "katastrophe anfordern")) {
            // The prefix must be the whole text or be followed by a space, so a word merely
            // starting with it does not match.
            if (text.equals(prefix) || text.startsWith(prefix + " ")) { rest = text.substring(prefix.length()).trim(); break; }
        }
        if (rest == null) return new Request(Kind.NONE, "");
        // The 256-char limit applies to the raw input, and the id must be a single token.
        if (raw.length() > 256 || rest.isEmpty() || rest.matches(".*\\s+.*")) return new Request(Kind.INVALID, "");
        // A bare id gets the spore namespace before canonicalization.
        String id = SporeUnitCatalog.canonicalizeId(rest.contains(":") ? rest : "spore:" + rest);
        return CalamityDeploymentService.isKnownCalamityId(id) ? new Request(Kind.CALAMITY, id) : new Request(Kind.INVALID, "");
    }
}
