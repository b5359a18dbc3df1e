/*
 * Persistent spending limits for compaction and merge calls, kept in dir/budget.json. Every model
 * request is a charge (mind, time, tokens). A mind may make `requests` calls per cooldown window,
 * and the tokens charged over the last 24 hours may not pass the mind's or the whole server's
 * budget, both counted in thousands of tokens. A call reserves its worst case before it is sent;
 * settle replaces the reservation with the usage the provider reported. Changes are written at
 * once through a temporary file and an atomic move, and close writes anything still pending.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class MindCompactionBudget implements AutoCloseable {
    static final long WINDOW = 24L * 60 * 60 * 1000;
    private final Path file;
    private final Limits limits;
    private final List<Charge> charges = new ArrayList<>();
    private boolean dirty;

    /** cooldownMillis 0 lifts the request limit; budgets are thousands of tokens per 24 hours. */
    public record Limits(long cooldownMillis, int requests, int mindBudget, int serverBudget) {
    }

    /** Tokens in thousands (rounded up) over the last 24 hours; requests within the cooldown window. */
    public record Usage(long mindTokens, long serverTokens, int requests, long cooldownRemaining) {
    }

    /** A reservation is its charge; settle rewrites the charge's tokens. */
    public static final class Charge {
        final UUID mind;
        final long at;
        long tokens;

        Charge(UUID mind, long at, long tokens) {
            this.mind = mind;
            this.at = at;
            this.tokens = tokens;
        }
    }

    /** charge is null when refused; reason is then COOLDOWN, MIND_BUDGET or SERVER_BUDGET. */
    public record Reservation(Charge charge, String reason) {
    }

    public MindCompactionBudget(Path dir, Limits limits) throws IOException {
        this.limits = Objects.requireNonNull(limits);
        this.file = Objects.requireNonNull(dir).toAbsolutePath().normalize().resolve("budget.json");
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return;
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > 16L * 1024 * 1024)
            throw new IOException("invalid budget file");
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("v").getAsInt() != 1) throw new IOException("budget version");
            for (JsonElement value : root.getAsJsonArray("charges")) {
                JsonObject charge = value.getAsJsonObject();
                long tokens = charge.get("tokens").getAsLong();
                if (tokens < 0) throw new IOException("budget charge");
                charges.add(new Charge(UUID.fromString(charge.get("mind").getAsString()), charge.get("at").getAsLong(), tokens));
            }
        } catch (RuntimeException invalid) {
            throw new IOException("corrupt budget file", invalid);
        }
    }

    private static long thousands(long tokens) {
        return (tokens + 999) / 1000;
    }

    private long tokens(UUID mind, long now) {
        long sum = 0;
        for (Charge charge : charges) {
            if (now - charge.at < WINDOW && (mind == null || charge.mind.equals(mind))) sum += charge.tokens;
        }
        return sum;
    }

    /** Calls of this mind inside the cooldown window, oldest first. */
    private List<Charge> recentCalls(UUID mind, long now) {
        List<Charge> calls = new ArrayList<>();
        if (limits.cooldownMillis() <= 0) return calls;
        for (Charge charge : charges) {
            if (charge.mind.equals(mind) && now - charge.at < limits.cooldownMillis()) calls.add(charge);
        }
        return calls;
    }

    private long cooldownRemaining(UUID mind, long now) {
        List<Charge> calls = recentCalls(mind, now);
        if (calls.size() < limits.requests()) return 0;
        long oldest = calls.stream().mapToLong(c -> c.at).min().orElse(now);
        return Math.max(0, oldest + limits.cooldownMillis() - now);
    }

    public synchronized Usage usage(MindDialogueJournal.Key key, long now) {
        return new Usage(thousands(tokens(key.mind(), now)), thousands(tokens(null, now)),
                recentCalls(key.mind(), now).size(), cooldownRemaining(key.mind(), now));
    }

    /** Reserves tokens for one call of the key's mind, or names the limit that refuses it. */
    public synchronized Reservation reserve(MindDialogueJournal.Key key, long tokens, long now) throws IOException {
        if (tokens < 0) throw new IllegalArgumentException("reservation");
        prune(now);
        if (cooldownRemaining(key.mind(), now) > 0) return new Reservation(null, "COOLDOWN");
        if (tokens(key.mind(), now) + tokens > limits.mindBudget() * 1000L) return new Reservation(null, "MIND_BUDGET");
        if (tokens(null, now) + tokens > limits.serverBudget() * 1000L) return new Reservation(null, "SERVER_BUDGET");
        Charge charge = new Charge(key.mind(), now, tokens);
        charges.add(charge);
        dirty = true;
        save();
        return new Reservation(charge, "");
    }

    /** Replaces a reservation by the tokens actually used; unknown usage (negative) keeps it. */
    public synchronized void settle(Reservation reservation, long usedTokens) throws IOException {
        if (reservation.charge() == null || usedTokens < 0) return;
        reservation.charge().tokens = usedTokens;
        dirty = true;
        save();
    }

    private void prune(long now) {
        long keep = Math.max(WINDOW, limits.cooldownMillis());
        if (charges.removeIf(charge -> now - charge.at >= keep)) dirty = true;
    }

    private void save() throws IOException {
        if (!dirty) return;
        JsonObject root = new JsonObject();
        root.addProperty("v", 1);
        JsonArray array = new JsonArray();
        for (Charge charge : charges) {
            JsonObject item = new JsonObject();
            item.addProperty("mind", charge.mind.toString());
            item.addProperty("at", charge.at);
            item.addProperty("tokens", charge.tokens);
            array.add(item);
        }
        root.add("charges", array);
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(".tmp-" + UUID.randomUUID());
        try {
            Files.writeString(temp, root.toString(), StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
        dirty = false;
    }

    @Override
    public synchronized void close() throws IOException {
        save();
    }
}
