/*
 * Applies a per-mind output cap to request options: the policy, which is inheritAll when none is
 * given, may supply a profile whose cap can only lower maxOutputTokens.
 */
package com.sx.sporeaimod.ai;

import java.util.Objects;
import java.util.UUID;

public final class MindAIRequestProfileResolver {
    private final MindAIRequestProfilePolicy policy;

    public MindAIRequestProfileResolver(MindAIRequestProfilePolicy policy) {
        this.policy = policy == null ? MindAIRequestProfilePolicy.inheritAll() : policy;
    }

    public AIRequestOptions resolve(UUID mindId, AIRequestOptions baseOptions) {
        Objects.requireNonNull(baseOptions, "baseOptions");
        if (mindId == null) {
            return baseOptions;
        }
        MindAIRequestProfile profile = policy.resolveOverride(mindId, baseOptions);
        if (profile == null) {
            return baseOptions;
        }
        int cap = profile.maxOutputTokensCap();
        // A cap of zero or less, or one not below the current limit, keeps the base options: base
        // 2048 with cap 512 gives a copy with 512, while cap 4096 returns the base.
        if (cap <= 0 || cap >= baseOptions.maxOutputTokens()) {
            return baseOptions;
        }
        return new AIRequestOptions(baseOptions.route(), cap,
                baseOptions.catalogCandidateCount(), baseOptions.memoryCandidateCount(),
                baseOptions.memorySelectedCount(), baseOptions.telemetrySession(),
                baseOptions.telemetryMindId(), baseOptions.purpose());
    }
}
