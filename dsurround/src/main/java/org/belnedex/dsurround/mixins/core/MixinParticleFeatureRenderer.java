/*
 * Wraps each render pass creation inside render and hands the original arguments on unchanged, so
 * the only change is extra drawing done just before a qualifying pass opens. The wrapper sees
 * every createRenderPass call in that method, so the color-view check and the translucent-layer
 * check decide which passes trigger the soft-particle depth capture and the two effect draws. The
 * endFrame hook then lets the three effect classes reset their per-frame state, so the next
 * frame's draws start fresh.
 */
package org.belnedex.dsurround.mixins.core;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.feature.ParticleFeatureRenderer;
import net.minecraft.client.renderer.state.QuadParticleRenderState;

import org.belnedex.dsurround.effects.particles.PointLights;
import org.belnedex.dsurround.effects.particles.SoftParticles;
import org.belnedex.dsurround.effects.particles.Streaks;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Before a particle render pass is created on the level's particles target (or the main target
/// when there is none) and the prepared buffers hold a translucent layer, captures the scene
/// depth and draws the point lights and velocity streaks. Buffers are released at frame end.
@Mixin(ParticleFeatureRenderer.class)
public class MixinParticleFeatureRenderer {

    /**
     * The wrapped call's own arguments come first, then the Operation that performs it, then the
     * captured local holding the prepared particle buffers.
     */
    @WrapOperation(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/CommandEncoder;createRenderPass" +
                            "(Ljava/util/function/Supplier;" +
                            "Lcom/mojang/blaze3d/textures/GpuTextureView;Ljava/util/OptionalInt;" +
                            "Lcom/mojang/blaze3d/textures/GpuTextureView;Ljava/util/OptionalDouble;)" +
                            "Lcom/mojang/blaze3d/systems/RenderPass;"))
    private RenderPass dsurround$beforeTranslucent(final CommandEncoder encoder,
                                                   final Supplier<String> name,
                                                   final GpuTextureView color,
                                                   final OptionalInt clearColor,
                                                   final GpuTextureView depth,
                                                   final OptionalDouble clearDepth,
                                                   final Operation<RenderPass> createRenderPass,
                                                   @Local final QuadParticleRenderState.PreparedBuffers prepared) {
        final Minecraft minecraft = Minecraft.getInstance();
        final RenderTarget particlesTarget = minecraft.levelRenderer.getParticlesTarget();
        // getParticlesTarget may return null, and then the main target is the one compared below;
        // the comparison is by reference, so a pass on any other view is left untouched.
        final RenderTarget target = particlesTarget != null ? particlesTarget : minecraft.getMainRenderTarget();
        // Only passes drawing into the chosen target's color texture
        if (color == target.getColorTextureView() && hasTranslucent(prepared)) {
            // Runs ahead of both draws, so the depth is captured before the lights and streaks
            // touch the target.
            SoftParticles.captureSceneDepth(target);
            // Both draws take the same dynamic transforms the particle buffers were prepared with.
            PointLights.draw(target, prepared.dynamicTransforms());
            Streaks.draw(target, prepared.dynamicTransforms());
        }
        // Called in every case, so vanilla always gets its pass back whether or not the effects
        // were drawn.
        return createRenderPass.call(encoder, name, color, clearColor, depth, clearDepth);
    }

    /**
     * True as soon as any layer key is translucent; an empty layer map yields false and skips the
     * extra draws.
     */
    private static boolean hasTranslucent(final QuadParticleRenderState.PreparedBuffers prepared) {
        for (final SingleQuadParticle.Layer layer : prepared.layers().keySet()) {
            if (layer.translucent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs at the end of endFrame, resetting soft particles, then streaks, then point lights.
     */
    @Inject(method = "endFrame", at = @At("TAIL"))
    private void dsurround$afterFrame(final CallbackInfo ci) {
        SoftParticles.endFrame();
        Streaks.endFrame();
        PointLights.endFrame();
    }
}
