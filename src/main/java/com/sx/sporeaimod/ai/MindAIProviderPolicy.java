/*
 * Decides whether one mind sends its requests somewhere other than the global provider target.
 */
package com.sx.sporeaimod.ai;

import java.util.UUID;

@FunctionalInterface
public interface MindAIProviderPolicy {
    /** Null keeps the global target. */
    AIProviderTarget resolveOverride(UUID mindId, AIProviderTarget global);

    static MindAIProviderPolicy inheritAll() {
        return (mindId, global) -> null;
    }
}
