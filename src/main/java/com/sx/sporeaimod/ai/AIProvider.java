/*
 * One chat-completions vendor. Both calls block until the reply arrives and return the raw
 * response body of an HTTP 200 reply, which callers read as choices[0].message.content and parse
 * for usage. A failed request (no connection, timeout, non-200 status) gives an empty string, and
 * a blank key gives the legacy marker MISSING_KEY_REPLY without sending anything.
 */
package com.sx.sporeaimod.ai;

import java.util.function.IntConsumer;

public interface AIProvider {
    /**
     * The reply the dialogue handler rejects as "API key not set".
     */
    String MISSING_KEY_REPLY = "API KEY没有设置";

    String ask(String apiUrl, String apiKey, String model, String systemPrompt, String userPrompt,
               AIRequestOptions options);

    /**
     * Like ask, but hands the local input-token estimate to the observer before the request is
     * sent.
     */
    String askMeasured(String apiUrl, String apiKey, String model, String systemPrompt, String userPrompt,
                       AIRequestOptions options, IntConsumer estimatedInputTokenObserver);
}
