/*
 * Reads the model's cultivation verdict. The reply is a chat-completion body whose first choice
 * carries the decision object {"cultivate":true|false}, possibly wrapped in prose or a code
 * fence, or the bare decision object itself. Anything else, including an empty reply, is a no.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class CalamityCultivationAiReplyRules {
    private CalamityCultivationAiReplyRules() {
    }

    public static boolean approved(String response) {
        JsonObject root = object(response);
        if (root == null) return false;
        JsonObject decision = root;
        if (root.has("choices")) {
            try {
                JsonElement content = root.getAsJsonArray("choices").get(0).getAsJsonObject()
                        .getAsJsonObject("message").get("content");
                decision = object(content.getAsString());
            } catch (RuntimeException malformed) {
                return false;
            }
        }
        if (decision == null) return false;
        JsonElement verdict = decision.get("cultivate");
        return verdict != null && verdict.isJsonPrimitive() && verdict.getAsJsonPrimitive().isBoolean()
                && verdict.getAsBoolean();
    }

    /** The whole text as an object, else the span from the first '{' to the last '}'. */
    private static JsonObject object(String text) {
        if (text == null || text.isBlank()) return null;
        JsonObject whole = parse(text);
        if (whole != null) return whole;
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        return start < 0 || end <= start ? null : parse(text.substring(start, end + 1));
    }

    private static JsonObject parse(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException notJson) {
            return null;
        }
    }
}
