/*
 * One thing that happened to a player and a mind, queued for the mind's next model request. The
 * type drives local notices and duplicate suppression, the game time stamps it on the overworld
 * clock, the description is the prompt text the model reads, intensity ranks how much it matters
 * (advancements of 9 and up are major, 7 and 8 important), and urgent events bypass the recent
 * duplicate filter.
 */
package com.sx.sporeaimod;

public record HiveEvent(Type type, long gameTime, String description, int intensity, boolean urgent) {
    public enum Type {
        OTHER,
        PLAYER_CHAT,
        PLAYER_BUILDING,
        PLAYER_DIED,
        PLAYER_LOW_HEALTH,
        PLAYER_KILLED_POWERFUL_SPORE,
        PROTO_DAMAGED,
        PROTO_HEAVILY_DAMAGED,
        PROTO_DIED
    }

    /**
     * A missing type counts as OTHER and a missing description as empty text, so prompt building
     * never meets null.
     */
    public HiveEvent {
        if (type == null) type = Type.OTHER;
        if (description == null) description = "";
    }
}
