/*
 * Decides whether a provider target can be sent a request at all: an http(s) URL with a host, an
 * API key that fits in an HTTP header, and a model name. The status names feed the lang keys
 * spore_ai.mind_readiness.config.<name> and spore_ai.ai_mode.credential.<NAME>.
 */
package com.sx.sporeaimod.ai;

import java.net.URI;
import java.util.Locale;

public final class AICredentialReadiness {
    public enum Status {
        CONFIGURED,
        MISSING_URL,
        INVALID_URL,
        MISSING_KEY,
        INVALID_KEY,
        MISSING_MODEL,
        UNAVAILABLE
    }

    private AICredentialReadiness() {
    }

    /**
     * Checks in a fixed order, URL first, so a target with several faults reports the first one.
     * A null target is UNAVAILABLE.
     */
    public static Status check(AIProviderTarget target) {
        if (target == null) return Status.UNAVAILABLE;
        String url = target.apiUrl() == null ? "" : target.apiUrl().trim();
        if (url.isEmpty()) return Status.MISSING_URL;
        if (!validUrl(url)) return Status.INVALID_URL;
        String key = target.apiKey() == null ? "" : target.apiKey().trim();
        if (key.isEmpty()) return Status.MISSING_KEY;
        if (!validKey(key)) return Status.INVALID_KEY;
        String model = target.model() == null ? "" : target.model().trim();
        if (model.isEmpty()) return Status.MISSING_MODEL;
        return Status.CONFIGURED;
    }

    /**
     * Only http and https with a host are sendable; user info in the URL is refused so a secret
     * never hides there.
     */
    static boolean validUrl(String url) {
        try {
            URI uri = URI.create(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            return (scheme.equals("http") || scheme.equals("https"))
                    && uri.getHost() != null && !uri.getHost().isBlank()
                    && uri.getRawUserInfo() == null;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    // The key goes into an Authorization header, so only visible ASCII without spaces is allowed.
    static boolean validKey(String key) {
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c < 0x21 || c > 0x7E) return false;
        }
        return true;
    }
}
