/*
 * What importing a memory archive into a mind's current memory does. The candidates are the
 * archive's long-term facts, without blanks and repeats, and in MERGE mode without those the mind
 * already knows. plan takes the chosen candidates and, when recent is set, the archive's
 * conversation: MERGE adds the facts after the current ones and places the imported turns before
 * the current conversation, so the live exchange stays the newest; REPLACE keeps only what was
 * imported. The mind's own words are imported only from an archive of the same mind under the same
 * personality; any other archive's mind turns are skipped, as a changed personality drops its old
 * voice. overlayTextFields is the storage side: after an import only the text fields of the saved
 * memory take their new values.
 */
package com.sx.sporeaimod;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.Tag;

public final class MindMemoryImportRules {
    public enum Mode { MERGE, REPLACE }

    /** The memory the import would leave, and how many of the archive's mind turns it skipped. */
    public record Plan(MindMemoryArchive archive, int skippedHiveTurns) {}

    /** The saved-memory keys that hold text memory; every other key keeps its stored value. */
    private static final Set<String> TEXT_FIELDS = Set.of("LongTermMemories", "Conversation", "RecentMessages",
            "LastMessage");

    private MindMemoryImportRules() {}

    /** Facts are compared after NFKC, lower case and collapsed white space. */
    private static String normalized(String fact) {
        return Normalizer.normalize(fact, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).strip()
                .replaceAll("\\s+", " ");
    }

    public static List<String> candidates(MindMemoryArchive current, MindMemoryArchive incoming, Mode mode) {
        Set<String> seen = new HashSet<>();
        if (mode == Mode.MERGE) current.longTerm().forEach(fact -> seen.add(normalized(fact)));
        ArrayList<String> result = new ArrayList<>();
        for (String fact : incoming.longTerm()) {
            if (fact == null || fact.isBlank() || !seen.add(normalized(fact))) continue;
            result.add(fact.strip());
        }
        return List.copyOf(result);
    }

    /**
     * indexes point into candidates and may not repeat. Fails with "invalid_selection" for a bad
     * index, "nothing_selected" when neither a fact nor a turn would be imported, and "capacity"
     * when the facts would pass capacity.
     */
    public static Plan plan(MindMemoryArchive current, MindMemoryArchive incoming, Mode mode, boolean recent,
                            List<Integer> indexes, int capacity) {
        List<String> candidates = candidates(current, incoming, mode);
        Set<Integer> chosen = new HashSet<>();
        for (Integer index : indexes) {
            if (index == null || index < 0 || index >= candidates.size() || !chosen.add(index))
                throw new MindMemoryFailure("invalid_selection");
        }
        ArrayList<String> facts = new ArrayList<>();
        if (mode == Mode.MERGE) facts.addAll(current.longTerm());
        chosen.stream().sorted().forEach(index -> facts.add(candidates.get(index)));
        boolean ownVoice = incoming.sourceMindId().equals(current.sourceMindId())
                && incoming.personalityStamp().equals(current.personalityStamp());
        ArrayList<MindMemoryArchive.Turn> turns = new ArrayList<>();
        int skipped = 0;
        if (recent) {
            for (MindMemoryArchive.Turn turn : incoming.conversation()) {
                if (turn.message().isBlank()) continue;
                if (!"PLAYER".equals(turn.speaker()) && !ownVoice) {
                    skipped++;
                    continue;
                }
                turns.add(turn);
            }
        }
        if (chosen.isEmpty() && turns.isEmpty()) throw new MindMemoryFailure("nothing_selected");
        if (facts.size() > capacity) throw new MindMemoryFailure("capacity");
        if (mode == Mode.MERGE) turns.addAll(current.conversation());
        return new Plan(new MindMemoryArchive(current.sourceMindId(), current.sourceName(), current.exportedAt(),
                current.personalityStamp(), facts, turns), skipped);
    }

    /** before with the text fields of after laid over it; a text field after lacks keeps before's. */
    public static Map<String, Tag> overlayTextFields(Map<String, Tag> before, Map<String, Tag> after) {
        Map<String, Tag> merged = new HashMap<>(before);
        for (String key : TEXT_FIELDS) {
            if (after.containsKey(key)) merged.put(key, after.get(key));
        }
        return merged;
    }
}
