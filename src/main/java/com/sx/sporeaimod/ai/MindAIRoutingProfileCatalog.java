/*
 * The provider and request profiles a mind may be routed to, keyed by profile id, as read from the
 * routing profile config. Provider profiles hold a full target, key included, and stay on the
 * server; players only ever get the public info. Lookups of an unknown id return null.
 */
package com.sx.sporeaimod.ai;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MindAIRoutingProfileCatalog {
    public static final MindAIRoutingProfileCatalog EMPTY =
            new MindAIRoutingProfileCatalog(Map.of(), Map.of());

    /** A provider a mind can use instead of the global one. toString hides the key. */
    public record ProviderProfile(String displayName, AIProviderTarget target) {
        public ProviderProfile {
            displayName = displayName == null ? "" : displayName.trim();
            target = target == null ? new AIProviderTarget("", "", "", "") : target;
        }
    }

    private final Map<String, ProviderProfile> providers;
    private final Map<String, MindAIRequestProfile> requests;

    /** Both maps are copied in their iteration order. */
    public MindAIRoutingProfileCatalog(Map<String, ProviderProfile> providers,
                                       Map<String, MindAIRequestProfile> requests) {
        this.providers = Collections.unmodifiableMap(new LinkedHashMap<>(providers));
        this.requests = Collections.unmodifiableMap(new LinkedHashMap<>(requests));
    }

    public ProviderProfile providerProfile(String id) {
        return id == null ? null : providers.get(id);
    }

    public MindAIRequestProfile requestProfile(String id) {
        return id == null ? null : requests.get(id);
    }

    public MindAIProviderProfilePublicInfo providerPublicInfo(String id) {
        ProviderProfile profile = providerProfile(id);
        return profile == null ? null
                : new MindAIProviderProfilePublicInfo(profile.displayName(), profile.target().model());
    }

    public MindAIRequestProfilePublicInfo requestPublicInfo(String id) {
        MindAIRequestProfile profile = requestProfile(id);
        return profile == null ? null
                : new MindAIRequestProfilePublicInfo(profile.displayName(), profile.maxOutputTokensCap());
    }

    public Map<String, ProviderProfile> providerProfiles() {
        return providers;
    }

    public Map<String, MindAIRequestProfile> requestProfiles() {
        return requests;
    }

    @Override
    public String toString() {
        return "MindAIRoutingProfileCatalog[providers=" + providers.keySet()
                + ", requests=" + requests.keySet() + "]";
    }
}
