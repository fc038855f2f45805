/*
 * Wraps two calls in the quad particle render loop. Each pipeline switch goes through
 * SoftParticles, which may substitute another pipeline and records it as current. Each indexed
 * draw reads that recorded pipeline to decide whether to draw the layer twice. The two wrappers
 * share state only through SoftParticles, so a setPipeline has to run before the drawIndexed it
 * governs.
 */
package org.belnedex.dsurround.mixins.core;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;

import net.minecraft.client.renderer.state.QuadParticleRenderState;

import org.belnedex.dsurround.effects.particles.SoftParticles;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(QuadParticleRenderState.class)
public class MixinQuadParticleRenderState {

    @WrapOperation(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderPass;setPipeline(Lcom/mojang/blaze3d/pipeline/RenderPipeline;)V"))
    private void dsurround$setPipeline(final RenderPass renderPass,
                                       final RenderPipeline pipeline,
                                       final Operation<Void> original) {
        // The returned pipeline, not vanilla's, is the one set, bound and remembered below.
        final RenderPipeline chosen = SoftParticles.choosePipeline(pipeline);
        original.call(renderPass, chosen);
        // Comes after the original setPipeline, so the binding applies to the pipeline now active
        // on the pass.
        SoftParticles.bind(renderPass, chosen);
        SoftParticles.setCurrentPipeline(chosen);
    }

    // When the current pipeline has a depth pass, the layer is drawn twice: depth only first,
    // then with the color pipeline
    @WrapOperation(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderPass;drawIndexed(IIII)V"))
    private void dsurround$drawLayer(final RenderPass renderPass,
                                     final int baseVertex,
                                     final int firstIndex,
                                     final int indexCount,
                                     final int instanceCount,
                                     final Operation<Void> original) {
        final RenderPipeline color = SoftParticles.currentPipeline();
        // With no current pipeline recorded, the depth lookup is skipped and the layer is drawn
        // once as usual.
        final RenderPipeline depthPass = color == null ? null : SoftParticles.depthPassFor(color);
        if (depthPass != null) {
            renderPass.setPipeline(depthPass);
            SoftParticles.bind(renderPass, depthPass);
            // Uses the same vertex and index range as the color draw that follows, so both passes
            // cover exactly the same geometry.
            original.call(renderPass, baseVertex, firstIndex, indexCount, instanceCount);
            // Restore the color pipeline for the second draw
            renderPass.setPipeline(color);
            SoftParticles.bind(renderPass, color);
        }
        original.call(renderPass, baseVertex, firstIndex, indexCount, instanceCount);
    }

}
