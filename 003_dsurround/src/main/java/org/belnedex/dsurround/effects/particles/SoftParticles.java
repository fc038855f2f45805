package org.belnedex.dsurround.effects.particles;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;

/// Soft particles fade where they meet the scene, so their shaders read the scene's depth:
/// a copy of the depth of the target they draw into, kept in a target of its own.
public final class SoftParticles {

    private static @Nullable RenderTarget sceneDepth;

    private SoftParticles() {
    }

    /// The target that holds the copy of the scene's depth.
    public static RenderTarget sceneDepthTarget() {
        if (sceneDepth == null)
            sceneDepth = new TextureTarget(1, 1, true, Minecraft.ON_OSX);
        return sceneDepth;
    }

    /// Copies the depth of `from` into `depth` (sized to match), leaves `from` bound, and
    /// gives the id of the copy's depth texture.
    public static int copySceneDepth(final RenderTarget depth, final RenderTarget from) {
        if (depth.width != from.width || depth.height != from.height)
            depth.resize(from.width, from.height, Minecraft.ON_OSX);
        depth.copyDepthFrom(from);
        from.bindWrite(false);
        return depth.getDepthTextureId();
    }

    /// Hands the shader a fresh copy of the scene depth of `from` and the screen size.
    public static void bindSceneDepth(final ShaderInstance shader, final RenderTarget depth, final RenderTarget from) {
        shader.setSampler("SceneDepthSampler", copySceneDepth(depth, from));
        shader.safeGetUniform("ScreenSize").set((float) from.width, (float) from.height);
    }
}
