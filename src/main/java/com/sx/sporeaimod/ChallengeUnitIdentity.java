/*
 * Stores and reads a challenge unit's session, player, mind and unit ids as namespaced keys in an
 * NBT tag. read accepts only schema "1" with exactly the five expected keys, valid UUIDs and a
 * unit id equal to the entity reading it. bind writes a fresh identity, or on an already-marked
 * tag only reports whether it already holds the same one.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;

public record ChallengeUnitIdentity(UUID sessionId, UUID playerId, UUID mindId, UUID unitId) {
    public static final String PREFIX = "spore_ai.challenge.";
    /**
     * The exact set of prefixed keys a valid tag holds. Any extra or missing prefixed key
     * invalidates it.
     */
    private static final Set<String> KEYS = Set.of(PREFIX + "schema", PREFIX + "session",
            PREFIX + "player", PREFIX + "mind", PREFIX + "unit");

    public ChallengeUnitIdentity {
        Objects.requireNonNull(sessionId); Objects.requireNonNull(playerId);
        Objects.requireNonNull(mindId); Objects.requireNonNull(unitId);
    }

    public static boolean hasMarker(CompoundTag tag) {
        // Any key with the prefix counts, even a partial or corrupt set, so bind will not
        // overwrite it.
        return tag != null && tag.getAllKeys().stream().anyMatch(key -> key.startsWith(PREFIX));
    }

    public static Optional<ChallengeUnitIdentity> read(CompoundTag tag, UUID actualUnit) {
        // A null input, or a schema value other than "1", yields empty.
        if (tag == null || actualUnit == null || !"1".equals(tag.getString(PREFIX + "schema"))) return Optional.empty();
        Set<String> owned = tag.getAllKeys().stream().filter(key -> key.startsWith(PREFIX)).collect(Collectors.toSet());
        if (!owned.equals(KEYS)) return Optional.empty();
        for (String field : List.of("session", "player", "mind", "unit")) {
            if (!tag.hasUUID(PREFIX + field)) return Optional.empty();
        }
        // A tag whose stored unit id differs from the reading entity's UUID is rejected.
        if (!actualUnit.equals(tag.getUUID(PREFIX + "unit"))) return Optional.empty();
        return Optional.of(new ChallengeUnitIdentity(tag.getUUID(PREFIX + "session"),
                tag.getUUID(PREFIX + "player"), tag.getUUID(PREFIX + "mind"), actualUnit));
    }

    /**
     * Returns false, leaving the tag unchanged, when it already holds a different or invalid
     * identity.
     */
    public static boolean bind(CompoundTag tag, ChallengeUnitIdentity identity) {
        Objects.requireNonNull(tag); Objects.requireNonNull(identity);
        // An already-marked tag is only accepted if it carries exactly this identity.
        if (hasMarker(tag)) return read(tag, identity.unitId()).equals(Optional.of(identity));
        tag.putUUID(PREFIX + "session", identity.sessionId());
        tag.putUUID(PREFIX + "player", identity.playerId());
        tag.putUUID(PREFIX + "mind", identity.mindId());
        tag.putUUID(PREFIX + "unit", identity.unitId());
        // The schema marker goes in with the other four keys, so a freshly bound tag reads back as
        // the same identity.
        tag.putString(PREFIX + "schema", "1");
        return true;
    }
}
