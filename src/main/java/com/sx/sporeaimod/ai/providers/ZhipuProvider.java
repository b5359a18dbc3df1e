/*
 * Zhipu GLM's chat-completions endpoint. GLM models reason by default, so every request says
 * whether thinking is wanted; it is off, and always off for compaction.
 */
package com.sx.sporeaimod.ai.providers;

import com.google.gson.JsonObject;
import com.sx.sporeaimod.MindCompactionModelRules;
import com.sx.sporeaimod.ai.AIRequestOptions;

public class ZhipuProvider extends OpenAICompatibleProvider {
    public ZhipuProvider() {
    }

    @Override
    protected String name() {
        return "Zhipu";
    }

    @Override
    protected void vendorFields(JsonObject body, String endpoint, AIRequestOptions options) {
        body.add("thinking", thinking(MindCompactionModelRules.thinking(THINKING_CONFIGURED, options)));
    }

    static JsonObject thinking(boolean enabled) {
        JsonObject thinking = new JsonObject();
        thinking.addProperty("type", enabled ? "enabled" : "disabled");
        return thinking;
    }
}
