// Stand-in for net.minecraft.world.entity.ai.attributes.Attributes (Minecraft): the vanilla attributes the code uses.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = make("max_health", 20.0);
    public static final Holder<Attribute> ARMOR = make("armor", 0.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = make("attack_damage", 2.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = make("knockback_resistance", 0.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = make("movement_speed", 0.7);
    public static final Holder<Attribute> FOLLOW_RANGE = make("follow_range", 32.0);

    private Attributes() {}

    private static Holder<Attribute> make(String name, double defaultValue) {
        // These are direct holders without registry keys, unlike Minecraft's registered
        // attributes.
        return Holder.direct(new Attribute("attribute.name.generic." + name, defaultValue));
    }
}
