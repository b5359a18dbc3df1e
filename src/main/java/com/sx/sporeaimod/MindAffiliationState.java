/*
 * The mind affiliation an entity keeps in its persistent data, as UUID strings. A helper also
 * carries the helper keys that MindIdentityManager reads and clears; clearing them leaves the
 * affiliation in place.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class MindAffiliationState {
    static final String AFFILIATED_MIND_ID_KEY = "spore_ai_affiliated_mind_id";
    static final String HELPER_MIND_ID_KEY = "spore_ai_helper_mind_id";
    static final String HELPER_PLAYER_ID_KEY = "spore_ai_helper_player_id";

    private MindAffiliationState() {
    }

    /** A missing, blank or malformed value reads as null. */
    public static UUID affiliatedMindId(CompoundTag persistentData) {
        if (persistentData == null) return null;
        String stored = persistentData.getString(AFFILIATED_MIND_ID_KEY);
        try {
            return stored.isBlank() ? null : UUID.fromString(stored);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Affiliates the entity with the mind and records it as that mind's helper, owned by the player
     * when one is given (a null player removes any stored owner). Refused without a mind, or when
     * the entity is already affiliated with another mind, which is never taken over.
     */
    public static boolean markHelper(CompoundTag persistentData, UUID mindId, UUID playerId) {
        if (persistentData == null || mindId == null) return false;
        UUID current = affiliatedMindId(persistentData);
        if (current != null && !current.equals(mindId)) return false;
        persistentData.putString(AFFILIATED_MIND_ID_KEY, mindId.toString());
        persistentData.putString(HELPER_MIND_ID_KEY, mindId.toString());
        if (playerId != null) persistentData.putString(HELPER_PLAYER_ID_KEY, playerId.toString());
        else persistentData.remove(HELPER_PLAYER_ID_KEY);
        return true;
    }
}
