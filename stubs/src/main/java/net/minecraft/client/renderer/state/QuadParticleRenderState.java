// Stand-in for Minecraft (not its code): the particle quads of a frame, counted by layer, and the
// draw of each prepared layer in a render pass.
package net.minecraft.client.renderer.state;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.texture.AbstractTexture;

/**
 * Keeps only a count of quads per layer and no vertex data, unlike Minecraft, whose state stores
 * each particle's position, size, texture coordinates and colour.
 */
public class QuadParticleRenderState {
    private final Map<SingleQuadParticle.Layer, Integer> quads = new LinkedHashMap<>();

    public void add(final SingleQuadParticle.Layer layer) {
        this.quads.merge(layer, 1, Integer::sum);
    }

    /// The index range of each layer in one shared buffer, and the transforms they are drawn with.
    public PreparedBuffers prepare() {
        final Map<SingleQuadParticle.Layer, PreparedLayer> layers = new LinkedHashMap<>();
        int first = 0;
        for (final var entry : this.quads.entrySet()) {
            layers.put(entry.getKey(), new PreparedLayer(first, entry.getValue() * 6));
            first += entry.getValue() * 6;
        }
        final GpuBufferSlice transforms = RenderSystem.getDynamicUniforms()
                .writeTransform(new Matrix4f(RenderSystem.getModelViewMatrix()), new Vector4f(1F), new Vector3f(), new Matrix4f());
        return new PreparedBuffers(layers, transforms);
    }

    /**
     * Binds no vertex or index buffer before drawIndexed, unlike Minecraft, which binds the
     * prepared vertex buffer and a quad index buffer first.
     */
    public void render(final PreparedBuffers prepared, final RenderPass pass) {
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", prepared.dynamicTransforms());
        for (final var layer : prepared.layers().entrySet()) {
            final AbstractTexture atlas = Minecraft.getInstance().getTextureManager().getTexture(layer.getKey().textureAtlasLocation());
            pass.setPipeline(layer.getKey().pipeline());
            pass.bindTexture("Sampler0", atlas.getTextureView(), atlas.getSampler());
            pass.drawIndexed(0, layer.getValue().firstIndex(), layer.getValue().indexCount(), 1);
        }
    }

    public record PreparedLayer(int firstIndex, int indexCount) {
    }

    public record PreparedBuffers(Map<SingleQuadParticle.Layer, PreparedLayer> layers, GpuBufferSlice dynamicTransforms) {
    }
}
