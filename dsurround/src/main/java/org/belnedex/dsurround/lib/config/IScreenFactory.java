package org.belnedex.dsurround.lib.config;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Makes a screen, which goes back to {@code parent} when it closes.
 */
@FunctionalInterface
public interface IScreenFactory<T extends Screen> {

    /**
     * Builds a screen that returns to parent when it closes.
     */
    T create(Minecraft client, Screen parent);
}
