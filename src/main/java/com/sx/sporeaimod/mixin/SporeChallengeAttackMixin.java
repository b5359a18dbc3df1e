/*
 * Cancels doHurtTarget on Spore's Infected base class, returning false, when
 * ChallengeCombatPermission.blocks forbids this attacker from striking the target. Because of
 * @Pseudo, the target class may be absent when compiling. require = 1 makes loading fail unless
 * one of the two listed method names is found.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.ChallengeCombatPermission;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.BaseEntities.Infected", remap = false)
public abstract class SporeChallengeAttackMixin {
    @Inject(method = {"doHurtTarget", "m_7327_"}, at = @At("HEAD"), cancellable = true, require = 1,
            remap = false)
    private void spore_ai$challengeAttack(Entity target, CallbackInfoReturnable<Boolean> result) {
        if (ChallengeCombatPermission.blocks((Entity) (Object) this, target)) {
            result.setReturnValue(false);
        }
    }
}
