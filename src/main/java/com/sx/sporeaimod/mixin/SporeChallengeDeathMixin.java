/*
 * Cancels Spore's Infection.onEntityDeath handler whenever the entity that died, the entity behind
 * the damage or the direct damage entity is a marked challenge mob that is not a mind or hive
 * tumor. As a result, deaths caused by or happening to these temporary units never start Spore's
 * death-time infection handling.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.ChallengeUnitIdentity;
import com.sx.sporeaimod.MindIdentityManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sevents.Infection", remap = false)
public abstract class SporeChallengeDeathMixin {
    @Unique
    private static boolean spore_ai$temporaryDeathSource(Entity entity) {
        // Returns false for null and for any entity that is not a Mob, so a death source with no
        // entity counts as ordinary.
        return entity instanceof Mob mob && (ChallengeUnitIdentity.hasMarker(mob.getPersistentData())
                && !MindIdentityManager.isMindEntity(mob) && !MindIdentityManager.isHiveTumor(mob));
    }

    @Inject(method = "onEntityDeath", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private static void spore_ai$challengeInfectionDeath(LivingDeathEvent event, CallbackInfo callback) {
        // All three entities are checked, so a projectile fired by a marked mob cancels the
        // handler just as a melee kill would.
        if (spore_ai$temporaryDeathSource(event.getEntity())
                || spore_ai$temporaryDeathSource(event.getSource().getEntity())
                || spore_ai$temporaryDeathSource(event.getSource().getDirectEntity())) {
            callback.cancel();
        }
    }
}
