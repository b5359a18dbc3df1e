// Stand-in for net.minecraft.core.particles.ParticleOptions (Minecraft): a particle to send, by its type.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
