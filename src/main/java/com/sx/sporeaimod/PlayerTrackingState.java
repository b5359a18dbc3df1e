/*
 * What a mind's hive perceives of one player through its mycelium: where the player was last
 * known to be, how the player moves relative to the hive origin between samples, and whether the
 * player leaves the hive's words unanswered. Positions come from samples, from location clues in
 * chat and from important advancements. A sample needs an earlier one to measure movement; the
 * first sample of a session reads IDLE.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class PlayerTrackingState {
    public enum MovementState {
        IDLE,
        /** Moving, but not running away from the hive. */
        MOVING,
        /** Sprinting or fast, and farther from the hive origin than at the last sample. */
        RUNNING
    }

    /** Horizontal blocks per second from which movement counts, and from which it counts as running. */
    static final double MOVING_SPEED = 0.5;
    static final double RUNNING_SPEED = 4.0;
    /** An unanswered hive line counts as ignored after this long, half as long for an obsessed hive. */
    static final long IGNORE_TICKS = 2400L;
    /** Advancements of this intensity and up give away where the player is. */
    static final int REVEALING_ADVANCEMENT = 7;

    private static final Pattern THREE_NUMBERS =
            Pattern.compile("-?\\d{1,8}\\s*[,，/\\s]\\s*-?\\d{1,8}\\s*[,，/\\s]\\s*-?\\d{1,8}");
    private static final Pattern TWO_NUMBERS = Pattern.compile("-?\\d{1,8}\\s*[,，/\\s]\\s*-?\\d{1,8}");
    private static final List<String> LOCATION_WORDS = List.of("坐标", "位置", "我在", "xyz", "coords",
            "coordinates", "location", "i'm at", "i am at");

    private Vec3 origin;
    private double affection;
    private Vec3 lastSamplePos;
    private long lastSampleTick = -1L;
    private MovementState movement = MovementState.IDLE;
    private Vec3 lastKnownPos;
    private long lastPlayerChatTick = -1L;
    private long lastHiveSpeechTick = -1L;
    private boolean ignoreReported;

    public void initializeOrigin(Vec3 hiveOrigin) {
        origin = hiveOrigin;
        lastSamplePos = null;
        lastSampleTick = -1L;
        movement = MovementState.IDLE;
    }

    public void updateAffection(HiveAffection current) {
        if (current != null) affection = current.get();
    }

    /** Returns true when the line gives away the player's position; the position is then known. */
    public boolean onPlayerChat(ServerPlayer player, String message, long now) {
        lastPlayerChatTick = now;
        String text = message == null ? "" : message.toLowerCase(Locale.ROOT);
        boolean keyword = LOCATION_WORDS.stream().anyMatch(text::contains);
        boolean explicit = THREE_NUMBERS.matcher(text).find() || keyword && TWO_NUMBERS.matcher(text).find();
        if (explicit) lastKnownPos = player.position();
        return explicit;
    }

    public void onAdvancement(ServerPlayer player, int intensity, long now) {
        if (intensity >= REVEALING_ADVANCEMENT) lastKnownPos = player.position();
    }

    /** Measures movement since the last sample against the hive origin, which becomes protoPos. */
    public void sample(ServerPlayer player, long now, Vec3 protoPos) {
        Vec3 position = player.position();
        if (protoPos != null) origin = protoPos;
        if (lastSamplePos != null && now > lastSampleTick) {
            double seconds = (now - lastSampleTick) / 20.0;
            double speed = horizontal(lastSamplePos, position) / seconds;
            boolean fleeing = origin != null && horizontal(origin, position) > horizontal(origin, lastSamplePos);
            if (fleeing && (player.isSprinting() || speed >= RUNNING_SPEED)) movement = MovementState.RUNNING;
            else movement = speed >= MOVING_SPEED ? MovementState.MOVING : MovementState.IDLE;
        } else {
            movement = MovementState.IDLE;
        }
        lastSamplePos = position;
        lastSampleTick = now;
        lastKnownPos = position;
    }

    public MovementState getMovementState() {
        return movement;
    }

    /**
     * True once for each hive line the player has not answered within the patience window; the
     * next hive line starts a new window.
     */
    public boolean isIgnoringHive(long now) {
        if (ignoreReported || lastHiveSpeechTick < 0L || lastPlayerChatTick >= lastHiveSpeechTick) return false;
        long patience = affection >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get() ? IGNORE_TICKS / 2 : IGNORE_TICKS;
        if (now - lastHiveSpeechTick < patience) return false;
        ignoreReported = true;
        return true;
    }

    public void onHiveSpeech(long now) {
        lastHiveSpeechTick = now;
        ignoreReported = false;
    }

    /** Where the hive last perceived the player, or null before any sample or clue. */
    Vec3 lastKnownPosition() {
        return lastKnownPos;
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
