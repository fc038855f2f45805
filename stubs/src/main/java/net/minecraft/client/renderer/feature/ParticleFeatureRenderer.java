// Stand-in for Minecraft (not its code): draws the frame's particle layers in one render pass, into
// the particles target (Fabulous graphics) or the main target.
package net.minecraft.client.renderer.feature;

import java.util.OptionalDouble;
import java.util.OptionalInt;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.QuadParticleRenderState;

public class ParticleFeatureRenderer {
    public void render(final QuadParticleRenderState state) {
        final QuadParticleRenderState.PreparedBuffers prepared = state.prepare();
        if (prepared.layers().isEmpty())
            return;
        final Minecraft minecraft = Minecraft.getInstance();
        final RenderTarget particles = minecraft.levelRenderer.getParticlesTarget();
        final RenderTarget target = particles != null ? particles : minecraft.getMainRenderTarget();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Particles",
                target.getColorTextureView(), OptionalInt.empty(), target.getDepthTextureView(), OptionalDouble.empty())) {
            state.render(prepared, pass);
        }
    }

    public void endFrame() {
    }
}
