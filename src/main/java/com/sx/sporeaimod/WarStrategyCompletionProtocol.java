/*
 * Reads the provider's answer to a war strategy ask. The answer is a chat-completion body whose
 * choices[0].message.content holds the decision object (possibly inside prose or a code fence), or
 * the bare object: {"action":"ATTACK","targets":["T1"],"bulletin":"..."}. Legality is not judged
 * here; WarStrategyRuntimeRules.decide does that.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WarStrategyCompletionProtocol {
    /** Longest bulletin kept, in characters. */
    static final int BULLETIN_LIMIT = 60;
    private static final Pattern ALIAS = Pattern.compile("\\b[TtNn]\\d{1,3}\\b");

    private WarStrategyCompletionProtocol() {
    }

    /**
     * The plan the answer names, decided at completedTick: its action (known name, any case) and
     * the targets whose aliases stand for current candidates, in answer order without repeats.
     * Null when the answer holds no decision object or no known action.
     */
    public static WarStrategyPlan proposedPlan(WarStrategyRequest request,
                                               WarStrategyCompactProtocol.AliasTable aliases,
                                               List<UUID> candidateTargetIds, long completedTick, String response) {
        JsonObject decision = decision(response);
        if (decision == null) return null;
        WarStrategyAction action = WarStrategyAction.parse(string(decision, "action"));
        if (action == null) return null;
        List<UUID> targets = new ArrayList<>();
        for (String alias : aliasesNamed(decision)) {
            UUID id = aliases == null ? null : aliases.resolve(alias);
            if (id != null && candidateTargetIds != null && candidateTargetIds.contains(id) && !targets.contains(id)) {
                targets.add(id);
            }
        }
        return new WarStrategyPlan(request.campaignId(), request.mindId(), action, targets, completedTick,
                request.trigger());
    }

    /**
     * The answer's bulletin on one line, with any alias of the request cut out, at most
     * BULLETIN_LIMIT characters; empty when there is none.
     */
    public static String bulletin(WarStrategyRequest request, WarStrategyCompactProtocol.AliasTable aliases,
                                  List<UUID> candidateTargetIds, String response) {
        JsonObject decision = decision(response);
        if (decision == null) return "";
        String text = string(decision, "bulletin");
        if (aliases != null) {
            Matcher matcher = ALIAS.matcher(text);
            StringBuilder kept = new StringBuilder();
            while (matcher.find()) {
                matcher.appendReplacement(kept, aliases.isAlias(matcher.group()) ? "" : Matcher.quoteReplacement(
                        matcher.group()));
            }
            matcher.appendTail(kept);
            text = kept.toString();
        }
        text = text.replaceAll("\\p{Cntrl}", " ").replaceAll("\\s+", " ").strip();
        return text.length() > BULLETIN_LIMIT ? text.substring(0, BULLETIN_LIMIT) : text;
    }

    /** "targets" as an array of strings, or a single "target" string. */
    private static List<String> aliasesNamed(JsonObject decision) {
        List<String> named = new ArrayList<>();
        JsonElement targets = decision.get("targets");
        if (targets != null && targets.isJsonArray()) {
            JsonArray array = targets.getAsJsonArray();
            for (JsonElement element : array) {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                    named.add(element.getAsString());
                }
            }
        }
        String single = string(decision, "target");
        if (!single.isBlank()) named.add(single);
        return named;
    }

    /** The decision object of a chat-completion body or of bare text; null when there is none. */
    static JsonObject decision(String response) {
        JsonObject root = object(response);
        if (root == null || !root.has("choices")) return root;
        try {
            JsonElement content = root.getAsJsonArray("choices").get(0).getAsJsonObject()
                    .getAsJsonObject("message").get("content");
            return content != null && content.isJsonPrimitive() ? object(content.getAsString()) : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /** The whole text as a JSON object, else the span from the first '{' to the last '}'. */
    private static JsonObject object(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed.isJsonObject()) return parsed.getAsJsonObject();
        } catch (RuntimeException notWhole) {
            // Falls through to the brace cut.
        }
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start < 0 || end <= start) return null;
        try {
            JsonElement parsed = JsonParser.parseString(text.substring(start, end + 1));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : "";
    }
}
