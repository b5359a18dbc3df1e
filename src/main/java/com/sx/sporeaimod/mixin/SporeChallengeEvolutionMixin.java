/*
 * An empty marker mixin on EvolvingInfected; SporeAiMixinPlugin.postApply uses it to run
 * ChallengeEvolutionTransform.
 */
package com.sx.sporeaimod.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.EvolvingInfected", remap = false)
public interface SporeChallengeEvolutionMixin {
}
