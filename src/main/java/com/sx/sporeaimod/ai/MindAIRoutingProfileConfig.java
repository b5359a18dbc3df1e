/*
 * Loads the routing profile catalog from config/spore_ai-ai-profiles.json, relative to the game
 * directory. The file is read again whenever its time stamp or size changes, so an edit takes
 * effect on the next request. No file means an empty catalog; an unreadable file also gives an
 * empty catalog, with a warning. Format:
 *
 *   {"providerProfiles": {"fast": {"displayName": "Fast", "provider": "CUSTOM",
 *        "apiUrl": "https://host/v1/chat/completions", "apiKey": "sk-...", "model": "m"}},
 *    "requestProfiles": {"short": {"displayName": "Short", "maxOutputTokensCap": 256}}}
 *
 * "provider" is a preset name as in AI_PROVIDER_PRESET and defaults to AUTO (chosen by URL host).
 * Ids must be 1 to 64 of A-Z a-z 0-9 . _ -; other entries are skipped.
 */
package com.sx.sporeaimod.ai;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.neoforged.fml.loading.FMLPaths;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class MindAIRoutingProfileConfig {
    public static final String FILE_NAME = "spore_ai-ai-profiles.json";
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Pattern PROFILE_ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");

    /** What the catalog was loaded from: a missing file has time and size -1. */
    private record Stamp(long modified, long size) {
        static final Stamp MISSING = new Stamp(-1L, -1L);
    }

    private record Loaded(Stamp stamp, MindAIRoutingProfileCatalog catalog, long revision) {
    }

    private static volatile Loaded loaded;

    private MindAIRoutingProfileConfig() {
    }

    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    public static MindAIRoutingProfileCatalog get() {
        return current().catalog();
    }

    /** Goes up by one every time the catalog is loaded again. */
    public static long revision() {
        return current().revision();
    }

    /**
     * Makes the next read load the file again, for a writer that just replaced it: a rewrite of
     * the same size within the file system's time stamp resolution would otherwise go unnoticed.
     */
    public static void invalidate() {
        synchronized (MindAIRoutingProfileConfig.class) {
            Loaded now = loaded;
            if (now != null) loaded = new Loaded(new Stamp(Long.MIN_VALUE, Long.MIN_VALUE), now.catalog(), now.revision());
        }
    }

    private static Loaded current() {
        Stamp stamp = stamp(file());
        Loaded now = loaded;
        if (now != null && now.stamp().equals(stamp)) return now;
        synchronized (MindAIRoutingProfileConfig.class) {
            now = loaded;
            if (now != null && now.stamp().equals(stamp)) return now;
            long revision = now == null ? 1L : now.revision() + 1L;
            loaded = new Loaded(stamp, read(file(), stamp), revision);
            return loaded;
        }
    }

    private static Stamp stamp(Path file) {
        try {
            if (!Files.isRegularFile(file)) return Stamp.MISSING;
            return new Stamp(Files.getLastModifiedTime(file).toMillis(), Files.size(file));
        } catch (IOException unreadable) {
            return Stamp.MISSING;
        }
    }

    private static MindAIRoutingProfileCatalog read(Path file, Stamp stamp) {
        if (stamp.equals(Stamp.MISSING)) return MindAIRoutingProfileCatalog.EMPTY;
        try {
            return parse(Files.readString(file));
        } catch (IOException | RuntimeException malformed) {
            LOGGER.warn("SporeAI: ignoring unreadable AI profile file {}; no profiles are offered", file, malformed);
            return MindAIRoutingProfileCatalog.EMPTY;
        }
    }

    /** Throws on text that is not a JSON object. */
    public static MindAIRoutingProfileCatalog parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        Map<String, MindAIRoutingProfileCatalog.ProviderProfile> providers = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : section(root, "providerProfiles").entrySet()) {
            if (!PROFILE_ID.matcher(entry.getKey()).matches() || !entry.getValue().isJsonObject()) {
                LOGGER.warn("SporeAI: skipping provider profile '{}'", entry.getKey());
                continue;
            }
            JsonObject p = entry.getValue().getAsJsonObject();
            providers.put(entry.getKey(), new MindAIRoutingProfileCatalog.ProviderProfile(
                    text(p, "displayName"),
                    new AIProviderTarget(text(p, "provider").isBlank() ? "AUTO" : text(p, "provider"),
                            text(p, "apiUrl"), text(p, "apiKey"), text(p, "model"))));
        }
        Map<String, MindAIRequestProfile> requests = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : section(root, "requestProfiles").entrySet()) {
            if (!PROFILE_ID.matcher(entry.getKey()).matches() || !entry.getValue().isJsonObject()) {
                LOGGER.warn("SporeAI: skipping request profile '{}'", entry.getKey());
                continue;
            }
            JsonObject r = entry.getValue().getAsJsonObject();
            JsonElement cap = r.get("maxOutputTokensCap");
            requests.put(entry.getKey(), new MindAIRequestProfile(text(r, "displayName"),
                    cap != null && cap.isJsonPrimitive() && cap.getAsJsonPrimitive().isNumber() ? cap.getAsInt() : 0));
        }
        return new MindAIRoutingProfileCatalog(providers, requests);
    }

    private static JsonObject section(JsonObject root, String name) {
        JsonElement section = root.get(name);
        return section != null && section.isJsonObject() ? section.getAsJsonObject() : new JsonObject();
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
    }
}
