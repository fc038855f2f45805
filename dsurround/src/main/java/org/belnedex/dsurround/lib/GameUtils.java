/*
 * Static shortcuts to the running client and its parts; each call looks up Minecraft.getInstance()
 * afresh, so nothing is cached here.
 */
package org.belnedex.dsurround.lib;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

/// Shortcuts to the client's parts.
public final class GameUtils {

    private GameUtils() {
    }

    public static Minecraft getMC() {
        return Minecraft.getInstance();
    }

    /**
     * Empty while the client's level is null, so callers test the Optional instead of the raw
     * field.
     */
    public static Optional<ClientLevel> getWorld() {
        return Optional.ofNullable(getMC().level);
    }

    /**
     * Empty while there is no player; CompassOverlay checks isInGame before it calls orElseThrow
     * on this.
     */
    public static Optional<LocalPlayer> getPlayer() {
        return Optional.ofNullable(getMC().player);
    }

    /**
     * True only when both the world and the player are set, the guard other code uses before it
     * takes either of them.
     */
    public static boolean isInGame() {
        return getMC().level != null && getMC().player != null;
    }

    public static boolean isPaused() {
        return getMC().isPaused();
    }

    public static Options getGameSettings() {
        return getMC().options;
    }

    public static Font getTextRenderer() {
        return getMC().font;
    }

    public static SoundManager getSoundManager() {
        return getMC().getSoundManager();
    }

    public static ResourceManager getResourceManager() {
        return getMC().getResourceManager();
    }

    public static TextureManager getTextureManager() {
        return getMC().getTextureManager();
    }

    /**
     * The particle engine is read straight from a field, unlike the managers above, which come
     * from getters.
     */
    public static ParticleEngine getParticleManager() {
        return getMC().particleEngine;
    }
}
