// Stand-in for net.minecraft.world.effect.MobEffectCategory (Minecraft): whether an effect helps or harms.
package net.minecraft.world.effect;

public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
