package com.sx.sporeaimod;

import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** The humanoid body of a mind, the "mind girl". */
public class HumanoidMindEntity extends PathfinderMob {
    public HumanoidMindEntity(EntityType<? extends HumanoidMindEntity> type, Level level) {
        super(type, level);
    }

    public MindPrimaryBehavior getPrimaryBehavior() {
        return MindPrimaryBehaviorService.behavior(this);
    }
}
