/*
 * Gives the cloud handler the first chance to draw the clouds each frame, with vanilla's matrices,
 * partial tick and camera position. When the handler reports that it drew them, vanilla's cloud
 * render is skipped; otherwise vanilla draws as usual.
 */
package org.belnedex.dsurround.mixins.core;

import net.minecraft.client.renderer.CloudRenderer;

import org.joml.Matrix4f;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.processing.CloudHandler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Draws the dynamic clouds in place of vanilla's when the cloud handler drew them.
@Mixin(CloudRenderer.class)
public class MixinCloudRenderer {

    /**
     * With require = 0 the mod still loads when this render signature is not found, and vanilla's
     * clouds then always draw.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0)
    private void dsurround$clouds(final Matrix4f modelView, final Matrix4f projection, final float partialTick,
                                  final double camX, final double camY, final double camZ, final CallbackInfo ci) {
        // A true return means the handler drew the clouds itself.
        if (ContainerManager.resolve(CloudHandler.class).render(modelView, projection, partialTick, camX, camY, camZ))
            ci.cancel();
    }
}
