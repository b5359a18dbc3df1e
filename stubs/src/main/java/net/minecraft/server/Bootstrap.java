// Stand-in for net.minecraft.server.Bootstrap (Minecraft): loads the vanilla constant classes so they sit in the registries.
package net.minecraft.server;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private static volatile boolean done;

    private Bootstrap() {}

    public static void bootStrap() {
        if (done) return;
        done = true;
        Object[] touch = {Blocks.AIR, Items.AIR, EntityType.PIG, MobEffects.REGENERATION, Attributes.MAX_HEALTH};
    }
}
