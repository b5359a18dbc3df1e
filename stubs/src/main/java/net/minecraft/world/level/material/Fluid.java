// Stand-in for net.minecraft.world.level.material.Fluid (Minecraft): a fluid kind named by its tag path.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final String name;
    private final FluidState defaultState = new FluidState(this);

    public Fluid(String name) { this.name = name; }

    public FluidState defaultFluidState() { return defaultState; }
    /** A fluid is in the tag whose path is its name (minecraft:water holds water, minecraft:lava holds lava). */
    public boolean is(TagKey<Fluid> tag) { return tag.location().getPath().equals(name); }
    @Override public String toString() { return name; }
}
