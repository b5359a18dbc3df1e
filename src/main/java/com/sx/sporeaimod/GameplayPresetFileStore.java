/*
 * The world's preset file, `<root>/settings.json`, with a revision id that changes on every commit.
 * With no file the defaults are read under the fixed revision MISSING, so a commit prepared against
 * a missing file still matches. Backups go to `<root>/backups/`.
 */
package com.sx.sporeaimod;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * Reads and writes the world's preset file as JSON holding a revision and a settings object. A
 * caller reads a Versioned snapshot, may back up the current file, then commits new settings
 * against that snapshot. The commit succeeds only if the file still matches the snapshot, which
 * acts as compare-and-swap. Any parse failure in read surfaces as IOException, and commit passes
 * it on.
 */
public final class GameplayPresetFileStore {
    static final UUID MISSING = new UUID(0L, 0L);
    private final Path root;
    /**
     * Returned by read while no file exists; nothing here writes them to disk.
     */
    private final GameplayPresetRules.Settings defaults;

    public GameplayPresetFileStore(Path root, GameplayPresetRules.Settings defaults) {
        this.root = root;
        this.defaults = defaults;
    }

    private Path file() {
        return root.resolve("settings.json");
    }

    public GameplayPresetTransaction.Versioned read() throws IOException {
        if (!Files.exists(file())) return new GameplayPresetTransaction.Versioned(MISSING, defaults);
        try {
            // A missing key, wrong JSON type, bad revision text or unknown blockDamage name throws
            // a RuntimeException, which the catch below turns into IOException.
            JsonObject json = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
            JsonObject s = json.getAsJsonObject("settings");
            return new GameplayPresetTransaction.Versioned(UUID.fromString(json.get("revision").getAsString()),
                    new GameplayPresetRules.Settings(s.get("deploymentIntervalSeconds").getAsInt(),
                            s.get("deploymentBatch").getAsInt(), s.get("activeFronts").getAsInt(),
                            s.get("unitsPerFront").getAsInt(), s.get("recoveryGraceSeconds").getAsInt(),
                            s.get("autonomousCalamities").getAsBoolean(),
                            GameplayPresetRules.BlockDamage.valueOf(s.get("blockDamage").getAsString()),
                            s.get("pursuitEnabled").getAsBoolean(), s.get("pursuitIntervalSeconds").getAsInt(),
                            s.get("pursuitMaxUnits").getAsInt()));
        } catch (RuntimeException malformed) {
            // An unreadable file makes commit throw instead of overwriting it, because commit
            // reads first.
            throw new IOException("unreadable " + file(), malformed);
        }
    }

    /** Copies the current file, if any, before it is replaced. */
    public void backup(GameplayPresetTransaction.Versioned original) throws IOException {
        // With no file yet, the first commit leaves no backup.
        if (!Files.exists(file())) return;
        Path backups = Files.createDirectories(root.resolve("backups"));
        // The name uses the caller's revision, not one re-read from disk, and a second backup of
        // the same revision overwrites the first.
        Files.copy(file(), backups.resolve("settings-" + original.revision() + ".json"),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Writes target under a new revision, unless the file no longer holds expected. */
    public boolean commit(GameplayPresetTransaction.Versioned expected, GameplayPresetRules.Settings target)
            throws IOException {
        // Another commit since expected was read changes the revision, so this write is refused
        // and false tells the caller to re-read.
        if (!read().equals(expected)) return false;
        JsonObject s = new JsonObject();
        // These keys must match the ones read parses, or the next read fails.
        s.addProperty("deploymentIntervalSeconds", target.deploymentIntervalSeconds());
        s.addProperty("deploymentBatch", target.deploymentBatch());
        s.addProperty("activeFronts", target.activeFronts());
        s.addProperty("unitsPerFront", target.unitsPerFront());
        s.addProperty("recoveryGraceSeconds", target.recoveryGraceSeconds());
        s.addProperty("autonomousCalamities", target.autonomousCalamities());
        s.addProperty("blockDamage", target.blockDamage().name());
        s.addProperty("pursuitEnabled", target.pursuitEnabled());
        s.addProperty("pursuitIntervalSeconds", target.pursuitIntervalSeconds());
        s.addProperty("pursuitMaxUnits", target.pursuitMaxUnits());
        JsonObject json = new JsonObject();
        // A fresh random revision means every snapshot taken before this commit no longer matches.
        json.addProperty("revision", UUID.randomUUID().toString());
        json.add("settings", s);
        Files.createDirectories(root);
        Path temp = root.resolve("settings.json.tmp");
        Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(json));
        // Readers see either the old file or the whole new one; without atomic move support,
        // Files.move throws instead.
        Files.move(temp, file(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return true;
    }
}
