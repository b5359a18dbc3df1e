/*
 * The core raids MultiMindWorldData keeps: at most one record per source mind, the latest. An ended
 * record stays (holding the source's cooldown) until a new raid of that mind replaces it or
 * WarCoreRaidService prunes it.
 */
package com.sx.sporeaimod;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

final class WarCoreRaidLedger {
    private final Map<UUID, WarCoreRaidRecord> bySource = new LinkedHashMap<>();

    Collection<WarCoreRaidRecord> all() {
        return List.copyOf(bySource.values());
    }

    WarCoreRaidRecord byTask(UUID taskId) {
        if (taskId == null) return null;
        for (WarCoreRaidRecord record : bySource.values()) {
            if (record.taskId().equals(taskId)) return record;
        }
        return null;
    }

    void put(WarCoreRaidRecord record) {
        bySource.put(record.sourceMindId(), record);
    }

    boolean remove(UUID taskId) {
        WarCoreRaidRecord record = byTask(taskId);
        return record != null && bySource.remove(record.sourceMindId(), record);
    }

    /** Ends the task if it is still running; false when there is no such running task. */
    boolean cancel(UUID taskId, WarCoreRaidEndReason reason) {
        WarCoreRaidRecord record = byTask(taskId);
        if (record == null || !record.active() || reason == null) return false;
        bySource.put(record.sourceMindId(), record.ended(reason));
        return true;
    }

    ListTag save() {
        ListTag list = new ListTag();
        for (WarCoreRaidRecord record : bySource.values()) list.add(record.save());
        return list;
    }

    void load(ListTag list) {
        bySource.clear();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            WarCoreRaidRecord record = WarCoreRaidRecord.load(entry);
            if (record != null) bySource.put(record.sourceMindId(), record);
        }
    }
}
