// Stand-in for Minecraft (not its code): renders a frame by calling the level renderer, then the HUD; draws nothing itself.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;

public class GameRenderer {
    /// The default render distance, 12 chunks.
    private static final float RENDER_DISTANCE = 12 * 16F;

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    public final AtmosphericFogEnvironment atmosphericFog = new AtmosphericFogEnvironment();

    public GameRenderer(final Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public LightTexture lightTexture() {
        return this.lightTexture;
    }

    public Camera getMainCamera() {
        return this.mainCamera;
    }

    public float getDepthFar() {
        return RENDER_DISTANCE * 4F;
    }

    public void render(final DeltaTracker deltaTracker) {
        if (this.minecraft.level == null || this.minecraft.player == null)
            return;
        renderLevel(deltaTracker);
        this.minecraft.gui.render(new GuiGraphics(427, 240), deltaTracker);
    }

    public void renderLevel(final DeltaTracker deltaTracker) {
        this.mainCamera.setPosition(this.minecraft.player.position().add(0, 1.62, 0));
        this.atmosphericFog.setupFog(this.minecraft.level, RENDER_DISTANCE, deltaTracker.getGameTimeDeltaPartialTick(false));
        this.minecraft.levelRenderer.renderLevel(deltaTracker, this.mainCamera, new PoseStack());
    }
}
