// Stand-in for Minecraft (not its code): the targets a render type draws into.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

public enum OutputTarget {
    WEATHER_TARGET;

    /// The weather target under Fabulous graphics, else the main one.
    public RenderTarget getRenderTarget() {
        final RenderTarget weather = Minecraft.getInstance().levelRenderer.getWeatherTarget();
        return weather != null ? weather : Minecraft.getInstance().getMainRenderTarget();
    }
}
