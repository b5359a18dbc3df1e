/*
 * Sends OpenAI-style chat-completions requests with java.net.http and returns the raw body of an
 * HTTP 200 reply. The body is {model, messages [system, user], max_tokens, stream:false}, sent
 * with Authorization: Bearer <key>. Every request but a compaction gets the JSON reminder appended
 * to its system prompt, and, when its reply content is not one JSON object, is asked once more
 * with the bad reply and a correction. The estimate observer is fed before sending, and every
 * 200 reply is logged and recorded in the token ledger. Failures are logged without the key and
 * give an empty string. Vendor subclasses change the endpoint, the log name and extra body fields.
 */
package com.sx.sporeaimod.ai.providers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.MindCompactionModelRules;
import com.sx.sporeaimod.Sporeai;
import com.sx.sporeaimod.ai.AIProvider;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.AIUsageLogger;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.function.IntConsumer;

public class OpenAICompatibleProvider implements AIProvider {
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(90);
    /**
     * Appended to every system prompt except a compaction's, whose prompt and byte reservation
     * must stay exactly as built.
     */
    static final String JSON_REMINDER = "\n\nOutput exactly one JSON object and nothing before or after it.";
    static final String JSON_RETRY = "Your last reply was not one valid JSON object. "
            + "Send the same answer again as exactly one JSON object, with no other text.";
    /**
     * Whether vendor reasoning is wanted; off, because reasoning tokens count against the small
     * output budgets the mod sets.
     */
    static final boolean THINKING_CONFIGURED = false;

    /**
     * Status 0 means no HTTP reply was received; body is then empty.
     */
    public record Exchange(int status, String body, String failure) {
        public boolean ok() {
            return status == 200;
        }
    }

    public OpenAICompatibleProvider() {
    }

    @Override
    public String ask(String apiUrl, String apiKey, String model, String systemPrompt, String userPrompt,
                      AIRequestOptions options) {
        return askMeasured(apiUrl, apiKey, model, systemPrompt, userPrompt, options, null);
    }

    @Override
    public String askMeasured(String apiUrl, String apiKey, String model, String systemPrompt,
                              String userPrompt, AIRequestOptions options, IntConsumer estimatedInputTokenObserver) {
        AIRequestOptions safe = options == null
                ? new AIRequestOptions(AIRequestRoute.ACTION, 768, 0, 0, 0) : options;
        String key = apiKey == null ? "" : apiKey.trim();
        if (key.isEmpty()) return MISSING_KEY_REPLY;
        String system = MindCompactionModelRules.system(systemPrompt == null ? "" : systemPrompt,
                JSON_REMINDER, safe);
        String user = userPrompt == null ? "" : userPrompt;
        AIUsageLogger.observeEstimatedInputTokens(system, user, estimatedInputTokenObserver);
        JsonArray messages = new JsonArray();
        messages.add(message("system", system));
        messages.add(message("user", user));
        Exchange first = exchange(apiUrl, key, model, messages, safe);
        if (!first.ok()) {
            warn(first);
            return "";
        }
        AIUsageLogger.logRequestUsage(name(), first.body(), system, user, safe);
        String badContent = MindCompactionModelRules.allowJsonRetry(safe) ? contentNeedingRetry(first.body()) : null;
        if (badContent == null) return first.body();
        // The retry repeats the conversation with the bad answer and a correction, so the prefix
        // (and any provider cache of it) stays the same.
        messages.add(message("assistant", badContent));
        messages.add(message("user", JSON_RETRY));
        Exchange retry = exchange(apiUrl, key, model, messages, safe);
        if (!retry.ok()) {
            warn(retry);
            return first.body();
        }
        AIUsageLogger.logRequestUsage(name(), retry.body(), system,
                user + "\n" + badContent + "\n" + JSON_RETRY, safe);
        return retry.body();
    }

    /**
     * One POST with a system and a user message and no retry, for the connection probe.
     */
    public Exchange exchange(String apiUrl, String apiKey, String model, String systemPrompt,
                             String userPrompt, AIRequestOptions options) {
        JsonArray messages = new JsonArray();
        messages.add(message("system", systemPrompt == null ? "" : systemPrompt));
        messages.add(message("user", userPrompt == null ? "" : userPrompt));
        return exchange(apiUrl, apiKey == null ? "" : apiKey.trim(), model, messages, options);
    }

    /**
     * The name shown in the cache log line.
     */
    protected String name() {
        return "OpenAI";
    }

    /**
     * The URL actually posted to; the configured one by default.
     */
    public String endpoint(String apiUrl) {
        return apiUrl == null ? "" : apiUrl.trim();
    }

    /**
     * Vendor fields added to the body. Official OpenAI models take max_completion_tokens and a
     * reasoning effort instead of max_tokens; every other server gets plain max_tokens.
     */
    protected void vendorFields(JsonObject body, String endpoint, AIRequestOptions options) {
        if (hostContains(endpoint, "api.openai.com")) {
            body.add("max_completion_tokens", body.remove("max_tokens"));
            body.addProperty("reasoning_effort",
                    MindCompactionModelRules.thinking(THINKING_CONFIGURED, options) ? "medium" : "minimal");
        }
    }

    private Exchange exchange(String apiUrl, String key, String model, JsonArray messages,
                              AIRequestOptions options) {
        String endpoint = endpoint(apiUrl);
        JsonObject body = new JsonObject();
        body.addProperty("model", model == null ? "" : model.trim());
        body.add("messages", messages);
        body.addProperty("max_tokens", Math.max(1, options.maxOutputTokens()));
        body.addProperty("stream", false);
        vendorFields(body, endpoint, options);
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + key)
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response = HTTP.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return new Exchange(response.statusCode(), response.body() == null ? "" : response.body(), "");
        } catch (HttpTimeoutException timeout) {
            return new Exchange(0, "", "timeout");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return new Exchange(0, "", "interrupted");
        } catch (IOException | IllegalArgumentException | SecurityException failed) {
            return new Exchange(0, "", failed.getClass().getSimpleName());
        }
    }

    /**
     * Returns the reply content when it should be asked for again: the envelope has a text
     * content that holds no parseable JSON object and the reply was not cut off by the output
     * limit. Otherwise null, including for an envelope without content.
     */
    static String contentNeedingRetry(String body) {
        try {
            JsonObject choice = JsonParser.parseString(body).getAsJsonObject()
                    .getAsJsonArray("choices").get(0).getAsJsonObject();
            JsonElement finish = choice.get("finish_reason");
            if (finish != null && finish.isJsonPrimitive() && "length".equals(finish.getAsString())) return null;
            JsonElement content = choice.getAsJsonObject("message").get("content");
            if (content == null || !content.isJsonPrimitive()) return null;
            String text = content.getAsString();
            return jsonObjectContent(text) ? null : text;
        } catch (RuntimeException notAnEnvelope) {
            return null;
        }
    }

    // The same outermost-braces rule the dialogue handler applies before parsing.
    static boolean jsonObjectContent(String text) {
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start < 0 || end < start) return false;
        try {
            return JsonParser.parseString(text.substring(start, end + 1)).isJsonObject();
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    static JsonObject message(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }

    static boolean hostContains(String url, String part) {
        try {
            String host = URI.create(url).getHost();
            return host != null && host.toLowerCase(Locale.ROOT).contains(part);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private void warn(Exchange failed) {
        if (failed.status() == 0) {
            Sporeai.LOGGER.warn("[Spore AI] [{}] request failed: {}", name(), failed.failure());
        } else {
            String excerpt = failed.body().length() > 160 ? failed.body().substring(0, 160) + "..." : failed.body();
            Sporeai.LOGGER.warn("[Spore AI] [{}] HTTP {}: {}", name(), failed.status(),
                    excerpt.replaceAll("\\s+", " "));
        }
    }
}
