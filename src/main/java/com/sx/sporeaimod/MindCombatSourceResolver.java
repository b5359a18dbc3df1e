/*
 * Finds who really dealt a hit: the causing entity (a projectile's owner), else the direct one.
 */
package com.sx.sporeaimod;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class MindCombatSourceResolver {
    private MindCombatSourceResolver() {
    }

    /** Null for a null source and for damage without any entity (falls, fire, the void). */
    public static Entity resolve(DamageSource source) {
        if (source == null) return null;
        Entity causing = source.getEntity();
        return causing != null ? causing : source.getDirectEntity();
    }
}
