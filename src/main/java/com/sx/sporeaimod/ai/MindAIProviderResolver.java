/*
 * Applies a provider policy to one request. Without an override the global target comes back as
 * the very same instance, which AIClient uses to tell a mind on its own provider from one on the
 * global provider.
 */
package com.sx.sporeaimod.ai;

import java.util.UUID;

public final class MindAIProviderResolver {
    private final MindAIProviderPolicy policy;

    public MindAIProviderResolver(MindAIProviderPolicy policy) {
        this.policy = policy == null ? MindAIProviderPolicy.inheritAll() : policy;
    }

    public AIProviderTarget resolve(UUID mindId, AIProviderTarget global) {
        if (mindId == null) return global;
        AIProviderTarget override = policy.resolveOverride(mindId, global);
        return override == null ? global : override;
    }
}
