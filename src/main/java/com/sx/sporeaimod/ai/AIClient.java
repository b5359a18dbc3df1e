/*
 * Sends language-model requests on behalf of minds and routes each one to a provider. Each request
 * builds a global provider target from config, and the installed per-mind resolvers can replace
 * both that target and the request options. A provider implementation is then picked by preset
 * name or URL host, and the prompt is sent. The plain ask paths add relation context, run catalog
 * preparation and the wish guard, and return text only if the captured mode ticket is still
 * accepted when the result is committed. Cultivation, compaction and connection routes snapshot
 * the resolvers, registry revision and target up front, so a later call refuses to send or publish
 * if any of them has changed.
 */
package com.sx.sporeaimod.ai;

import com.sx.sporeaimod.AIModeRuntime;
import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.MindAIReadinessView;
import com.sx.sporeaimod.MindCompactionModelRules;
import com.sx.sporeaimod.MindRelationContextCache;
import com.sx.sporeaimod.MindRelationEventPrompt;
import com.sx.sporeaimod.ProtoProvocationSemanticBridge;
import com.sx.sporeaimod.SporeEntityCatalog;
import com.sx.sporeaimod.ai.providers.DeepSeekProvider;
import com.sx.sporeaimod.ai.providers.OpenAICompatibleProvider;
import com.sx.sporeaimod.ai.providers.VolcengineProvider;
import com.sx.sporeaimod.ai.providers.ZhipuProvider;

import java.net.URI;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

public final class AIClient {
    private static final AIProvider DEEPSEEK = new DeepSeekProvider();
    private static final AIProvider ZHIPU = new ZhipuProvider();
    private static final AIProvider VOLCENGINE = new VolcengineProvider();
    private static final AIProvider OPENAI_COMPATIBLE = new OpenAICompatibleProvider();
    /**
     * Both resolver fields are shared volatile state that is replaced wholesale and never mutated,
     * so the route classes below can detect an install or restore by comparing resolver identity.
     */
    private static final MindAIRoutingRegistry ROUTING_REGISTRY = MindAIRoutingRegistry.global();
    private static volatile MindAIProviderResolver mindProviderResolver =
            new MindAIProviderResolver(ROUTING_REGISTRY.providerPolicy());
    private static volatile MindAIRequestProfileResolver mindRequestProfileResolver =
            new MindAIRequestProfileResolver(ROUTING_REGISTRY.requestProfilePolicy());

    private AIClient() {
    }

    public static MindAIRoutingRegistry routingRegistry() {
        return ROUTING_REGISTRY;
    }

    /**
     * Any route captured before this call holds the old resolver instance and stops being current.
     */
    public static void installMindProviderPolicy(MindAIProviderPolicy policy) {
        mindProviderResolver = new MindAIProviderResolver(policy);
    }

    public static void installMindRequestProfilePolicy(MindAIRequestProfilePolicy policy) {
        mindRequestProfileResolver = new MindAIRequestProfileResolver(policy);
    }

    /**
     * Always builds new resolver instances, even if the registry policies are unchanged, so every
     * outstanding route is invalidated by the identity checks.
     */
    public static void restoreRoutingRegistryPolicies() {
        mindProviderResolver = new MindAIProviderResolver(ROUTING_REGISTRY.providerPolicy());
        mindRequestProfileResolver =
                new MindAIRequestProfileResolver(ROUTING_REGISTRY.requestProfilePolicy());
    }

    public static String ask(String prompt) {
        // These defaults match the ones the full overload substitutes when options is null.
        return ask(null, prompt, new AIRequestOptions(AIRequestRoute.ACTION, 768, 0, 0, 0));
    }

    public static String ask(String prompt, AIRequestOptions options) {
        return ask(null, prompt, options);
    }

    public static String ask(UUID mindId, String prompt, AIRequestOptions options) {
        return ask(mindId, prompt, options, AIModeRuntime.captureCurrent());
    }

    /**
     * The mode ticket is checked three times: on entry, again after preparation and before the
     * network call, and finally through commit. Any rejection, or credentials that are not
     * CONFIGURED, yields an empty string rather than an exception.
     */
    public static String ask(
            UUID mindId, String prompt, AIRequestOptions options, AIModeEpoch.Ticket mode) {
        if (!AIModeRuntime.accepts(mode)) return "";
        AIProviderTarget globalTarget = currentGlobalTarget();
        AIProviderTarget target = mindProviderResolver.resolve(mindId, globalTarget);
        if (AICredentialReadiness.check(target) != AICredentialReadiness.Status.CONFIGURED) return "";

        AIProvider provider = selectProvider(target.providerPreset(), target.apiUrl());
        AIRequestOptions baseOptions = options == null
                ? new AIRequestOptions(AIRequestRoute.ACTION, 768, 0, 0, 0)
                : options;
        // The per-mind profile may rewrite the options, and the telemetry mind is stamped
        // afterwards so that the profile cannot drop it.
        AIRequestOptions safeOptions = mindRequestProfileResolver.resolve(mindId, baseOptions)
                .withTelemetryMind(mindId);
        String contextualPrompt = contextualPrompt(mindId, prompt, safeOptions);
        // The lambda adapts the entity catalog selection into the preparation step's
        // text-and-count result.
        AIRequestPreparation.Prepared prepared = AIRequestPreparation.prepare(
                contextualPrompt,
                safeOptions,
                (query, limit) -> {
                    SporeEntityCatalog.AiCatalogSelection selected =
                            SporeEntityCatalog.selectAiCatalog(query, limit);
                    return new AIRequestPreparation.CatalogResult(selected.text(), selected.count());
                });
        // The same guarded prompt is passed to sanitize later, so the sanitizer sees exactly the
        // text the provider received.
        String guardedPrompt = WishIntentGuard.augmentPrompt(prepared.prompt());
        if (!AIModeRuntime.accepts(mode)) return "";
        String raw = provider.ask(
                target.apiUrl(),
                target.apiKey(),
                target.model(),
                systemPrompt(),
                guardedPrompt,
                prepared.options());
        String visible = WishIntentGuard.sanitize(guardedPrompt, raw);
        // The sanitized reply is recorded as a model decision inside commit. If commit returns
        // false, the reply is discarded and the caller gets an empty string.
        return AIModeRuntime.commit(
                mode,
                () -> ProtoProvocationSemanticBridge.recordModelDecision(
                        mindId, guardedPrompt, visible, mode))
                ? visible
                : "";
    }

    /**
     * The compact constructor replaces nulls, so callers never see a null response or a null usage
     * snapshot.
     */
    public record MeasuredResponse(String response, AIUsageLogger.UsageSnapshot usage) {
        public MeasuredResponse {
            response = response == null ? "" : response;
            usage = usage == null ? AIUsageLogger.UsageSnapshot.unknown() : usage;
        }

        public static MeasuredResponse empty() {
            return new MeasuredResponse("", AIUsageLogger.UsageSnapshot.unknown());
        }
    }

    public static MeasuredResponse askMeasured(
            UUID mindId, String prompt, AIRequestOptions options) {
        return askMeasured(mindId, prompt, options, ignored -> {
        });
    }

    public static MeasuredResponse askMeasured(
            UUID mindId,
            String prompt,
            AIRequestOptions options,
            IntConsumer estimatedInputTokenObserver
    ) {
        return askMeasured(
                mindId, prompt, options, estimatedInputTokenObserver,
                AIModeRuntime.captureCurrent());
    }

    /**
     * Follows the same steps as ask, but uses the provider's measured call with the token-estimate
     * observer. Usage is parsed from the raw provider response before it is sanitized.
     */
    public static MeasuredResponse askMeasured(
            UUID mindId,
            String prompt,
            AIRequestOptions options,
            IntConsumer estimatedInputTokenObserver,
            AIModeEpoch.Ticket mode
    ) {
        if (!AIModeRuntime.accepts(mode)) return MeasuredResponse.empty();
        AIProviderTarget globalTarget = currentGlobalTarget();
        AIProviderTarget target = mindProviderResolver.resolve(mindId, globalTarget);
        if (AICredentialReadiness.check(target) != AICredentialReadiness.Status.CONFIGURED) {
            return MeasuredResponse.empty();
        }
        AIProvider provider = selectProvider(target.providerPreset(), target.apiUrl());
        AIRequestOptions baseOptions = options == null
                ? new AIRequestOptions(AIRequestRoute.ACTION, 768, 0, 0, 0)
                : options;
        AIRequestOptions safeOptions = mindRequestProfileResolver.resolve(mindId, baseOptions)
                .withTelemetryMind(mindId);
        String contextualPrompt = contextualPrompt(mindId, prompt, safeOptions);
        AIRequestPreparation.Prepared prepared = AIRequestPreparation.prepare(
                contextualPrompt,
                safeOptions,
                (query, limit) -> {
                    SporeEntityCatalog.AiCatalogSelection selected =
                            SporeEntityCatalog.selectAiCatalog(query, limit);
                    return new AIRequestPreparation.CatalogResult(selected.text(), selected.count());
                });
        String guardedPrompt = WishIntentGuard.augmentPrompt(prepared.prompt());
        if (!AIModeRuntime.accepts(mode)) return MeasuredResponse.empty();
        String response = provider.askMeasured(
                target.apiUrl(),
                target.apiKey(),
                target.model(),
                systemPrompt(),
                guardedPrompt,
                prepared.options(),
                estimatedInputTokenObserver);
        AIUsageLogger.UsageSnapshot usage = AIUsageLogger.parseUsage(response);
        String visible = WishIntentGuard.sanitize(guardedPrompt, response);
        boolean accepted = AIModeRuntime.commit(
                mode,
                () -> ProtoProvocationSemanticBridge.recordModelDecision(
                        mindId, guardedPrompt, visible, mode));
        // When commit is rejected, the text is blanked but the usage is still returned, so token
        // cost is reported either way.
        return new MeasuredResponse(accepted ? visible : "", usage);
    }

    /**
     * Requests on the war-strategy route, and prompts that already carry a compact current event,
     * skip relation context. Otherwise non-blank cached facts are appended after a blank line and
     * a fixed header. For example, prompt "P" with cached context "C" becomes "P", two newlines,
     * the header, a newline, then "C". A null prompt is treated as empty.
     */
    static String contextualPrompt(UUID mindId, String prompt, AIRequestOptions options) {
        String base = prompt == null ? "" : prompt;
        if ((options != null && options.route() == AIRequestRoute.WAR_STRATEGY)
                || MindRelationEventPrompt.hasCompactCurrentEvent(base)) {
            return base;
        }
        String relationContext = MindRelationContextCache.get(mindId);
        return relationContext.isBlank()
                ? base
                : base + "\n\n【当前多心智关系事实】\n" + relationContext;
    }

    public static String rewriteVisibleSpeech(UUID mindId, String originalPrompt, String guardedPrompt, AIRequestOptions options) {
        return rewriteVisibleSpeech(mindId, originalPrompt, guardedPrompt, options,
                AIModeRuntime.captureCurrent());
    }

    /**
     * The caller's route and budget are ignored: the rewrite always uses the DIALOGUE route with
     * 256, the SPEECH_REWRITE purpose, and only the caller's telemetry session. When options is
     * null, a fresh server session is captured instead.
     */
    public static String rewriteVisibleSpeech(
            UUID mindId,
            String originalPrompt,
            String guardedPrompt,
            AIRequestOptions options,
            AIModeEpoch.Ticket mode
    ) {
        if (!AIModeRuntime.accepts(mode)) return "";
        AIProviderTarget globalTarget = currentGlobalTarget();
        AIProviderTarget target = mindProviderResolver.resolve(mindId, globalTarget);
        if (AICredentialReadiness.check(target) != AICredentialReadiness.Status.CONFIGURED) return "";
        AIProvider provider = selectProvider(target.providerPreset(), target.apiUrl());
        AIRequestOptions rewriteOptions = new AIRequestOptions(
                AIRequestRoute.DIALOGUE,
                256,
                0,
                0,
                0,
                options == null ? TokenUsageLedger.SERVER.captureSession()
                        : options.telemetrySession())
                .withPurpose(AIRequestOptions.Purpose.SPEECH_REWRITE);
        AIRequestOptions safeOptions = mindRequestProfileResolver.resolve(mindId, rewriteOptions)
                .withTelemetryMind(mindId);
        // The rewrite context extracted from the original prompt comes first, then a blank line,
        // then the guarded text (empty if null).
        String rewritePrompt = MindSpeechRewriteContext.extract(originalPrompt) + "\n\n"
                + (guardedPrompt == null ? "" : guardedPrompt);
        if (!AIModeRuntime.accepts(mode)) return "";
        String response = provider.ask(
                target.apiUrl(),
                target.apiKey(),
                target.model(),
                systemPrompt(),
                rewritePrompt,
                safeOptions
        );
        // There is no guard, sanitizing or commit on this path. The only post-call check drops the
        // response if the mode changed while the request was in flight.
        return AIModeRuntime.accepts(mode) ? response : "";
    }

    /**
     * An immutable snapshot of everything a calamity-decision call depends on. toString is
     * redacted because the target holds the API key.
     */
    public static final class CultivationRoute {
        private final UUID mindId;
        private final AIProviderTarget target;
        private final AIRequestOptions options;
        private final MindAIProviderResolver resolver;
        private final MindAIRequestProfileResolver profileResolver;
        private final long revision;
        private final AIModeEpoch.Ticket mode;

        /**
         * The resolvers are captured before the target and options are resolved, so the values
         * stored here come from the same instances that cultivationRouteCurrent later compares by
         * identity.
         */
        private CultivationRoute(UUID mindId, AIModeEpoch.Ticket mode) {
            this.mode = mode;
            this.mindId = mindId;
            this.resolver = mindProviderResolver;
            this.profileResolver = mindRequestProfileResolver;
            this.revision = ROUTING_REGISTRY.revision();
            this.target = resolver.resolve(mindId, currentGlobalTarget());
            this.options = profileResolver.resolve(mindId, new AIRequestOptions(
                            AIRequestRoute.META, 64, 0, 0, 0)
                    .withPurpose(AIRequestOptions.Purpose.CALAMITY_DECISION))
                    .withTelemetryMind(mindId);
        }

        public long revision() {
            return revision;
        }

        @Override
        public String toString() {
            return "CultivationRoute[redacted]";
        }
    }

    /**
     * Returns null for a null mind, when no mode is current, or when the snapshot's credentials
     * are not CONFIGURED, so callers must null-check.
     */
    public static CultivationRoute captureCultivationRoute(UUID mindId) {
        AIModeEpoch.Ticket mode = AIModeRuntime.captureCurrent();
        if (mindId == null || mode == null) return null;
        CultivationRoute route = new CultivationRoute(mindId, mode);
        return AICredentialReadiness.check(route.target) == AICredentialReadiness.Status.CONFIGURED
                ? route
                : null;
    }

    /**
     * A route is current only if the mode is still accepted, the registry revision is unchanged,
     * both resolvers are the same instances, and re-resolving the target and options gives equal
     * values. Re-resolving catches config edits such as a new API key that do not bump the
     * revision. The options here must be built with exactly the same arguments as in the
     * constructor, or the route never compares equal.
     */
    public static boolean cultivationRouteCurrent(CultivationRoute route) {
        return route != null
                && AIModeRuntime.accepts(route.mode)
                && route.revision == ROUTING_REGISTRY.revision()
                && route.resolver == mindProviderResolver
                && route.profileResolver == mindRequestProfileResolver
                && route.target.equals(mindProviderResolver.resolve(
                        route.mindId, currentGlobalTarget()))
                && route.options.equals(mindRequestProfileResolver.resolve(
                        route.mindId, new AIRequestOptions(
                                AIRequestRoute.META, 64, 0, 0, 0)
                        .withPurpose(AIRequestOptions.Purpose.CALAMITY_DECISION))
                        .withTelemetryMind(route.mindId));
    }

    /**
     * Checked both before and after the call, so a route that goes stale mid-request returns an
     * empty string. A fixed JSON-only system prompt replaces the usual one, and the reply is
     * returned unparsed.
     */
    public static String askCultivation(CultivationRoute route, String contextWithOptions) {
        if (!cultivationRouteCurrent(route)) return "";
        AIProviderTarget target = route.target;
        AIProvider provider = selectProvider(target.providerPreset(), target.apiUrl());
        String response = provider.ask(target.apiUrl(), target.apiKey(), target.model(),
                "Decide whether this Mind should invest in one calamity womb. Return only JSON: "
                        + "{\"cultivate\":true} or {\"cultivate\":false}. No actions, text or invented resources.",
                contextWithOptions, route.options);
        return cultivationRouteCurrent(route) ? response : "";
    }

    /**
     * The same snapshot pattern as CultivationRoute, but the options are capped by the compaction
     * rules and only the model name is exposed.
     */
    public static final class CompactionRoute {
        private final UUID mindId;
        private final AIProviderTarget target;
        private final AIRequestOptions options;
        private final MindAIProviderResolver resolver;
        private final MindAIRequestProfileResolver profiles;
        private final long revision;
        private final AIModeEpoch.Ticket mode;

        private CompactionRoute(UUID mindId, AIModeEpoch.Ticket mode) {
            this.mode = mode;
            this.mindId = mindId;
            this.resolver = mindProviderResolver;
            this.profiles = mindRequestProfileResolver;
            this.revision = ROUTING_REGISTRY.revision();
            this.target = resolver.resolve(mindId, currentGlobalTarget());
            // The cap is applied after profile resolution, and compactionRouteCurrent repeats that
            // same pipeline so that equality holds.
            this.options = MindCompactionModelRules.cap(profiles.resolve(mindId,
                    new AIRequestOptions(AIRequestRoute.MEMORY_COMPACTION, 384, 0, 0, 0)), mindId);
        }

        public AIRequestOptions options() {
            return options;
        }

        public String publicModel() {
            return target.model();
        }

        @Override
        public String toString() {
            return "CompactionRoute[redacted]";
        }
    }

    public static CompactionRoute captureCompactionRoute(UUID mindId) {
        AIModeEpoch.Ticket mode = AIModeRuntime.captureCurrent();
        if (mindId == null || mode == null) return null;
        CompactionRoute route = new CompactionRoute(mindId, mode);
        return AICredentialReadiness.check(route.target) == AICredentialReadiness.Status.CONFIGURED
                ? route : null;
    }

    public static boolean compactionRouteCurrent(CompactionRoute route) {
        return route != null && AIModeRuntime.accepts(route.mode)
                && route.revision == ROUTING_REGISTRY.revision()
                && route.resolver == mindProviderResolver
                && route.profiles == mindRequestProfileResolver
                && route.target.equals(mindProviderResolver.resolve(route.mindId, currentGlobalTarget()))
                && route.options.equals(MindCompactionModelRules.cap(
                mindRequestProfileResolver.resolve(route.mindId, new AIRequestOptions(
                        AIRequestRoute.MEMORY_COMPACTION, 384, 0, 0, 0)), route.mindId));
    }

    /**
     * A mismatch is a caller error and throws. The request must carry the route's mind as its
     * telemetry mind and may not ask for more output tokens than the route's capped budget. A
     * stale route instead returns a zero-usage JSON body, so usage parsing still sees 0 prompt and
     * 0 completion tokens.
     */
    public static String askCompaction(CompactionRoute route,
                                       MindCompactionModelRules.Request request) {
        if (route == null || !route.mindId.equals(request.options().telemetryMindId())
                || request.options().maxOutputTokens() > route.options.maxOutputTokens()) {
            throw new IllegalArgumentException("compaction route mismatch");
        }
        if (!compactionRouteCurrent(route)) return "{\"usage\":{\"prompt_tokens\":0,\"completion_tokens\":0}}";
        return MindCompactionModelRules.dispatch(selectProvider(route.target.providerPreset(),
                route.target.apiUrl()), route.target, request);
    }

    /**
     * The currency check and publish both run inside the commit callback, and the array lets the
     * lambda report publish's result. The method returns true only when commit succeeds and
     * publish ran and returned true. If the route has gone stale, published stays false.
     */
    public static boolean commitCompaction(CompactionRoute route, BooleanSupplier publish) {
        if (route == null) return false;
        boolean[] published = {false};
        boolean current = AIModeRuntime.commit(route.mode, () -> {
            if (compactionRouteCurrent(route)) published[0] = publish.getAsBoolean();
        });
        return current && published[0];
    }

    /**
     * Unlike the other routes, this one ignores the profile resolver, since a probe takes no
     * request options. It captures a usage session at capture time so the probe's usage is
     * attributed to that session.
     */
    public static final class ConnectionRoute {
        private final UUID mind;
        private final AIModeEpoch.Ticket mode;
        private final MindAIProviderResolver resolver;
        private final AIProviderTarget target;
        private final long revision;
        private final long usageSession;
        private ConnectionRoute(UUID mind, AIModeEpoch.Ticket mode) {
            this.mind = mind; this.mode = mode; resolver = mindProviderResolver;
            revision = ROUTING_REGISTRY.revision();
            target = resolver.resolve(mind, currentGlobalTarget());
            usageSession = TokenUsageLedger.SERVER.captureSession();
        }
        @Override public String toString() { return "ConnectionRoute[redacted]"; }
    }

    public static ConnectionRoute captureConnectionRoute(UUID mind) {
        AIModeEpoch.Ticket mode = AIModeRuntime.captureCurrent();
        if (mind == null || mode == null) return null;
        ConnectionRoute route = new ConnectionRoute(mind, mode);
        return AICredentialReadiness.check(route.target) == AICredentialReadiness.Status.CONFIGURED
                ? route : null;
    }

    /**
     * Current if the mode is still accepted, the provider resolver and revision are unchanged, and
     * the target re-resolves to an equal value.
     */
    public static boolean connectionRouteCurrent(ConnectionRoute route) {
        return route != null && AIModeRuntime.accepts(route.mode)
                && route.resolver == mindProviderResolver
                && route.revision == ROUTING_REGISTRY.revision()
                && route.target.equals(mindProviderResolver.resolve(route.mind, currentGlobalTarget()));
    }

    /**
     * Returns null for a stale or null route, which callers must tell apart from a probe result.
     * The route is not rechecked after the probe returns.
     */
    public static AIConnectionProbe.Result probeConnection(ConnectionRoute route) {
        // The route is validated before the blocking probe request is sent.
        return connectionRouteCurrent(route)
                ? AIConnectionProbe.send(route.target, route.mind, route.usageSession)
                : null;
    }

    /**
     * The override flag compares references, so any target object other than the global instance
     * counts as an override, even if it is equal in value.
     */
    public static MindAIReadinessView providerReadinessView(UUID mindId) {
        AIProviderTarget global = currentGlobalTarget();
        AIProviderTarget target = mindProviderResolver.resolve(mindId, global);
        return new MindAIReadinessView(
                AIModeRuntime.captureCurrent() != null,
                target != global,
                AICredentialReadiness.check(target).name());
    }

    public static AICredentialReadiness.Status providerReadiness(UUID mindId) {
        return AICredentialReadiness.check(mindProviderResolver.resolve(mindId, currentGlobalTarget()));
    }

    public static AICredentialReadiness.Status globalProviderReadiness() {
        return AICredentialReadiness.check(currentGlobalTarget());
    }

    /**
     * For named presets, the URL and model come from the fixed preset tables and the configured
     * values are ignored. CUSTOM and AUTO keep the configured URL and model. The API key always
     * comes from config, and the provider preset stored in the target is the enum name.
     */
    private static AIProviderTarget currentGlobalTarget() {
        HiveConfig.AIProviderPreset preset =
                HiveConfig.AI_PROVIDER_PRESET.get();
        String resolvedApiUrl = HiveConfig.API_URL.get();
        String resolvedModel = HiveConfig.MODEL.get();
        if (preset != HiveConfig.AIProviderPreset.CUSTOM
                && preset != HiveConfig.AIProviderPreset.AUTO) {
            resolvedApiUrl = presetUrl(preset);
            resolvedModel = presetModel(preset);
        }
        return new AIProviderTarget(preset.name(), resolvedApiUrl,
                HiveConfig.API_KEY.get(), resolvedModel);
    }

    /**
     * The preset is trimmed and upper-cased, so " custom " resolves to OPENAI_COMPATIBLE. Both
     * enum names and short aliases are accepted, while AUTO, empty and unknown names fall back to
     * host detection on the URL.
     */
    private static AIProvider selectProvider(String preset, String apiUrl) {
        String normalized = preset == null ? "" : preset.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "DEEPSEEK" -> DEEPSEEK;
            case "ZHIPU", "ZHIPU_GLM" -> ZHIPU;
            case "VOLCENGINE", "VOLCENGINE_DOUBAO", "DOUBAO" -> VOLCENGINE;
            case "OPENAI", "GOOGLE_GEMINI", "GEMINI", "ALIBABA_QWEN", "QWEN", "CUSTOM" -> OPENAI_COMPATIBLE;
            case "AUTO", "" -> detectProvider(apiUrl);
            default -> detectProvider(apiUrl);
        };
    }

    /**
     * The first match wins, and any host that matches none of the fragments is treated as
     * OpenAI-compatible.
     */
    private static AIProvider detectProvider(String apiUrl) {
        if (isHost(apiUrl, "deepseek")) return DEEPSEEK;
        if (isHost(apiUrl, "bigmodel.cn")) return ZHIPU;
        if (isHost(apiUrl, "volces.com") || isHost(apiUrl, "volcengine.com")) return VOLCENGINE;
        return OPENAI_COMPATIBLE;
    }

    /**
     * The switch expression must cover every enum constant, so CUSTOM and AUTO return the
     * configured URL.
     */
    private static String presetUrl(HiveConfig.AIProviderPreset preset) {
        return switch (preset) {
            case DEEPSEEK -> "https://api.deepseek.com/chat/completions";
            case ZHIPU_GLM -> "https://open.bigmodel.cn/api/paas/v4/chat/completions";
            case VOLCENGINE_DOUBAO -> "https://ark.cn-beijing.volces.com/api/v3";
            case OPENAI -> "https://api.openai.com/v1/chat/completions";
            case GOOGLE_GEMINI -> "https://generativelanguage.googleapis.com/v1beta/openai/chat/completions";
            case ALIBABA_QWEN -> "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions";
            case CUSTOM, AUTO -> HiveConfig.API_URL.get();
        };
    }

    /**
     * Same layout as presetUrl: fixed models for named presets, and the configured model for
     * CUSTOM and AUTO.
     */
    private static String presetModel(HiveConfig.AIProviderPreset preset) {
        return switch (preset) {
            case DEEPSEEK -> "deepseek-chat";
            case ZHIPU_GLM -> "glm-5.2";
            case VOLCENGINE_DOUBAO -> "doubao-seed-character-260628";
            case OPENAI -> "gpt-5-mini";
            case GOOGLE_GEMINI -> "gemini-3.7-flash";
            case ALIBABA_QWEN -> "qwen-plus";
            case CUSTOM, AUTO -> HiveConfig.MODEL.get();
        };
    }

    private static boolean isHost(String apiUrl, String expectedHostPart) {
        if (apiUrl == null || apiUrl.isBlank()) return false;
        try {
            URI uri = URI.create(apiUrl.trim());
            String host = uri.getHost();
            return host != null && host.toLowerCase(Locale.ROOT).contains(expectedHostPart);
        } catch (Exception ignored) {
            return apiUrl.toLowerCase(Locale.ROOT).contains(expectedHostPart);
        }
    }

    /**
     * The prompt is rebuilt on every call, so a change to the reply-language config takes effect
     * on the next request.
     */
    private static String systemPrompt() {
        return AIStableSystemPrompt.render()
                + "\n\n"
                + ReplyLanguagePolicy.systemGuidance(HiveConfig.REPLY_LANGUAGE.get());
    }
}
