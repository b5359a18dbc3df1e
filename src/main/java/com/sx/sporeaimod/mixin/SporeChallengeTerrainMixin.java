/*
 * Stops marked Infected from changing terrain. canGrief and interactBlock return false, and
 * placeRemains and placeFrozenRemains are skipped. Unlike the other challenge checks, this applies
 * to every marked entity, minds and hive tumors included.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.ChallengeUnitIdentity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.BaseEntities.Infected", remap = false)
public abstract class SporeChallengeTerrainMixin {
    /**
     * require = 0 lets the mixin load even when none of these method names exists in the target.
     */
    @Inject(method = {"canGrief", "interactBlock"}, at = @At("HEAD"), cancellable = true, require = 0,
            remap = false)
    private void spore_ai$challengeBlockChanges(CallbackInfoReturnable<Boolean> result) {
        // Only the marker is checked. The mind and hive tumor exclusions used elsewhere are not
        // applied here.
        if (ChallengeUnitIdentity.hasMarker(((Entity) (Object) this).getPersistentData())) {
            result.setReturnValue(false);
        }
    }

    @Inject(method = {"placeRemains", "placeFrozenRemains"}, at = @At("HEAD"), cancellable = true, require = 0,
            remap = false)
    private void spore_ai$challengeDeathRemains(CallbackInfo result) {
        if (ChallengeUnitIdentity.hasMarker(((Entity) (Object) this).getPersistentData())) {
            // Cancelling at the start means no remains are placed for a marked entity.
            result.cancel();
        }
    }
}
