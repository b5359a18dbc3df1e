/*
 * The router's verdict for one request: the request route and the world-action capabilities it
 * may use. The capability set is an immutable copy in enum order, so a single capability is
 * always the first one iterated. Only an ACTION route carries capabilities.
 */
package com.sx.sporeaimod.ai;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public record PromptRouteDecision(AIRequestRoute route, Set<AIActionCapability> capabilities) {
    public PromptRouteDecision {
        Objects.requireNonNull(route, "route");
        EnumSet<AIActionCapability> copy = EnumSet.noneOf(AIActionCapability.class);
        if (capabilities != null) {
            for (AIActionCapability capability : capabilities) {
                if (capability != null) copy.add(capability);
            }
        }
        if (route != AIRequestRoute.ACTION) copy.clear();
        capabilities = Collections.unmodifiableSet(copy);
    }

    public static PromptRouteDecision dialogue() {
        return new PromptRouteDecision(AIRequestRoute.DIALOGUE, Set.of());
    }

    public static PromptRouteDecision meta() {
        return new PromptRouteDecision(AIRequestRoute.META, Set.of());
    }

    /** ACTION when at least one capability is given, otherwise plain dialogue. */
    public static PromptRouteDecision action(Collection<AIActionCapability> capabilities) {
        if (capabilities == null) return dialogue();
        PromptRouteDecision decision =
                new PromptRouteDecision(AIRequestRoute.ACTION, new HashSet<>(capabilities));
        return decision.capabilities().isEmpty() ? dialogue() : decision;
    }
}
