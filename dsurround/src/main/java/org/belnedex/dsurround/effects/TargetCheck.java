package org.belnedex.dsurround.effects;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.opengl.GL30;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.Minecraft;

import org.belnedex.dsurround.lib.Library;

/// Checks that an effect drawn in the weather pass draws into the weather target, which
/// Fabulous graphics keep apart from the main one. When another target is bound (another
/// mod changed the pass), the weather target is bound again, and the log says so once.
public final class TargetCheck {

    /**
     * Names already warned about. add returns false for a repeat, so each name logs once.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    private TargetCheck() {
    }

    public static void ensureWeather(final String what) {
        // Without Fabulous graphics there is no separate weather target.
        if (!Minecraft.useShaderTransparency())
            return;
        final RenderTarget weather = Minecraft.getInstance().levelRenderer.getWeatherTarget();
        // Reads the bound framebuffer from GL. A null weather target leaves nothing to rebind.
        if (weather == null || GlStateManager._getInteger(GL30.GL_FRAMEBUFFER_BINDING) == weather.frameBufferId)
            return;
        if (REPORTED.add(what))
            Library.LOGGER.warn("Another target was bound when %s was drawn; it is drawn into the weather target", what);
        // false: binds for writing without setting the viewport.
        weather.bindWrite(false);
    }
}
