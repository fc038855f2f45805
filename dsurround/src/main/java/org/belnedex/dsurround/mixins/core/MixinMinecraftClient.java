/*
 * Wraps each call of Minecraft.runTick in FrameTimes.frame, passing the original tick as the work
 * to run, so every frame runs inside the profiler's timing.
 */
package org.belnedex.dsurround.mixins.core;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.Minecraft;

import org.belnedex.dsurround.profiling.FrameTimes;
import org.spongepowered.asm.mixin.Mixin;

/// Times each frame for a profile recording.
@Mixin(Minecraft.class)
public class MixinMinecraftClient {

    @WrapMethod(method = "runTick")
    private void dsurround$timeFrame(final Operation<Void> original) {
        // Vanilla's tick runs only when FrameTimes calls original.
        FrameTimes.frame(original::call);
    }
}
