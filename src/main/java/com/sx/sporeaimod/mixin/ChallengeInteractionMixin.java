/*
 * Makes Mob.interact return FAIL straight away for marked challenge mobs that are neither a mind
 * nor a hive tumor, so player interaction with these temporary units never reaches their normal
 * handling.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.ChallengeUnitIdentity;
import com.sx.sporeaimod.MindIdentityManager;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
public abstract class ChallengeInteractionMixin {
    @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
    private void spore_ai$temporaryInteraction(CallbackInfoReturnable<InteractionResult> callback) {
        Mob mob = (Mob) (Object) this;
        if (ChallengeUnitIdentity.hasMarker(mob.getPersistentData()) && !MindIdentityManager.isMindEntity(mob)
                && !MindIdentityManager.isHiveTumor(mob)) {
            callback.setReturnValue(InteractionResult.FAIL);
        }
    }
}
