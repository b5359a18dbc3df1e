/*
 * Pure rules for the emergency-recovery fence kept in a mind's lifecycle compound. Each native
 * recovery runs under a generation id (its core entity). Retiring a generation fences it, so late
 * work still carrying that id is refused; beginning a new generation lifts the fence.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class MindEmergencyRecoveryFenceRules {
    private static final String CURRENT = "EmergencyRecoveryGeneration";
    private static final String RETIRED = "EmergencyRecoveryRetired";
    private static final String FENCED = "EmergencyRecoveryFenced";

    private MindEmergencyRecoveryFenceRules() {}

    public record State(UUID current, UUID retired, boolean fenced) {}

    /** A null compound or missing keys read as no generation, nothing retired, no fence. */
    public static State read(CompoundTag tag) {
        if (tag == null) return new State(null, null, false);
        return new State(
                tag.hasUUID(CURRENT) ? tag.getUUID(CURRENT) : null,
                tag.hasUUID(RETIRED) ? tag.getUUID(RETIRED) : null,
                tag.getBoolean(FENCED));
    }

    /** Null ids and a lifted fence are stored by removing their keys. */
    public static void write(CompoundTag tag, State state) {
        if (tag == null) return;
        State value = state == null ? new State(null, null, false) : state;
        putOrRemove(tag, CURRENT, value.current());
        putOrRemove(tag, RETIRED, value.retired());
        if (value.fenced()) tag.putBoolean(FENCED, true);
        else tag.remove(FENCED);
    }

    /**
     * The new generation becomes current and the retired one is remembered. The fence is lifted
     * unless the generation begun is the retired one, which stays fenced.
     */
    public static State begin(State state, UUID generation) {
        UUID retired = state == null ? null : state.retired();
        return new State(generation, retired, generation != null && generation.equals(retired));
    }

    private static void putOrRemove(CompoundTag tag, String key, UUID id) {
        if (id == null) tag.remove(key);
        else tag.putUUID(key, id);
    }
}
