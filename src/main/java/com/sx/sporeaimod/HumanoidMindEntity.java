package com.sx.sporeaimod;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** The humanoid body of a mind, the "mind girl". */
public class HumanoidMindEntity extends PathfinderMob {
    public HumanoidMindEntity(EntityType<? extends HumanoidMindEntity> type, Level level) {
        super(type, level);
    }
}
