/*
 * DeepSeek's chat-completions endpoint. It takes the plain OpenAI body; its usage block reports
 * prompt_cache_hit_tokens and prompt_cache_miss_tokens, which the cache log line shows under this
 * name.
 */
package com.sx.sporeaimod.ai.providers;

public class DeepSeekProvider extends OpenAICompatibleProvider {
    public DeepSeekProvider() {
    }

    @Override
    protected String name() {
        return "DeepSeek";
    }
}
