// Stand-in for Minecraft (not its code): the game's video and interface settings.
package net.minecraft.client;

/**
 * The render distance is fixed at 12 rather than held as an option, so getEffectiveRenderDistance
 * ignores the server's limit, which the game applies.
 */
public class Options {
    public boolean hideGui;
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>(GraphicsStatus.FANCY);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>(false);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);
    private final OptionInstance<GraphicsPreset> graphicsPreset = new OptionInstance<>(GraphicsPreset.FANCY);
    private final OptionInstance<Boolean> improvedTransparency = new OptionInstance<>(false);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final int renderDistance = 12;

    public OptionInstance<Integer> fov() {
        return this.fov;
    }

    public OptionInstance<Boolean> forceUnicodeFont() {
        return this.forceUnicodeFont;
    }

    public OptionInstance<GraphicsStatus> graphicsMode() {
        return this.graphicsMode;
    }

    public OptionInstance<CloudStatus> cloudStatus() {
        return this.cloudStatus;
    }

    public CloudStatus getCloudsType() {
        return this.cloudStatus.get();
    }

    public OptionInstance<Boolean> hideLightningFlash() {
        return this.hideLightningFlash;
    }

    public OptionInstance<ParticleStatus> particles() {
        return this.particles;
    }

    public OptionInstance<GraphicsPreset> graphicsPreset() {
        return this.graphicsPreset;
    }

    public OptionInstance<Boolean> improvedTransparency() {
        return this.improvedTransparency;
    }

    public OptionInstance<Integer> framerateLimit() {
        return this.framerateLimit;
    }

    public OptionInstance<Boolean> enableVsync() {
        return this.enableVsync;
    }

    public int getEffectiveRenderDistance() {
        return this.renderDistance;
    }
}
