/*
 * One named speaking-style trait of a mind (for example 毒舌 or 温柔) with its strength, 1..10.
 * Stronger traits are listed first when a prompt shows only some of them.
 */
package com.sx.sporeaimod;

import net.minecraft.nbt.CompoundTag;

public record MindPersonalityStyleTrait(String name, int strength) {
    static final int MIN_STRENGTH = 1;
    static final int MAX_STRENGTH = 10;

    public MindPersonalityStyleTrait {
        name = name == null ? "" : name.strip();
        strength = Math.max(MIN_STRENGTH, Math.min(MAX_STRENGTH, strength));
    }

    /** Reads {Name, Strength}; a missing strength counts as the lowest. */
    static MindPersonalityStyleTrait fromTag(CompoundTag tag) {
        return new MindPersonalityStyleTrait(tag.getString("Name"), tag.getInt("Strength"));
    }
}
