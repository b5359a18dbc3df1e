// Stand-in for the Create mod's entry class (mod id create): registers the one Create block spore_ai works, the hand crank.
package com.simibubi.create;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("create")
public class Create {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(BuiltInRegistries.BLOCK, "create");
    public static final DeferredHolder<Block, HandCrankBlock> HAND_CRANK = BLOCKS.register("hand_crank", HandCrankBlock::new);

    public Create(IEventBus modBus) {
        BLOCKS.register(modBus);
    }
}
