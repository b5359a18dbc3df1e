/*
 * Keeps a mind from granting wishes nobody made. augmentPrompt adds a fixed rule block to prompts
 * whose reply schema has wish_ fields: only what the player asked for in this turn may fill them.
 * sanitize enforces the same rule on the reply when the guarded prompt holds no current player
 * chat: every wish_ field goes back to its empty value (text "", numbers 0, flags false). Replies
 * to other prompts, replies that are not JSON and replies with nothing to clear are returned
 * unchanged, and an edited reply keeps its chat-completion shape.
 */
package com.sx.sporeaimod.ai;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class WishIntentGuard {
    static final String GUARD_MARKER = "【愿望意图守卫】";
    /** Marks the current player's chat line among the events of a dialogue prompt. */
    static final String PLAYER_CHAT_MARKER = "【玩家主动交流】";
    private static final String WISH_PREFIX = "wish_";
    private static final String GUARD_TEXT = GUARD_MARKER + "\n"
            + "1. 只有玩家本轮亲口明确提出的请求，才能写进 wish_ 开头的字段；客观事件、旧记忆和你自己的念头都不是玩家的愿望。\n"
            + "2. 本轮没有玩家发言时，所有 wish_ 字段保持默认空值：文本为空，数量与等级为 0，布尔为 false。\n"
            + "3. 不确定玩家想要什么时，在 response 里追问，不要猜测填写。";

    private WishIntentGuard() {
    }

    /** Adds the rule block once, and only to prompts that ask for wish_ fields. */
    public static String augmentPrompt(String prompt) {
        String base = prompt == null ? "" : prompt;
        if (!base.contains(WISH_PREFIX) || base.contains(GUARD_MARKER)) return base;
        return base + "\n\n" + GUARD_TEXT;
    }

    public static String sanitize(String guardedPrompt, String raw) {
        if (raw == null) return "";
        int guard = guardedPrompt == null ? -1 : guardedPrompt.lastIndexOf(GUARD_MARKER);
        // Only the text the guard was added to counts, not the guard block itself.
        if (guard < 0 || guardedPrompt.substring(0, guard).contains(PLAYER_CHAT_MARKER)) return raw;
        ModelReplyJson reply = ModelReplyJson.parse(raw);
        if (reply == null) return raw;
        List<String> cleared = new ArrayList<>();
        for (Map.Entry<String, JsonElement> field : reply.decision().entrySet()) {
            if (!field.getKey().startsWith(WISH_PREFIX)) continue;
            JsonElement empty = emptyValue(field.getValue());
            if (!empty.equals(field.getValue())) cleared.add(field.getKey());
        }
        if (cleared.isEmpty()) return raw;
        for (String key : cleared) {
            reply.decision().add(key, emptyValue(reply.decision().get(key)));
        }
        return reply.write();
    }

    private static JsonElement emptyValue(JsonElement value) {
        if (value != null && value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) return new JsonPrimitive(false);
            if (primitive.isNumber()) return new JsonPrimitive(0);
        }
        return new JsonPrimitive("");
    }
}
