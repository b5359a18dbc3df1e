// Stand-in for net.minecraft.world.damagesource.DamageSources (Minecraft): factory for the common damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /**
     * Each call makes a new source here, whereas Minecraft's DamageSources hands back one cached
     * instance for each no-entity source (magic, generic, genericKill, fellOutOfWorld,
     * lightningBolt).
     */
    public DamageSource magic() { return new DamageSource("magic"); }
    public DamageSource generic() { return new DamageSource("generic"); }
    public DamageSource genericKill() { return new DamageSource("genericKill"); }
    public DamageSource fellOutOfWorld() { return new DamageSource("outOfWorld"); }
    public DamageSource lightningBolt() { return new DamageSource("lightningBolt"); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource("mob", mob); }
    public DamageSource playerAttack(Player player) { return new DamageSource("player", player); }
    public DamageSource indirectMagic(Entity direct, Entity causing) { return new DamageSource("indirectMagic", direct, causing); }
}
