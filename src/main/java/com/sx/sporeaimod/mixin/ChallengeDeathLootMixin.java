/*
 * Cancels LivingEntity.dropAllDeathLoot for mobs carrying the challenge marker, so they drop no
 * death loot. Mind entities and hive tumors are excluded and drop loot as usual.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.ChallengeUnitIdentity;
import com.sx.sporeaimod.MindIdentityManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class ChallengeDeathLootMixin {
    @Inject(method = "dropAllDeathLoot", at = @At("HEAD"), cancellable = true)
    private void spore_ai$challengeNoDeathRewards(CallbackInfo callback) {
        // The cast through Object is needed because the mixin class is not an Entity at compile
        // time.
        Entity entity = (Entity) (Object) this;
        if (entity instanceof Mob && ChallengeUnitIdentity.hasMarker(entity.getPersistentData())
                && !MindIdentityManager.isMindEntity(entity) && !MindIdentityManager.isHiveTumor(entity)) {
            callback.cancel();
        }
    }
}
