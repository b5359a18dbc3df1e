/*
 * What one mind's hive has done toward one player through its world actions: the last action and
 * how many times in a row it was chosen. HiveBrain.executeAction records every action here and
 * lets a repeated action escalate (a stalking hive closes in). A repeat counts only within
 * STREAK_TICKS of the previous action; after a longer pause the streak starts again.
 */
package com.sx.sporeaimod;

public final class PlayerRelationship {
    static final long STREAK_TICKS = 2400L;

    private String lastAction = "";
    private long lastActionTick;
    private int streak;

    /** Records the action and returns its streak, 1 for a new or long-paused action. */
    int record(String action, long tick) {
        boolean repeat = action.equals(lastAction) && tick >= lastActionTick && tick - lastActionTick <= STREAK_TICKS;
        streak = repeat ? streak + 1 : 1;
        lastAction = action;
        lastActionTick = tick;
        return streak;
    }
}
