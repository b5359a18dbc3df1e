/*
 * Sends one small chat-completions request to a provider target and classifies the outcome for
 * the connection test. The provider is picked the way AIClient picks it (preset name, then URL
 * host), so the probe posts to the same endpoint with the same vendor fields a real request
 * would. A 200 reply's usage is recorded in the token ledger under the captured session. Status
 * names feed the lang keys spore_ai.connection.result.<NAME>; httpStatus is 0 when no HTTP reply
 * arrived.
 */
package com.sx.sporeaimod.ai;

import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.providers.DeepSeekProvider;
import com.sx.sporeaimod.ai.providers.OpenAICompatibleProvider;
import com.sx.sporeaimod.ai.providers.VolcengineProvider;
import com.sx.sporeaimod.ai.providers.ZhipuProvider;

import java.net.URI;
import java.util.Locale;
import java.util.UUID;

public final class AIConnectionProbe {
    public enum Status {
        SUCCESS,
        CONFIG_REQUIRED,
        UNAUTHORIZED,
        NOT_FOUND,
        RATE_LIMITED,
        REJECTED,
        PROVIDER_ERROR,
        INVALID_RESPONSE,
        TIMEOUT,
        NETWORK_ERROR
    }

    public record Result(Status status, int httpStatus) {
    }

    static final String SYSTEM = "Connection test. Reply only with the JSON object {\"ok\":true}.";
    static final String USER = "ping";
    private static final int MAX_OUTPUT_TOKENS = 16;

    private static final OpenAICompatibleProvider DEEPSEEK = new DeepSeekProvider();
    private static final OpenAICompatibleProvider ZHIPU = new ZhipuProvider();
    private static final OpenAICompatibleProvider VOLCENGINE = new VolcengineProvider();
    private static final OpenAICompatibleProvider OPENAI_COMPATIBLE = new OpenAICompatibleProvider();

    private AIConnectionProbe() {
    }

    public static Result send(AIProviderTarget target, UUID mind, long usageSession) {
        if (AICredentialReadiness.check(target) != AICredentialReadiness.Status.CONFIGURED) {
            return new Result(Status.CONFIG_REQUIRED, 0);
        }
        AIRequestOptions options = new AIRequestOptions(AIRequestRoute.META, MAX_OUTPUT_TOKENS, 0, 0, 0,
                usageSession, mind, AIRequestOptions.Purpose.UNKNOWN);
        OpenAICompatibleProvider.Exchange reply = provider(target.providerPreset(), target.apiUrl())
                .exchange(target.apiUrl(), target.apiKey(), target.model(), SYSTEM, USER, options);
        if (reply.status() == 0) {
            return new Result("timeout".equals(reply.failure()) ? Status.TIMEOUT : Status.NETWORK_ERROR, 0);
        }
        if (reply.ok()) {
            AIUsageLogger.recordRequestUsage(reply.body(), options);
            return new Result(envelope(reply.body()) ? Status.SUCCESS : Status.INVALID_RESPONSE, 200);
        }
        return new Result(classify(reply.status()), reply.status());
    }

    static Status classify(int httpStatus) {
        if (httpStatus == 401 || httpStatus == 403) return Status.UNAUTHORIZED;
        if (httpStatus == 404) return Status.NOT_FOUND;
        if (httpStatus == 429) return Status.RATE_LIMITED;
        if (httpStatus >= 500) return Status.PROVIDER_ERROR;
        return Status.REJECTED;
    }

    // A chat-completions reply has a non-empty choices array; the content may be empty.
    static boolean envelope(String body) {
        try {
            return !JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("choices").isEmpty();
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    // Mirrors AIClient's choice: preset name and its aliases first, then the URL host.
    static OpenAICompatibleProvider provider(String preset, String apiUrl) {
        String normalized = preset == null ? "" : preset.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "DEEPSEEK" -> DEEPSEEK;
            case "ZHIPU", "ZHIPU_GLM" -> ZHIPU;
            case "VOLCENGINE", "VOLCENGINE_DOUBAO", "DOUBAO" -> VOLCENGINE;
            case "OPENAI", "GOOGLE_GEMINI", "GEMINI", "ALIBABA_QWEN", "QWEN", "CUSTOM" -> OPENAI_COMPATIBLE;
            default -> {
                String host = host(apiUrl);
                if (host.contains("deepseek")) yield DEEPSEEK;
                if (host.contains("bigmodel.cn")) yield ZHIPU;
                if (host.contains("volces.com") || host.contains("volcengine.com")) yield VOLCENGINE;
                yield OPENAI_COMPATIBLE;
            }
        };
    }

    private static String host(String apiUrl) {
        try {
            String host = URI.create(apiUrl.trim()).getHost();
            return host == null ? "" : host.toLowerCase(Locale.ROOT);
        } catch (RuntimeException invalid) {
            return apiUrl == null ? "" : apiUrl.toLowerCase(Locale.ROOT);
        }
    }
}
