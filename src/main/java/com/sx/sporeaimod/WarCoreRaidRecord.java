/*
 * One core raid: units of sourceMindId gathered at origin and sent to destination against the core
 * entity of targetMindId, in the level named by dimension. mode "new" spawns and pays for the
 * units, "existing" enlists free ones. members are the units placed so far (never more than
 * requestedUnits) and charged the nutrients paid for them; placing stays true while more units may
 * still come. requestedBy is the ordering player, null for a raid the mind's war strategy started
 * (which then holds the target's epoch, see WarCoreRaidAutonomy). An ended raid keeps its
 * endReason; settled marks that its units were released, its cooldown set and its end announced.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record WarCoreRaidRecord(UUID taskId, UUID sourceMindId, UUID targetMindId, UUID targetCoreId,
                                UUID requestedBy, String dimension, BlockPos origin, BlockPos destination,
                                String mode, int requestedUnits, List<UUID> members, int charged,
                                boolean placing, boolean active, long targetEpoch, long startedAt,
                                long cooldownUntil, WarCoreRaidEndReason endReason, boolean settled) {
    public WarCoreRaidRecord {
        members = members == null ? List.of() : List.copyOf(members);
    }

    public boolean autonomous() {
        return requestedBy == null;
    }

    WarCoreRaidRecord withPlacement(List<UUID> placed, int charged, boolean placing) {
        return new WarCoreRaidRecord(taskId, sourceMindId, targetMindId, targetCoreId, requestedBy, dimension,
                origin, destination, mode, requestedUnits, placed, charged, placing, active, targetEpoch,
                startedAt, cooldownUntil, endReason, settled);
    }

    /** The raid stops; an ended raid keeps its first reason. */
    WarCoreRaidRecord ended(WarCoreRaidEndReason reason) {
        if (!active) return this;
        return new WarCoreRaidRecord(taskId, sourceMindId, targetMindId, targetCoreId, requestedBy, dimension,
                origin, destination, mode, requestedUnits, members, charged, false, false, targetEpoch,
                startedAt, cooldownUntil, reason, false);
    }

    WarCoreRaidRecord asSettled(long cooldownUntil) {
        return new WarCoreRaidRecord(taskId, sourceMindId, targetMindId, targetCoreId, requestedBy, dimension,
                origin, destination, mode, requestedUnits, members, charged, false, active, targetEpoch,
                startedAt, cooldownUntil, endReason, true);
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Task", taskId);
        tag.putUUID("Source", sourceMindId);
        tag.putUUID("Target", targetMindId);
        tag.putUUID("TargetCore", targetCoreId);
        if (requestedBy != null) tag.putUUID("RequestedBy", requestedBy);
        tag.putString("Dimension", dimension);
        tag.putLong("Origin", origin.asLong());
        tag.putLong("Destination", destination.asLong());
        tag.putString("Mode", mode);
        tag.putInt("Requested", requestedUnits);
        ListTag list = new ListTag();
        for (UUID member : members) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", member);
            list.add(entry);
        }
        tag.put("Members", list);
        tag.putInt("Charged", charged);
        tag.putBoolean("Placing", placing);
        tag.putBoolean("Active", active);
        tag.putLong("TargetEpoch", targetEpoch);
        tag.putLong("StartedAt", startedAt);
        tag.putLong("CooldownUntil", cooldownUntil);
        if (endReason != null) tag.putString("EndReason", endReason.name());
        tag.putBoolean("Settled", settled);
        return tag;
    }

    /** Null for an entry missing an id; an unknown end reason reads as TARGET_LOST. */
    static WarCoreRaidRecord load(CompoundTag tag) {
        if (!tag.hasUUID("Task") || !tag.hasUUID("Source") || !tag.hasUUID("Target")
                || !tag.hasUUID("TargetCore")) return null;
        List<UUID> members = new ArrayList<>();
        ListTag list = tag.getList("Members", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.hasUUID("Id")) members.add(entry.getUUID("Id"));
        }
        boolean active = tag.getBoolean("Active");
        WarCoreRaidEndReason reason = null;
        if (tag.contains("EndReason")) {
            try {
                reason = WarCoreRaidEndReason.valueOf(tag.getString("EndReason"));
            } catch (IllegalArgumentException unknown) {
                reason = WarCoreRaidEndReason.TARGET_LOST;
            }
        } else if (!active) {
            reason = WarCoreRaidEndReason.TARGET_LOST;
        }
        return new WarCoreRaidRecord(tag.getUUID("Task"), tag.getUUID("Source"), tag.getUUID("Target"),
                tag.getUUID("TargetCore"), tag.hasUUID("RequestedBy") ? tag.getUUID("RequestedBy") : null,
                tag.getString("Dimension"), BlockPos.of(tag.getLong("Origin")),
                BlockPos.of(tag.getLong("Destination")), tag.getString("Mode"),
                Math.max(Math.max(1, tag.getInt("Requested")), members.size()), members, tag.getInt("Charged"), tag.getBoolean("Placing"),
                active, tag.getLong("TargetEpoch"), tag.getLong("StartedAt"), tag.getLong("CooldownUntil"),
                reason, tag.getBoolean("Settled"));
    }
}
