// Stand-in for Minecraft (not its code): the client's world; it keeps the particles it was given.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private DimensionSpecialEffects effects = DimensionSpecialEffects.OVERWORLD;
    private final List<AddedParticle> particles = new ArrayList<>();

    public DimensionSpecialEffects effects() {
        return this.effects;
    }

    public void setEffects(final DimensionSpecialEffects effects) {
        this.effects = effects;
    }

    public void addParticle(final ParticleOptions options, final double x, final double y, final double z, final double xd, final double yd, final double zd) {
        this.particles.add(new AddedParticle(options, x, y, z));
    }

    public List<AddedParticle> particles() {
        return this.particles;
    }

    public record AddedParticle(ParticleOptions options, double x, double y, double z) {
    }
}
