// Stand-in for Minecraft (not its code): a piece of laid-out text that draws itself as a quad.
package net.minecraft.client.gui.font;

import org.joml.Matrix4f;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface TextRenderable {
    void render(Matrix4f pose, VertexConsumer consumer, int packedLight, boolean flat);

    RenderPipeline guiPipeline();

    GpuTextureView textureView();

    interface Styled extends TextRenderable {
    }
}
