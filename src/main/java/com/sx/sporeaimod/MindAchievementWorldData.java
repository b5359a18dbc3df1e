/*
 * Achievement progress kept with the world, through the overworld. A proactive chat streak counts,
 * per mind and player, the replies the mind started on its own while the player said nothing: the
 * player's chat resets it, a gap longer than one game day starts it over, and the reply that
 * brings it to PROACTIVE_STREAK completes it. Infection generation progress is per-mind progress
 * that a purge of the mind clears.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class MindAchievementWorldData extends SavedData {
    public static final String DATA_NAME = "spore_ai_mind_achievements";
    static final int PROACTIVE_STREAK = 3;
    static final long PROACTIVE_GAP_TICKS = 24_000L;

    private record Pair(UUID mind, UUID player) {}

    private record Streak(int count, long lastTick) {}

    private final Map<Pair, Streak> proactive = new HashMap<>();
    private final Map<UUID, Long> infectionGeneration = new HashMap<>();

    public static MindAchievementWorldData get(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MindAchievementWorldData::new, MindAchievementWorldData::load), DATA_NAME);
    }

    public void resetProactiveChat(UUID mindId, UUID playerId) {
        if (mindId == null || playerId == null) return;
        if (proactive.remove(new Pair(mindId, playerId)) != null) setDirty();
    }

    /**
     * Counts one proactive reply at gameTime; a second call in the same tick does not count again.
     * True only for the reply that completes the streak.
     */
    public boolean recordProactiveChat(UUID mindId, UUID playerId, long gameTime) {
        if (mindId == null || playerId == null) return false;
        Pair pair = new Pair(mindId, playerId);
        Streak previous = proactive.get(pair);
        if (previous != null && previous.lastTick() == gameTime) return false;
        int count = previous == null || gameTime - previous.lastTick() > PROACTIVE_GAP_TICKS
                || gameTime < previous.lastTick() ? 1 : previous.count() + 1;
        proactive.put(pair, new Streak(count, gameTime));
        setDirty();
        return count == PROACTIVE_STREAK;
    }

    public void clearInfectionGenerationProgress(UUID mindId) {
        if (mindId != null && infectionGeneration.remove(mindId) != null) setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag streaks = new ListTag();
        for (Map.Entry<Pair, Streak> entry : proactive.entrySet()) {
            CompoundTag item = new CompoundTag();
            item.putUUID("MindUUID", entry.getKey().mind());
            item.putUUID("PlayerUUID", entry.getKey().player());
            item.putInt("Count", entry.getValue().count());
            item.putLong("LastTick", entry.getValue().lastTick());
            streaks.add(item);
        }
        tag.put("ProactiveChat", streaks);
        ListTag progress = new ListTag();
        for (Map.Entry<UUID, Long> entry : infectionGeneration.entrySet()) {
            CompoundTag item = new CompoundTag();
            item.putUUID("MindUUID", entry.getKey());
            item.putLong("Progress", entry.getValue());
            progress.add(item);
        }
        tag.put("InfectionGeneration", progress);
        return tag;
    }

    public static MindAchievementWorldData load(CompoundTag tag, HolderLookup.Provider provider) {
        MindAchievementWorldData data = new MindAchievementWorldData();
        ListTag streaks = tag.getList("ProactiveChat", Tag.TAG_COMPOUND);
        for (int i = 0; i < streaks.size(); i++) {
            CompoundTag item = streaks.getCompound(i);
            if (!item.hasUUID("MindUUID") || !item.hasUUID("PlayerUUID")) continue;
            data.proactive.put(new Pair(item.getUUID("MindUUID"), item.getUUID("PlayerUUID")),
                    new Streak(item.getInt("Count"), item.getLong("LastTick")));
        }
        ListTag progress = tag.getList("InfectionGeneration", Tag.TAG_COMPOUND);
        for (int i = 0; i < progress.size(); i++) {
            CompoundTag item = progress.getCompound(i);
            if (item.hasUUID("MindUUID")) data.infectionGeneration.put(item.getUUID("MindUUID"), item.getLong("Progress"));
        }
        return data;
    }
}
