/*
 * Where and how one request is sent: the preset name, the endpoint URL, the API key and the
 * model. Compared by value, so a route can tell whether config changed under it. toString never
 * prints the key.
 */
package com.sx.sporeaimod.ai;

public record AIProviderTarget(String providerPreset, String apiUrl, String apiKey, String model) {
    @Override
    public String toString() {
        return "AIProviderTarget[providerPreset=" + providerPreset + ", apiUrl=" + apiUrl
                + ", apiKey=" + (apiKey == null || apiKey.isBlank() ? "<unset>" : "<redacted>")
                + ", model=" + model + "]";
    }
}
