package org.belnedex.dsurround.effects;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

import org.belnedex.dsurround.lib.Library;

/** Prepares the scene depth in the weather target. */
public final class WeatherDepth {

    private static final RenderFailSafe FAIL_SAFE = new RenderFailSafe(
        "the scene's depth for the weather",
        Library.LOGGER);

    private WeatherDepth() {
    }

    /**
     * Copies the main target's depth into the weather target when needed and
     * the weather target exists.
     */
    public static void prepare(final boolean needed) {
        // Returns before touching the client when no copy is wanted.
        if (!needed) {
            return;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        final RenderTarget weather = minecraft.levelRenderer.getWeatherTarget();
        // Without a weather target there is nothing to copy into.
        if (weather == null) {
            return;
        }
        final RenderTarget main = minecraft.getMainRenderTarget();
        // The copy runs through FAIL_SAFE with a fallback that does nothing.
        FAIL_SAFE.run(() -> weather.copyDepthFrom(main), () -> {
        });
    }
}
