/*
 * Server side of the provider profile editor. The catalog is global and holds API keys, so only
 * operators (level 2) and the singleplayer owner may list or change it. SAVE adds or replaces one
 * entry of "providerProfiles" in the routing profile file and DELETE removes one; everything else
 * in the file, request profiles included, is written back as it was. A file that cannot be read
 * as a JSON object is never overwritten. The file is replaced through a temporary file, and the
 * catalog is told to load it again, so the next request and the next profile snapshot use it.
 */
package com.sx.sporeaimod;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.ai.AICredentialReadiness;
import com.sx.sporeaimod.ai.MindAIRoutingProfileCatalog;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;

public final class MindAIProviderProfileService {
    /** The same id rule the catalog applies when it reads the file. */
    private static final Pattern PROFILE_ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");

    public enum Status { READY, SAVED, DELETED, NOT_FOUND, INVALID, STORE_FAILED, FORBIDDEN }

    private MindAIProviderProfileService() {
    }

    public static MindAIProviderProfilePayloads.Snapshot handle(ServerPlayer player,
            MindAIProviderProfilePayloads.Request request) {
        if (!player.server.isSameThread() || player.server.getPlayerList().getPlayer(player.getUUID()) != player
                || !MindAIProfilePermissionService.canManagePermissions(player)) {
            return new MindAIProviderProfilePayloads.Snapshot(request.requestId(), Status.FORBIDDEN.name(), List.of());
        }
        Status status = switch (request.operation()) {
            case LIST -> Status.READY;
            case SAVE -> save(request);
            case DELETE -> PROFILE_ID.matcher(request.profileId()).matches()
                    ? edit(profiles -> profiles.remove(request.profileId()) == null ? Status.NOT_FOUND : Status.DELETED)
                    : Status.INVALID;
        };
        return new MindAIProviderProfilePayloads.Snapshot(request.requestId(), status.name(), rows());
    }

    private static Status save(MindAIProviderProfilePayloads.Request request) {
        String provider = request.provider().trim().toUpperCase(Locale.ROOT);
        if (provider.isEmpty()) provider = HiveConfig.AIProviderPreset.AUTO.name();
        if (!PROFILE_ID.matcher(request.profileId()).matches() || !preset(provider)) return Status.INVALID;
        String preset = provider;
        return edit(profiles -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("displayName", request.displayName().trim());
            entry.addProperty("provider", preset);
            entry.addProperty("apiUrl", request.apiUrl().trim());
            String key = request.apiKey().trim();
            if (key.isEmpty()) key = storedKey(profiles.get(request.profileId()));
            entry.addProperty("apiKey", key);
            entry.addProperty("model", request.model().trim());
            profiles.add(request.profileId(), entry);
            return Status.SAVED;
        });
    }

    private static boolean preset(String name) {
        for (HiveConfig.AIProviderPreset preset : HiveConfig.AIProviderPreset.values()) {
            if (preset.name().equals(name)) return true;
        }
        return false;
    }

    private static String storedKey(JsonElement old) {
        if (old == null || !old.isJsonObject()) return "";
        JsonElement key = old.getAsJsonObject().get("apiKey");
        return key != null && key.isJsonPrimitive() ? key.getAsString() : "";
    }

    /** Runs change on the file's providerProfiles object and writes the file back when it succeeded. */
    private static Status edit(Function<JsonObject, Status> change) {
        Path file = MindAIRoutingProfileConfig.file();
        JsonObject root;
        try {
            root = Files.isRegularFile(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException unreadable) {
            LogUtils.getLogger().warn("SporeAI: not editing unreadable AI profile file {}", file, unreadable);
            return Status.STORE_FAILED;
        }
        JsonElement section = root.get("providerProfiles");
        JsonObject profiles = section != null && section.isJsonObject() ? section.getAsJsonObject() : new JsonObject();
        root.add("providerProfiles", profiles);
        Status status = change.apply(profiles);
        if (status != Status.SAVED && status != Status.DELETED) return status;
        try {
            Files.createDirectories(file.getParent());
            Path temp = Files.createTempFile(file.getParent(), MindAIRoutingProfileConfig.FILE_NAME, ".tmp");
            try {
                Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(root));
                try {
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException notAtomic) {
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                Files.deleteIfExists(temp);
            }
        } catch (IOException failure) {
            LogUtils.getLogger().warn("SporeAI: could not save AI profile file {}", file, failure);
            return Status.STORE_FAILED;
        }
        MindAIRoutingProfileConfig.invalidate();
        return status;
    }

    private static List<MindAIProviderProfilePayloads.Row> rows() {
        List<MindAIProviderProfilePayloads.Row> rows = new ArrayList<>();
        for (Map.Entry<String, MindAIRoutingProfileCatalog.ProviderProfile> entry
                : MindAIRoutingProfileConfig.get().providerProfiles().entrySet()) {
            var target = entry.getValue().target();
            rows.add(new MindAIProviderProfilePayloads.Row(entry.getKey(), entry.getValue().displayName(),
                    target.providerPreset(), target.apiUrl(), target.model(),
                    target.apiKey() != null && !target.apiKey().isBlank(),
                    AICredentialReadiness.check(target).name()));
            if (rows.size() == MindAIProviderProfilePayloads.MAX_PROFILES) break;
        }
        return rows;
    }
}
