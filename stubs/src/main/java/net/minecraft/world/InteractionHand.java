// Stand-in for net.minecraft.world.InteractionHand (Minecraft): which hand acts.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
