/*
 * Refuses the Spore mycelium effect when it is applied by a marked challenge mob that is neither a
 * mind nor a hive tumor, so such units cannot infect. Other effects, and effects from any other
 * source, are left alone.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.ChallengeUnitIdentity;
import com.sx.sporeaimod.MindIdentityManager;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class ChallengeInfectionEffectMixin {
    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"), cancellable = true)
    private void spore_ai$challengeInfection(MobEffectInstance effect, Entity source,
                                             CallbackInfoReturnable<Boolean> callback) {
        // Only the source is checked. A null or non-Mob source never blocks an effect.
        if (source instanceof Mob mob && (ChallengeUnitIdentity.hasMarker(mob.getPersistentData())
                && !MindIdentityManager.isMindEntity(mob) && !MindIdentityManager.isHiveTumor(mob))) {
            // The effect is looked up by its registry key.
            ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value());
            // Compares the full id string. A null key, meaning the effect is not registered, lets
            // the effect through.
            if (id != null && id.toString().equals("spore:mycelium_ef")) {
                // Returning false cancels addEffect, so the effect is never added.
                callback.setReturnValue(false);
            }
        }
    }
}
