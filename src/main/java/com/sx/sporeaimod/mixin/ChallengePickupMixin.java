/*
 * Cancels Mob.pickUpItem for marked challenge mobs other than minds and hive tumors, so items on
 * the ground stay where they are and these mobs never take them.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.ChallengeUnitIdentity;
import com.sx.sporeaimod.MindIdentityManager;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class ChallengePickupMixin {
    @Inject(method = "pickUpItem", at = @At("HEAD"), cancellable = true)
    private void spore_ai$preserveDroppedItems(CallbackInfo callback) {
        Mob mob = (Mob) (Object) this;
        if (ChallengeUnitIdentity.hasMarker(mob.getPersistentData()) && !MindIdentityManager.isMindEntity(mob)
                && !MindIdentityManager.isHiveTumor(mob)) {
            callback.cancel();
        }
    }
}
