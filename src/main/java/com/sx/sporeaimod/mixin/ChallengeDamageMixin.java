/*
 * Cancels LivingEntity.hurt at its start, returning false, whenever
 * ChallengeCombatPermission.blocksDamage rejects the damage source for this entity, so none of the
 * normal damage handling runs.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.ChallengeCombatPermission;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class ChallengeDamageMixin {
    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void spore_ai$challengeDamage(DamageSource source, float amount,
                                          CallbackInfoReturnable<Boolean> result) {
        if (ChallengeCombatPermission.blocksDamage((LivingEntity) (Object) this, source)) {
            result.setReturnValue(false);
        }
    }
}
