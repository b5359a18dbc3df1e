/*
 * Decides which request profile, if any, limits one mind's requests.
 */
package com.sx.sporeaimod.ai;

import java.util.UUID;

@FunctionalInterface
public interface MindAIRequestProfilePolicy {
    /** Null leaves the request options as they are. */
    MindAIRequestProfile resolveOverride(UUID mindId, AIRequestOptions baseOptions);

    static MindAIRequestProfilePolicy inheritAll() {
        return (mindId, baseOptions) -> null;
    }
}
