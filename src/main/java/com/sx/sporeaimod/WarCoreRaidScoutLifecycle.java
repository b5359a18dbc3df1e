/*
 * The raid tags a unit carries while it serves in a core raid: the task it serves and the mind
 * that sent it. A retired unit loses both; one that is kept rests for REST_TICKS before another
 * raid may enlist it, one that is not kept leaves the world.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;

public final class WarCoreRaidScoutLifecycle {
    static final String TASK_KEY = "spore_ai_core_raid_task";
    static final String MEMBER_KEY = "spore_ai_core_raid_member";
    static final String REST_UNTIL_KEY = "spore_ai_core_raid_rest_until";
    static final long REST_TICKS = 600L;

    private WarCoreRaidScoutLifecycle() {
    }

    static void enlist(Mob unit, WarCoreRaidRecord raid) {
        CompoundTag data = unit.getPersistentData();
        data.putUUID(TASK_KEY, raid.taskId());
        data.putUUID(MEMBER_KEY, raid.sourceMindId());
        data.remove(REST_UNTIL_KEY);
        unit.setPersistenceRequired();
    }

    /** The task the unit serves, or null. */
    static UUID task(Mob unit) {
        CompoundTag data = unit.getPersistentData();
        return data.hasUUID(TASK_KEY) ? data.getUUID(TASK_KEY) : null;
    }

    /** True while the unit serves a raid or still rests from one. */
    static boolean unavailable(Mob unit, long now) {
        CompoundTag data = unit.getPersistentData();
        return data.hasUUID(TASK_KEY) || data.hasUUID(MEMBER_KEY) || now < data.getLong(REST_UNTIL_KEY);
    }

    /** Releases the unit from its raid; keep false removes it from the world. */
    public static void retire(Mob unit, long now, boolean keep) {
        if (unit == null) return;
        CompoundTag data = unit.getPersistentData();
        data.remove(TASK_KEY);
        data.remove(MEMBER_KEY);
        unit.setTarget(null);
        unit.getNavigation().stop();
        if (keep) {
            data.putLong(REST_UNTIL_KEY, now + REST_TICKS);
        } else {
            data.remove(REST_UNTIL_KEY);
            unit.discard();
        }
    }
}
