/*
 * The humanoid body of a mind, the "mind girl".
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class HumanoidMindEntity extends PathfinderMob {
    public HumanoidMindEntity(EntityType<? extends HumanoidMindEntity> type, Level level) {
        super(type, level);
    }

    /** A mob's health and follow range, with the speed to walk and the damage to fight. */
    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.3D).add(Attributes.ATTACK_DAMAGE, 2.0D);
    }

    /** The body's stored combat mode; 4 makes it turn on players other than its favored one. */
    public int getCombatMode() {
        return getPersistentData().getInt("spore_ai_combat_mode");
    }

    public MindPrimaryBehavior getPrimaryBehavior() {
        return MindPrimaryBehaviorService.behavior(this);
    }
}
