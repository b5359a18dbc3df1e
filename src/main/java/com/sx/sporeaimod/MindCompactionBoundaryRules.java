/*
 * Memory epochs for compaction. A mind's stored memory tag names its current epoch (legacy until
 * the first import); the journal marks where an epoch begins with an IMPORT_MARKER or
 * COMPACTION_BOUNDARY entry whose text names the epoch. Such an entry is a fence: summaries only
 * ever cover dialogue after the fence of the epoch they were made in. Tracker replays a journal
 * and resolves the boundary of the current epoch, or asks for a recovery marker when the journal
 * has no fence for it yet.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.nbt.CompoundTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class MindCompactionBoundaryRules {
    /** Epoch of memory that was never imported; its fence is the journal start (sequence 0). */
    public static final String LEGACY_EPOCH = "legacy";
    /** Key of the epoch in the stored per-player memory tag. */
    private static final String EPOCH_TAG = "CompactionEpoch";

    public enum Status { READY, NEEDS_RECOVERY, INVALID }

    /** afterSequence is the fence: compaction covers only entries with a greater sequence. */
    public record Boundary(Status status, String epoch, long afterSequence) {
        public Boundary { Objects.requireNonNull(status); Objects.requireNonNull(epoch); }
    }

    /** An epoch start found in the journal; valid is false when the marker text is unreadable. */
    public record Fence(long sequence, String epoch, boolean valid) {
    }

    private MindCompactionBoundaryRules() {
    }

    /** The memory tag's epoch, or the legacy epoch when it has none. */
    public static String readEpoch(CompoundTag memory) {
        String epoch = memory == null ? "" : memory.getString(EPOCH_TAG);
        return epoch.isEmpty() ? LEGACY_EPOCH : epoch;
    }

    public static void writeEpoch(CompoundTag memory, String epoch) {
        if (!validEpoch(epoch) || LEGACY_EPOCH.equals(epoch)) throw new IllegalArgumentException("invalid epoch");
        memory.putString(EPOCH_TAG, epoch);
    }

    /** Journal text of the IMPORT_MARKER that starts an imported epoch. */
    public static String importMarker(String epoch) {
        return marker("import", epoch);
    }

    /** Journal text of the COMPACTION_BOUNDARY written when an epoch has no fence yet. */
    public static String recoveryMarker(String epoch) {
        return marker("recovery", epoch);
    }

    private static String marker(String type, String epoch) {
        if (!validEpoch(epoch) || LEGACY_EPOCH.equals(epoch)) throw new IllegalArgumentException("invalid epoch");
        JsonObject json = new JsonObject();
        json.addProperty("marker", type);
        json.addProperty("epoch", epoch);
        return json.toString();
    }

    /** Legacy or a canonical lower-case UUID. */
    static boolean validEpoch(String epoch) {
        if (LEGACY_EPOCH.equals(epoch)) return true;
        if (epoch == null || epoch.length() != 36) return false;
        try {
            return UUID.fromString(epoch).toString().equals(epoch);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /** The fence an entry starts, or null when the entry is not an epoch marker. */
    public static Fence fence(MindDialogueJournal.Entry entry) {
        String type = switch (entry.kind()) {
            case IMPORT_MARKER -> "import";
            case COMPACTION_BOUNDARY -> "recovery";
            default -> null;
        };
        if (type == null) return null;
        try {
            JsonObject json = JsonParser.parseString(entry.text()).getAsJsonObject();
            String epoch = json.get("epoch").getAsString();
            boolean valid = json.size() == 2 && type.equals(json.get("marker").getAsString())
                    && validEpoch(epoch) && !LEGACY_EPOCH.equals(epoch);
            return new Fence(entry.sequence(), valid ? epoch : "", valid);
        } catch (RuntimeException invalid) {
            return new Fence(entry.sequence(), "", false);
        }
    }

    /** Collects the fences of a journal replayed in sequence order. */
    public static final class Tracker {
        private final List<Fence> fences = new ArrayList<>();
        private long last;

        public Tracker() {
            fences.add(new Fence(0L, LEGACY_EPOCH, true));
        }

        public void accept(MindDialogueJournal.Entry entry) {
            last = entry.sequence();
            Fence fence = fence(entry);
            if (fence != null) fences.add(fence);
        }

        /**
         * READY when the newest fence is a valid start of this epoch. An epoch without any fence
         * (or after an unreadable newest fence) needs a recovery marker; an unreadable epoch, or an
         * epoch that already started earlier and was left (legacy included), is INVALID.
         */
        public Boundary resolve(String epoch) {
            if (!validEpoch(epoch)) return new Boundary(Status.INVALID, epoch == null ? "" : epoch, last);
            Fence newest = fences.get(fences.size() - 1);
            if (newest.valid() && newest.epoch().equals(epoch)) return new Boundary(Status.READY, epoch, newest.sequence());
            for (Fence fence : fences) {
                if (fence.valid() && fence.epoch().equals(epoch)) return new Boundary(Status.INVALID, epoch, last);
            }
            return new Boundary(Status.NEEDS_RECOVERY, epoch, last);
        }
    }
}
