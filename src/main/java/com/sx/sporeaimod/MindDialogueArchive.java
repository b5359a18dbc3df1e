/*
 * Carries a mind's legacy conversation, the turns it held in memory before its dialogue journal
 * existed, into that journal. A journal that is still empty is opened with one ARCHIVE_START
 * marker followed by one LEGACY_PLAYER or LEGACY_HIVE record per turn, oldest first; legacy
 * records have neither a time nor a personality revision (-1). A journal that already holds
 * records is never seeded again, so a transcript is prefixed at most once.
 */
package com.sx.sporeaimod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public final class MindDialogueArchive {
    /** One remembered turn; kind is PLAYER or HIVE, written as the matching LEGACY kind. */
    public record Seed(MindDialogueJournal.Kind kind, String text) {
        public Seed {
            if (kind != MindDialogueJournal.Kind.PLAYER && kind != MindDialogueJournal.Kind.HIVE)
                throw new IllegalArgumentException("seed kind");
            text = text == null ? "" : text;
        }
    }

    private MindDialogueArchive() {}

    /** A turn whose speaker is exactly PLAYER is the player's; every other turn is the mind's. */
    static List<Seed> seeds(Collection<ConversationMemory.Turn> turns) {
        if (turns == null || turns.isEmpty()) return List.of();
        ArrayList<Seed> seeds = new ArrayList<>(turns.size());
        for (ConversationMemory.Turn turn : turns) {
            seeds.add(new Seed("PLAYER".equals(turn.speaker()) ? MindDialogueJournal.Kind.PLAYER
                    : MindDialogueJournal.Kind.HIVE, turn.message()));
        }
        return List.copyOf(seeds);
    }

    /**
     * Seeds the journal when it is empty and there is something to seed; returns the number of
     * legacy records written. Blank turns and turns over the journal's text limit cannot be stored
     * and are left out. The marker's text counts the turns it introduces.
     */
    static int seed(MindDialogueJournal journal, MindDialogueJournal.Key key, List<Seed> seeds,
                    long nowMillis) throws IOException {
        if (seeds.isEmpty() || journal.snapshot(key).throughSequence() != 0) return 0;
        List<Seed> kept = seeds.stream().filter(MindDialogueArchive::storable).toList();
        if (kept.isEmpty()) return 0;
        journal.append(key, UUID.randomUUID(), MindDialogueJournal.Kind.ARCHIVE_START,
                "{\"v\":1,\"turns\":" + kept.size() + "}", Math.max(0L, nowMillis), 0L);
        for (Seed seed : kept) {
            journal.append(key, UUID.randomUUID(), seed.kind() == MindDialogueJournal.Kind.PLAYER
                    ? MindDialogueJournal.Kind.LEGACY_PLAYER : MindDialogueJournal.Kind.LEGACY_HIVE,
                    seed.text(), -1L, -1L);
        }
        return kept.size();
    }

    private static boolean storable(Seed seed) {
        return !seed.text().isBlank()
                && seed.text().getBytes(StandardCharsets.UTF_8).length <= MindDialogueJournal.MAX_TEXT_BYTES;
    }
}
