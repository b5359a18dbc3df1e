/*
 * Pure static helpers that turn a mind record's flags, times and positions into UI decisions and
 * display text: the next viewed mind, whether connect, rename or delete is allowed, a lifecycle
 * status code, countdown text and a navigation hint. Nothing is stored between calls, so results
 * depend only on the arguments and the methods can be called in any order. Status values are fixed
 * uppercase codes, while the countdown and navigation methods return ready-to-show text.
 */
package com.sx.sporeaimod;

final class MindUiRules {

    private MindUiRules() {
    }

    /**
     * Only the sign of delta matters: any negative value steps back one and zero or positive steps
     * forward one, wrapping at both ends.
     */
    static int cycleViewedIndex(int currentIndex, int mindCount, int delta) {
        // -1 means there is nothing to view; returning early also avoids floorMod by zero, which
        // throws ArithmeticException.
        if (mindCount <= 0) {
            return -1;
        }

        // floorMod pulls a stale or negative index back into range, e.g. currentIndex 4 with 3
        // minds becomes 1, and -1 becomes 2.
        int normalizedCurrent = Math.floorMod(currentIndex, mindCount);
        int step = delta < 0 ? -1 : 1;
        return Math.floorMod(normalizedCurrent + step, mindCount);
    }

    static boolean canConnect(boolean hasEntity, boolean isArchived, boolean isPermanentDead) {
        return hasEntity && !isArchived && !isPermanentDead;
    }

    /**
     * Archiving blocks renaming even when operator access is granted.
     */
    static boolean canRename(boolean isArchived, boolean operatorAccess, boolean favorableRelation) {
        return !isArchived && (operatorAccess || favorableRelation);
    }

    /**
     * An empty string is the rejection result for null input, text that is blank after trimming,
     * more than 32 UTF-16 chars after trimming, or any ISO control character; otherwise the
     * trimmed name is returned.
     */
    static String normalizeMindName(String rawName) {
        if (rawName == null) {
            return "";
        }
        String normalized = rawName.trim();
        if (normalized.isEmpty() || normalized.length() > 32) {
            return "";
        }
        for (int index = 0; index < normalized.length(); index++) {
            if (Character.isISOControl(normalized.charAt(index))) {
                return "";
            }
        }
        return normalized;
    }

    /**
     * Deletion requires the opposite of connect and rename: the record must already be archived,
     * plus an explicit confirmation.
     */
    static boolean canDelete(boolean isArchived, boolean confirmed) {
        return isArchived && confirmed;
    }

    /**
     * Checks run first-match-wins in the order shown, so an archived record is ARCHIVED whatever
     * else is set, and a record flagged for both tumor and remnant revival reports TUMOR_RECOVERY.
     */
    static String lifecycleStatus(boolean isArchived,
                                  boolean permanentDead,
                                  boolean dormantCore,
                                  boolean nativeReviveRequired,
                                  boolean nativeReviveTumor,
                                  long pendingRespawnGameTime,
                                  boolean hasEntity,
                                  boolean indicatorHuman) {
        if (isArchived) {
            return "ARCHIVED";
        }
        if (permanentDead) {
            return "PERMANENTLY_DEAD";
        }
        if (dormantCore) {
            return "DORMANT_CORE";
        }
        if (nativeReviveTumor) {
            return "TUMOR_RECOVERY";
        }
        if (nativeReviveRequired) {
            return "REMNANT_RECOVERY";
        }
        // Any non-negative time, including 0, counts as a scheduled respawn; negative values mean
        // none.
        if (pendingRespawnGameTime >= 0L) {
            return "PENDING_RESPAWN";
        }
        if (!hasEntity) {
            return "UNLOADED";
        }
        return indicatorHuman ? "HUMAN" : "PROTO";
    }

    /** Reports BODY_MISSING instead of UNLOADED when the record expects a body that cannot be loaded. */
    static String lifecycleStatus(boolean isArchived, boolean permanent, boolean dormant,
                                  boolean nativeReviveRequired, boolean nativeReviveTumor,
                                  long pendingRespawnGameTime, boolean hasEntity,
                                  boolean indicatorHuman, boolean supportedActiveState) {
        // Only an UNLOADED result is rewritten; any higher-priority status such as ARCHIVED passes
        // through even when supportedActiveState is true.
        String status = lifecycleStatus(isArchived, permanent, dormant, nativeReviveRequired,
                nativeReviveTumor, pendingRespawnGameTime, hasEntity, indicatorHuman);
        return supportedActiveState && "UNLOADED".equals(status) ? "BODY_MISSING" : status;
    }

    static long remainingCountdownTicks(long absoluteGameTime,
                                        long snapshotGameTime,
                                        long elapsedClientTicks) {
        // A negative target time means no countdown exists, so nothing remains.
        if (absoluteGameTime < 0L) {
            return 0L;
        }
        long elapsed = Math.max(0L, elapsedClientTicks);
        // Client ticks since the snapshot are subtracted from the server-side gap, e.g. target
        // 1000, snapshot 900, 30 ticks elapsed gives 70; negative elapsed is treated as 0 and the
        // result never goes below 0.
        return Math.max(0L, absoluteGameTime - snapshotGameTime - elapsed);
    }

    static String countdownText(String kind, long remainingTicks) {
        // Null, blank, NONE and any unrecognized kind all produce empty text, so callers can show
        // the result unconditionally.
        if (kind == null || kind.isBlank() || "NONE".equals(kind)) {
            return "";
        }
        if ("TUMOR_UNKNOWN".equals(kind)) {
            return "肿瘤成熟：未加载或进度未知";
        }
        String label;
        switch (kind) {
            case "CORE_RESPAWN" -> label = "核心重构";
            case "TUMOR_GROWTH" -> label = "肿瘤成熟（实时快照）";
            case "WORLD_REBIRTH" -> label = "心智重生";
            default -> label = "";
        }
        if (label.isEmpty()) {
            return "";
        }
        if (remainingTicks <= 0L) {
            return label + "：即将完成…";
        }
        // Round partial seconds up (20 ticks per second).
        long totalSeconds = (remainingTicks + 19L) / 20L;
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        long seconds = totalSeconds % 60L;
        return hours > 0L
                ? "%s：%02d:%02d:%02d".formatted(label, hours, minutes, seconds)
                : "%s：%02d:%02d".formatted(label, minutes, seconds);
    }

    static String navigationText(String locationKind,
                                 String targetDimension,
                                 int targetX,
                                 int targetY,
                                 int targetZ,
                                 String currentDimension,
                                 double playerX,
                                 double playerZ,
                                 float playerYaw) {
        if (locationKind == null
                || "NONE".equals(locationKind)
                || targetDimension == null
                || targetDimension.isBlank()) {
            return "暂无可用定位";
        }
        // When the player is in another dimension, or currentDimension is null, a distance is
        // meaningless, so the raw target coordinates are shown instead.
        if (!targetDimension.equals(currentDimension)) {
            return "目标位于 %s · X:%d Y:%d Z:%d".formatted(targetDimension, targetX, targetY, targetZ);
        }

        double deltaX = targetX - playerX;
        double deltaZ = targetZ - playerZ;
        // Distance is horizontal only and targetY is ignored, e.g. target X 10 Z 0 with the player
        // at X 7 Z 4 gives deltas 3 and -4 and a distance of 5.
        long distance = Math.round(Math.sqrt(deltaX * deltaX + deltaZ * deltaZ));
        // LAST_KNOWN selects a different label; every other kind uses the core-distance label.
        String label = "LAST_KNOWN".equals(locationKind) ? "最后记录" : "核心距离";
        return "%s：%d 格 · %s".formatted(label, distance, directionArrow(deltaX, deltaZ, playerYaw));
    }

    private static String directionArrow(double deltaX, double deltaZ, float playerYaw) {
        // A target directly under or over the player has no horizontal direction, so a centred
        // marker is returned.
        if (Math.abs(deltaX) < 1.0E-4D && Math.abs(deltaZ) < 1.0E-4D) {
            return "◎";
        }

        // Angle of the target relative to the player's facing, bucketed into eight 45-degree sectors.
        double targetYaw = Math.toDegrees(Math.atan2(-deltaX, deltaZ));
        double relative = wrapDegrees(targetYaw - playerYaw);
        // The behind sector spans both ends of the wrapped range because -180 and +180 are the
        // same direction.
        if (relative < -157.5D || relative >= 157.5D) {
            return "↓";
        }
        if (relative < -112.5D) {
            return "↙";
        }
        if (relative < -67.5D) {
            return "←";
        }
        if (relative < -22.5D) {
            return "↖";
        }
        if (relative < 22.5D) {
            return "↑";
        }
        if (relative < 67.5D) {
            return "↗";
        }
        if (relative < 112.5D) {
            return "→";
        }
        return "↘";
    }

    private static double wrapDegrees(double value) {
        // Java's % keeps the dividend's sign, giving a value in (-360, 360); the two corrections
        // move it into [-180, 180), e.g. 370 becomes 10, -190 becomes 170 and 180 becomes -180.
        double wrapped = value % 360.0D;
        if (wrapped >= 180.0D) {
            wrapped -= 360.0D;
        }
        if (wrapped < -180.0D) {
            wrapped += 360.0D;
        }
        return wrapped;
    }
}
