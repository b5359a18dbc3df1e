/*
 * Resolves the text a player names a target mind by. A leading '@' or '#' is dropped; the rest
 * may be the mind's full id, its short id or its name (case ignored). Only when nothing matches
 * exactly does a name part of at least two characters count. One match is UNIQUE, several are
 * AMBIGUOUS, none NONE; the source mind never matches.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class WarTargetResolver {
    private WarTargetResolver() {
    }

    public enum Status {
        UNIQUE,
        AMBIGUOUS,
        NONE
    }

    /** targetMindId is set only for UNIQUE. */
    public record Result(Status status, UUID targetMindId) {
    }

    public static Result resolve(UUID sourceMindId, String query, List<WarCommandCoordinator.Candidate> candidates) {
        String wanted = normalize(query);
        if (wanted.isEmpty() || candidates == null) return new Result(Status.NONE, null);
        List<UUID> exact = new ArrayList<>();
        List<UUID> partial = new ArrayList<>();
        for (WarCommandCoordinator.Candidate candidate : candidates) {
            if (candidate == null || candidate.mindId() == null || candidate.mindId().equals(sourceMindId)) continue;
            String name = normalize(candidate.name());
            if (candidate.mindId().toString().equals(wanted) || wanted.equals(normalize(candidate.shortId()))
                    || (!name.isEmpty() && name.equals(wanted))) {
                if (!exact.contains(candidate.mindId())) exact.add(candidate.mindId());
            } else if (wanted.length() >= 2 && name.contains(wanted) && !partial.contains(candidate.mindId())) {
                partial.add(candidate.mindId());
            }
        }
        List<UUID> matches = exact.isEmpty() ? partial : exact;
        if (matches.size() == 1) return new Result(Status.UNIQUE, matches.getFirst());
        return new Result(matches.isEmpty() ? Status.NONE : Status.AMBIGUOUS, null);
    }

    private static String normalize(String text) {
        if (text == null) return "";
        String clean = text.trim();
        while (!clean.isEmpty() && (clean.charAt(0) == '@' || clean.charAt(0) == '#')) {
            clean = clean.substring(1).trim();
        }
        return clean.toLowerCase(Locale.ROOT);
    }
}
