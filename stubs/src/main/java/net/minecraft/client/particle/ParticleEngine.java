// Stand-in for Minecraft (not its code): keeps the particles it was given and ticks them; of vanilla's own
// particles it makes only the smoke. Each frame
// the 1.21.1-era ones are drawn by render type, and the others hand their quads to the render state.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.QuadParticleRenderState;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();
    private ClientLevel level;

    public void setLevel(final ClientLevel level) {
        this.level = level;
        this.particles.clear();
    }

    public void add(final Particle particle) {
        this.particles.add(particle);
    }

    /// The vanilla particle of those options, added; null for the kinds it does not make.
    public Particle createParticle(final ParticleOptions options, final double x, final double y, final double z, final double xd, final double yd, final double zd) {
        final Particle particle = options == ParticleTypes.SMOKE ? new SmokeParticle(this.level, x, y, z, xd, yd, zd) : null;
        if (particle != null)
            add(particle);
        return particle;
    }

    public List<Particle> particles() {
        return this.particles;
    }

    public void tick() {
        for (int i = 0; i < this.particles.size(); i++)
            this.particles.get(i).tick();
        this.particles.removeIf(particle -> !particle.isAlive());
    }

    public void render(final Camera camera, final float partialTick) {
        final Map<ParticleRenderType, List<TextureSheetParticle>> byType = new LinkedHashMap<>();
        for (final Particle particle : this.particles)
            if (particle instanceof final TextureSheetParticle sheet)
                byType.computeIfAbsent(sheet.getRenderType(), type -> new ArrayList<>()).add(sheet);
        byType.forEach((type, group) -> {
            final BufferBuilder buffer = type.begin(Tesselator.getInstance(), Minecraft.getInstance().getTextureManager());
            for (final TextureSheetParticle particle : group)
                particle.render(buffer, camera, partialTick);
            final MeshData mesh = buffer.build();
            if (mesh != null)
                BufferUploader.drawWithShader(mesh);
        });
    }

    public void extract(final QuadParticleRenderState state, final Camera camera, final float partialTick) {
        for (final Particle particle : this.particles)
            if (particle instanceof final SingleQuadParticle quad && !(particle instanceof TextureSheetParticle))
                quad.extract(state, camera, partialTick);
    }
}
