/*
 * Volcengine Ark (Doubao). Its preset URL is the API base, so /chat/completions is appended
 * unless the configured URL already ends with it. Like GLM, every request states the thinking
 * switch.
 */
package com.sx.sporeaimod.ai.providers;

import com.google.gson.JsonObject;
import com.sx.sporeaimod.MindCompactionModelRules;
import com.sx.sporeaimod.ai.AIRequestOptions;

public class VolcengineProvider extends OpenAICompatibleProvider {
    private static final String PATH = "/chat/completions";

    public VolcengineProvider() {
    }

    @Override
    protected String name() {
        return "Volcengine";
    }

    /**
     * "https://ark.cn-beijing.volces.com/api/v3/" becomes ".../api/v3/chat/completions"; a URL
     * that already ends with the path is kept.
     */
    @Override
    public String endpoint(String apiUrl) {
        String url = super.endpoint(apiUrl);
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url.endsWith(PATH) ? url : url + PATH;
    }

    @Override
    protected void vendorFields(JsonObject body, String endpoint, AIRequestOptions options) {
        body.add("thinking", ZhipuProvider.thinking(MindCompactionModelRules.thinking(THINKING_CONFIGURED, options)));
    }
}
