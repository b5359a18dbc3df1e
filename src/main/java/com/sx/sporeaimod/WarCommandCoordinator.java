/*
 * What a player's war command works with: the actor (the mind the player commands, present only
 * when the player may have it act) and the other minds it may name as a target.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public final class WarCommandCoordinator {
    private WarCommandCoordinator() {
    }

    public record Actor(UUID sourceMindId, UUID playerId) {
    }

    /** A mind the actor may target, with the name and short id players call it by. */
    public record Candidate(UUID mindId, String name, String shortId) {
    }

    public record Context(Actor actor, List<Candidate> candidates) {
        public Context {
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
        }
    }

    /**
     * No actor without a source mind or without authority. The source itself is never a candidate;
     * candidates come sorted by name, then id.
     */
    public static Context context(UUID sourceMindId, UUID playerId, boolean authorized,
                                  Collection<Candidate> known) {
        Actor actor = sourceMindId != null && authorized ? new Actor(sourceMindId, playerId) : null;
        List<Candidate> candidates = new ArrayList<>();
        if (known != null) {
            for (Candidate candidate : known) {
                if (candidate == null || candidate.mindId() == null || candidate.mindId().equals(sourceMindId)) continue;
                candidates.add(candidate);
            }
        }
        candidates.sort(Comparator.comparing((Candidate c) -> c.name() == null ? "" : c.name())
                .thenComparing(Candidate::mindId));
        return new Context(actor, candidates);
    }
}
