// Stand-in for net.minecraft.world.level.block.Blocks (Minecraft): the vanilla blocks the code names, registered under minecraft:<name>.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block.Shape;
import net.minecraft.world.level.material.Fluids;

/**
 * Each block has one fixed shape kind. Minecraft gives cactus a taller box (0.9375 high) than the
 * shared 0.875 partial box used here, and lets powder snow hold up some entities.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Shape.AIR));
    public static final Block STONE = register("stone", new Block(Shape.FULL));
    public static final Block DIRT = register("dirt", new Block(Shape.FULL));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Shape.FULL));
    public static final Block BEDROCK = register("bedrock", new Block(Shape.FULL));
    public static final Block WATER = register("water", new Block(Shape.PASSABLE, Fluids.WATER));
    public static final Block LAVA = register("lava", new Block(Shape.PASSABLE, Fluids.LAVA));
    public static final Block CACTUS = register("cactus", new Block(Shape.PARTIAL));
    public static final Block CHEST = register("chest", new Block(Shape.PARTIAL));
    public static final Block TRAPPED_CHEST = register("trapped_chest", new Block(Shape.PARTIAL));
    public static final Block FIRE = register("fire", new Block(Shape.PASSABLE));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Shape.PASSABLE));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Shape.FULL));
    public static final Block OAK_SIGN = register("oak_sign", new Block(Shape.PASSABLE));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Shape.PASSABLE));
    public static final Block SPAWNER = register("spawner", new Block(Shape.FULL));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(Shape.PASSABLE));
    public static final Block WITHER_ROSE = register("wither_rose", new Block(Shape.PASSABLE));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), block);
    }
}
