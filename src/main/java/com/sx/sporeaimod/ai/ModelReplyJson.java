/*
 * Opens a model reply for the guard and the speech repair and writes it back in the same shape.
 * The reply is either a chat-completion body, whose choices[0].message.content holds the decision
 * object (possibly wrapped in prose or a code fence), or a bare decision object. Editing replaces
 * the content with the compact decision JSON and keeps every other field of the body, usage
 * included, so the parsers downstream read the edited reply exactly like the original.
 */
package com.sx.sporeaimod.ai;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class ModelReplyJson {
    private final JsonObject root;
    private final JsonObject message;
    private final JsonObject decision;

    private ModelReplyJson(JsonObject root, JsonObject message, JsonObject decision) {
        this.root = root;
        this.message = message;
        this.decision = decision;
    }

    /** Null when the text holds no readable decision object. */
    static ModelReplyJson parse(String raw) {
        JsonObject root = object(raw);
        if (root == null) return null;
        if (!root.has("choices")) return new ModelReplyJson(root, null, root);
        try {
            JsonObject message = root.getAsJsonArray("choices").get(0).getAsJsonObject()
                    .getAsJsonObject("message");
            JsonObject decision = object(message.get("content").getAsString());
            return decision == null ? null : new ModelReplyJson(root, message, decision);
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /** Live view: edits made to it show up in {@link #write()}. */
    JsonObject decision() {
        return decision;
    }

    String write() {
        if (message == null) return decision.toString();
        message.addProperty("content", decision.toString());
        return root.toString();
    }

    /** Text of a string field, or empty when missing or not a string. */
    String string(String key) {
        JsonElement value = decision.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : "";
    }

    /**
     * The whole text first, then the span from the first '{' to the last '}', the same cut the
     * dialogue parser makes.
     */
    static JsonObject object(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed.isJsonObject()) return parsed.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // Falls through to the brace cut.
        }
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start < 0 || end <= start) return null;
        try {
            JsonElement parsed = JsonParser.parseString(text.substring(start, end + 1));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
