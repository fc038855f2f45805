package org.belnedex.dsurround.processing;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.Tesselator;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.config.libraries.IBiomeLibrary;
import org.belnedex.dsurround.config.libraries.IDimensionInformation;
import org.belnedex.dsurround.config.libraries.ISoundLibrary;
import org.belnedex.dsurround.config.libraries.ITagLibrary;
import org.belnedex.dsurround.effects.TargetCheck;
import org.belnedex.dsurround.effects.particles.DSurroundParticleSprites;
import org.belnedex.dsurround.effects.particles.SoftParticles;
import org.belnedex.dsurround.effects.precipitation.AfterRainDrips;
import org.belnedex.dsurround.effects.precipitation.DampSpots;
import org.belnedex.dsurround.effects.precipitation.DropMeshes;
import org.belnedex.dsurround.effects.precipitation.DropScales;
import org.belnedex.dsurround.effects.precipitation.Landings;
import org.belnedex.dsurround.effects.precipitation.LevelColumns;
import org.belnedex.dsurround.effects.precipitation.PrecipitationField;
import org.belnedex.dsurround.effects.precipitation.PrecipitationShaders;
import org.belnedex.dsurround.effects.precipitation.RainColor;
import org.belnedex.dsurround.effects.precipitation.SnowFlecks;
import org.belnedex.dsurround.effects.precipitation.Snowflakes;
import org.belnedex.dsurround.effects.precipitation.WindowStreaks;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.IReloadEvent;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.logging.IModLog;
import org.belnedex.dsurround.lib.platform.FeatureConflict;
import org.belnedex.dsurround.lib.random.IRandomizer;
import org.belnedex.dsurround.lib.random.Randomizer;
import org.belnedex.dsurround.lib.seasons.ISeasonalInformation;
import org.belnedex.dsurround.lib.threading.Worker;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;
import org.belnedex.dsurround.runtime.weather.WindService;

/**
 * The client glue for the particle precipitation engine: it decides when to simulate, steps the
 * particle populations, and drives the render. The actual logic lives in the classes under
 * {@code effects.precipitation}, with {@link DropMeshes} building the meshes and
 * {@link PrecipitationShaders} providing the shaders; this class only wires them together.
 */
public class PrecipitationHandler extends AbstractClientHandler {

    /**
     * These caps are passed through PrecipitationField.forArea with the configured range to size
     * each pool.
     */
    static final int MAX_DROPS = 6000;
    static final int MAX_DAMP_SPOTS = 2048;
    static final int MAX_SNOW_FLECKS = 1024;
    static final int MAX_WINDOW_STREAKS = 384;
    /** How far below a window streak's position its drip particle spawns. */
    static final double DRIP_BELOW_EDGE = 0.05;
    /** Depth range over which dust fades out as it nears the scene geometry (blocks). */
    static final float DUST_SOFT_DISTANCE = 1.5F;

    private final IWeatherSimulation weatherSimulation;
    private final WindService windService;
    private final IDimensionInformation dimensionInformation;
    private final Landings landings;
    /**
     * The initial pools use the full caps. Range-scaled pools replace them on the first non-idle
     * tick whose range differs from the field's radius.
     */
    private PrecipitationField field = new PrecipitationField(MAX_DROPS);
    private DampSpots dampSpots = new DampSpots(MAX_DAMP_SPOTS);
    private SnowFlecks snowFlecks = new SnowFlecks(MAX_SNOW_FLECKS);
    private WindowStreaks windowStreaks = new WindowStreaks(MAX_WINDOW_STREAKS);
    private final AfterRainDrips drips = new AfterRainDrips();
    /** Drops drawn by the last {@link #render} (reported to the drops timer). */
    private int dropsDrawn;
    private final Snowflakes snowflakes;
    private final LevelColumns columns;

    /** Precipitation field steps run here, off the render thread (see {@link PrecipitationField}). */
    private final Executor stepper = Executors.newSingleThreadExecutor(Worker.threadFactory("Precipitation"));
    /** Builds meshes off the render thread (see {@link DropMeshes}). */
    private final Executor builder = Executors.newSingleThreadExecutor(Worker.threadFactory("PrecipitationQuads"));

    /** Batches the particle populations into meshes for drawing. */
    private final DropMeshes meshes;
    /** Off-thread step only — never the per-thread render random. */
    private final IRandomizer stepRandom = Randomizer.create(System.nanoTime());

    public PrecipitationHandler(final IWeatherSimulation weatherSimulation,
                                final WindService windService,
                                final ISoundLibrary soundLibrary,
                                final IDimensionInformation dimensionInformation,
                                final ISeasonalInformation seasonalInformation,
                                final ITagLibrary tagLibrary,
                                final IBiomeLibrary biomeLibrary,
                                final Configuration config,
                                final IModLog logger) {
        super("Precipitation Handler", config, logger);
        this.weatherSimulation = weatherSimulation;
        this.windService = windService;
        this.dimensionInformation = dimensionInformation;
        this.columns = new LevelColumns(seasonalInformation, biomeLibrary, tagLibrary, this.config.weatherOptions);
        this.landings = new Landings(tagLibrary, soundLibrary, this.config.weatherOptions);
        this.snowflakes = new Snowflakes(logger);
        this.meshes = new DropMeshes(logger);

        // Reload the snowflakes on every reload except tag-only ones.
        IReloadEvent.EVENT.register((rm, scope) -> {
            // Tag-only reloads leave the snowflakes as they are. Every other reload scope rebuilds
            // them.
            if (scope != IReloadEvent.Scope.TAGS)
                snowflakes.reload();
        });
    }

    public boolean isActive() {
        // The cheap config and conflict checks come first, and the other checks are skipped once
        // one fails.
        return isEnabled(this.config.weatherOptions.enableParticlePrecipitation, FeatureConflict.PARTICLE_WEATHER.isBlocked())
                && PrecipitationShaders.DROPS.isUsable()
                && GameUtils.isInGame()
                && this.dimensionInformation.particleWeather();
    }

    /**
     * Whether the particle-precipitation engine should run: the player opted in AND no installed
     * weather mod provides its own physical rain (see {@link FeatureConflict#PARTICLE_WEATHER}).
     *
     * @param optionOn            the player's {@code enableParticlePrecipitation} setting.
     * @param weatherModInstalled whether an installed weather mod provides physical rain.
     * @return true when our engine runs.
     */
    static boolean isEnabled(final boolean optionOn, final boolean weatherModInstalled) {
        // The player option alone is not enough; a blocking weather mod always wins.
        return optionOn && !weatherModInstalled;
    }

    @Override
    public void process(final Player player) {
        // Discard the previous frame's meshes.
        this.meshes.discard();

        // The populations are cleared whenever the engine is inactive, even if the method returns
        // early below, so turning the feature off or leaving a particle-weather dimension leaves
        // nothing to resume later.
        final boolean active = this.isActive();
        if (!active) {
            this.field.clear();
            this.dampSpots.clear();
            this.snowFlecks.clear();
            this.windowStreaks.clear();
        }

        final Camera camera = GameUtils.getMC().gameRenderer.getMainCamera();
        // This return comes after the inactive clear but before the drips, so drips pause until a
        // camera and client level exist.
        if (!camera.isInitialized() || !(player.level() instanceof ClientLevel level))
            return;

        final Vec3 cam = camera.getPosition();
        // Rain level as adjusted by the weather simulation.
        final float presence = this.weatherSimulation.rainLevel(level.getRainLevel(1F));

        this.columns.setLevel(level);

        // After-rain drips run whether or not particle precipitation is active.
        if (this.config.weatherOptions.enableAfterRainDrips) {
            this.drips.tick(level, this.columns, cam.x, cam.y, cam.z, presence,
                    Randomizer.forThisThread());
        } else {
            this.drips.clear();
        }

        // Drips are handled above this check, so they keep running while particle precipitation is
        // off.
        if (!active)
            return;

        // Age the existing populations before the idle check so they keep fading after the rain stops.
        this.dampSpots.tick();
        this.snowFlecks.tick();
        // Window streaks drip water particles just below their position.
        this.windowStreaks.tick(Randomizer.forThisThread(), (tx, ty, tz) ->
                level.addParticle(ParticleTypes.DRIPPING_WATER, tx, ty - DRIP_BELOW_EDGE, tz, 0D, 0D, 0D));

        // Nothing to step while the field is idle.
        if (this.field.isIdle(presence)) {
            // Returning here also skips fitRange, so a changed range only takes effect once the
            // field is no longer idle.
            this.field.idle();
            return;
        }

        final ParticleStatus particles = GameUtils.getGameSettings().particles().get();
        // This must run before finish and the population calls, because a range change replaces
        // the field and all three populations.
        this.fitRange(this.config.weatherOptions.precipitationRange);
        this.field.finish(this.columns);

        // The per-thread random is used only on this client thread. The stepper uses stepRandom,
        // so the two threads never share a randomizer.
        final IRandomizer random = Randomizer.forThisThread();

        this.landings.splash(level, this.field, this.dampSpots, this.snowFlecks, this.windowStreaks, particles, random);

        // Window streaks are only seeded above Minimal particles.
        if (particles != ParticleStatus.MINIMAL) {
            this.landings.seedWindows(level, this.columns, cam.x, cam.y, cam.z, presence,
                    this.windService.wind(), this.windowStreaks, random);
        }

        this.landings.dustSound(level, this.field, this.columns, cam.x, cam.z, presence, random);

        // Start the next step on the stepper thread.
        this.field.start(this.columns, cam.x, cam.y, cam.z, presence,
                density(this.config.weatherOptions.precipitationDensity, particles),
                this.windService.wind(), this.stepRandom, this.stepper);
    }

    /**
     * The field's regional dust color, or -1 when precipitation is not active.
     */
    public int regionalDustColor() {
        // A return of -1 means no color while inactive. Otherwise the field's value is returned
        // unchanged.
        if (!this.isActive())
            return -1;
        return this.field.regionalDustColor();
    }

    @Override
    public void onDisconnect() {
        // All populations and the drips are emptied, so nothing carries over into the next world.
        this.meshes.discard();
        this.field.clear();
        this.dampSpots.clear();
        this.snowFlecks.clear();
        this.windowStreaks.clear();
        this.drips.clear();
        // Dropping the level here means columns hold no reference to a level after leaving the
        // world.
        this.columns.setLevel(null);
    }

    /**
     * Reallocates the field and the populations when the configured range changes.
     *
     * @param range the configured range.
     */
    private void fitRange(final int range) {
        if (this.field.radius() != range) {
            // The old field is cleared before it is replaced. The other populations are simply
            // replaced, and their current contents are dropped.
            this.field.clear();
            // The drop pool scales with the range through the same forArea rule as the other
            // populations.
            this.field = new PrecipitationField(capacityFor(range), range);
            this.dampSpots = new DampSpots(PrecipitationField.forArea(MAX_DAMP_SPOTS, range));
            this.snowFlecks = new SnowFlecks(PrecipitationField.forArea(MAX_SNOW_FLECKS, range));
            this.windowStreaks = new WindowStreaks(PrecipitationField.forArea(MAX_WINDOW_STREAKS, range));
        }
    }

    /**
     * Pool capacity for a given field radius.
     *
     * @param range the configured range.
     * @return the drops pool capacity for that range.
     */
    static int capacityFor(final int range) {
        return PrecipitationField.forArea(MAX_DROPS, range);
    }

    /**
     * The effective drop density: the player scale multiplied by the vanilla particle setting.
     *
     * @param percent the player scale, as a whole percentage.
     * @param cap     the vanilla particle setting.
     * @return the effective drop density (0..1).
     */
    static float density(final int percent, final ParticleStatus cap) {
        // There is no default branch, so every ParticleStatus value must have a case here.
        final var factor = switch (cap) {
            case ALL -> 1F;
            case DECREASED -> 0.5F;
            case MINIMAL -> 0.25F;
        };
        // Out-of-range percentages are clamped before the particle factor applies. For example,
        // 150% on Decreased gives 1.0 * 0.5 = 0.5, 80% on Minimal gives 0.8 * 0.25 = 0.2, and
        // negative values give 0.
        return Mth.clamp(percent / 100F, 0F, 1F) * factor;
    }

    public void beginFrame(final Camera camera, final float partialTick) {
        final DropMeshes.Sources sources = this.sources();
        // When nothing will be drawn, the earlier meshes are discarded instead, so no meshes from
        // an earlier frame remain for render to draw.
        if (this.isActive() && !sources.isEmpty()) {
            // Start this frame's mesh builds, using the builder executor.
            this.meshes.begin(sources, camera, partialTick, this.style(), this.builder);
        } else {
            this.meshes.discard();
        }
    }

    /** The pipeline's population roster. */
    private DropMeshes.Sources sources() {
        return new DropMeshes.Sources(this.field, this.snowFlecks, this.windowStreaks, this.dampSpots);
    }

    /** The pipeline's shared draw inputs, snapshotted off the live options. */
    private DropMeshes.Style style() {
        final var opts = this.config.weatherOptions;
        return new DropMeshes.Style(this.snowflakes.flakes(GameUtils.getResourceManager()), this.snowflakes.largest(),
                DSurroundParticleSprites.DUST.sprites(),
                new DropScales(opts.rainDropScale / 100F, opts.snowflakeScale / 100F),
                RainColor.ofTint(opts.rainTint),
                DSurroundParticleSprites.DAMP_SPOT.get(0, 1), !Minecraft.useShaderTransparency());
    }

    /**
     * Draws the damp spots, then the drops, snow flecks, window streaks and dust.
     *
     * @return whether the drops shader ran.
     */
    public boolean render(final LightTexture lightTexture, final float partialTick) {
        // This returns before any render state is changed, so the finally block below is never
        // needed on this path.
        if (!this.isActive()) {
            return false;
        }
        TargetCheck.ensureWeather("the rain and snow");

        final var tesselator = Tesselator.getInstance();
        final Camera camera = GameUtils.getMC().gameRenderer.getMainCamera();

        // The state set here is undone in the finally block. Cull is re-enabled, blend is disabled
        // with the default func, and the depth mask is restored to true even if a draw throws.
        lightTexture.turnOnLightLayer();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();

        PrecipitationShaders.RENDER_TIMER.begin();
        PrecipitationShaders.RENDER_TIMER.count(this.field.count());
        try {
            // Wait for the off-thread mesh builds.
            PrecipitationShaders.WAIT_TIMER.begin();
            // The mesh builds were started on the builder thread in beginFrame, so they must
            // finish before any draw reads them.
            this.meshes.await();
            PrecipitationShaders.WAIT_TIMER.end();

            // Damp spots draw before the drops.
            if (this.dampSpots.count() > 0 && PrecipitationShaders.DAMP_SPOTS.isUsable()) {
                PrecipitationShaders.DAMP_SPOTS_TIMER.begin();
                PrecipitationShaders.DAMP_SPOTS_TIMER.count(this.dampSpots.count());
                PrecipitationShaders.DAMP_SPOTS.run(
                        () -> this.drawDampSpots(tesselator, camera, partialTick),
                        tesselator::clear);
                PrecipitationShaders.DAMP_SPOTS_TIMER.end();
            }

            PrecipitationShaders.DROPS_TIMER.begin();
            // Accumulated by the drop and dust passes.
            this.dropsDrawn = 0;
            final boolean rendered = PrecipitationShaders.DROPS.run(
                    () -> this.drawDrops(tesselator, camera, partialTick), () -> {
                        tesselator.clear();
                        weatherTarget().bindWrite(false);
                    });
            PrecipitationShaders.DROPS_TIMER.count(this.dropsDrawn);
            PrecipitationShaders.DROPS_TIMER.end();
            return rendered;
        } finally {
            PrecipitationShaders.RENDER_TIMER.end();
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            lightTexture.turnOffLightLayer();
        }
    }

    /**
     * Draws drops, snow flecks and window streaks with the drops shader. Dust is drawn before
     * them, or after them when fabulous transparency is on.
     */
    private void drawDrops(final Tesselator tesselator, final Camera camera, final float partialTick) {
        final ShaderInstance shader = Objects.requireNonNull(PrecipitationShaders.DROPS.get());
        final DropMeshes.Sources sources = this.sources();
        final DropMeshes.Style style = this.style();
        // Depth is written only with fabulous transparency.
        final var fabulous = Minecraft.useShaderTransparency();
        // The depth mask is written only under fabulous transparency. In that mode dust is drawn
        // after the drops, so it fades against their depth.
        RenderSystem.depthMask(fabulous);
        RenderSystem.setShader(PrecipitationShaders.DROPS.supplier());
        if (!fabulous) {
            this.drawDust(tesselator, camera, partialTick, shader, sources, style);
        }
        // This must follow the non-fabulous dust pass, because drawDust binds the particle atlas
        // into slot 0.
        RenderSystem.setShaderTexture(0, Snowflakes.TEXTURE);
        // Drops, flecks and streaks are drawn without soft fading.
        shader.safeGetUniform("SoftDistance").set(0F);

        this.dropsDrawn += this.meshes.draw(DropMeshes.Kind.DROPS, sources, tesselator, camera, partialTick, style);
        this.meshes.draw(DropMeshes.Kind.FLECKS, sources, tesselator, camera, partialTick, style);
        this.meshes.draw(DropMeshes.Kind.STREAKS, sources, tesselator, camera, partialTick, style);
        if (fabulous) {
            this.drawDust(tesselator, camera, partialTick, shader, sources, style);
        }
    }

    /**
     * Draws the field's dust, faded over {@link #DUST_SOFT_DISTANCE} against the scene depth.
     */
    private void drawDust(final Tesselator tesselator, final Camera camera, final float partialTick,
                         final ShaderInstance shader, final DropMeshes.Sources sources,
                         final DropMeshes.Style style) {
        // With no dust, the scene-depth binding and atlas switch are skipped entirely.
        if (this.field.dustCount() == 0) {
            return;
        }
        RenderSystem.setShaderTexture(0, particleAtlas());
        SoftParticles.bindSceneDepth(shader, SoftParticles.sceneDepthTarget(), weatherTarget());
        shader.safeGetUniform("SoftDistance").set(DUST_SOFT_DISTANCE);
        this.dropsDrawn += this.meshes.draw(DropMeshes.Kind.DUST, sources, tesselator, camera, partialTick, style);
    }

    /**
     * The weather render target, falling back to the main target when there is none.
     */
    private static RenderTarget weatherTarget() {
        final var mc = GameUtils.getMC();
        final RenderTarget weather = mc.levelRenderer.getWeatherTarget();
        // The level renderer may have no weather target, and then the main target stands in for
        // both depth and write binding.
        return weather != null ? weather : mc.getMainRenderTarget();
    }

    /**
     * Draws the damp spots. When darkening, they darken what is behind them with a
     * ZERO / ONE_MINUS_SRC_ALPHA blend and write no depth; the default blend is restored afterwards.
     */
    private void drawDampSpots(final Tesselator tesselator, final Camera camera, final float partialTick) {
        final DropMeshes.Style style = this.style();
        final boolean multiply = style.darkening();
        // Darkening spots write no depth, so drops behind them are not hidden.
        RenderSystem.depthMask(!multiply);
        RenderSystem.setShader(PrecipitationShaders.DAMP_SPOTS.supplier());
        RenderSystem.setShaderTexture(0, particleAtlas());
        if (multiply) {
            // With ZERO / ONE_MINUS_SRC_ALPHA the result is dest * (1 - srcAlpha), and the spot's
            // own color is ignored. For example, an alpha of 0.3 keeps 70% of what lies behind.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        }
        try {
            this.meshes.draw(DropMeshes.Kind.SPOTS, this.sources(), tesselator, camera, partialTick, style);
        } finally {
            // The default blend is restored even if the draw throws, so the darkening blend never
            // reaches the drops pass.
            RenderSystem.defaultBlendFunc();
        }
    }

    private static ResourceLocation particleAtlas() {
        return TextureAtlas.LOCATION_PARTICLES;
    }

    @Override
    protected void gatherDiagnostics(final CollectDiagnosticsEvent event) {
        final String status;
        if (!this.config.weatherOptions.enableParticlePrecipitation) {
            status = "Precipitation: vanilla";
        } else if (FeatureConflict.PARTICLE_WEATHER.isBlocked()) {
            // A blocked conflict is expected to name a blocking mod with an installed id. If
            // either is absent, orElseThrow throws here.
            status = "Precipitation: off (%s installed)".formatted(
                    FeatureConflict.PARTICLE_WEATHER.blockingMod().orElseThrow().installedId().orElseThrow());
        } else if (!PrecipitationShaders.DROPS.isUsable()) {
            status = "Precipitation: vanilla (shader unavailable, failed, or a shader pack in use)";
        } else {
            status = "Precipitation: %d/%d drops (%d dust), %d damp spots, %d snow flecks, %d window streaks, range %d"
                    .formatted(this.field.count(), this.field.capacity(), this.field.dustCount(),
                            this.dampSpots.count(), this.snowFlecks.count(), this.windowStreaks.count(),
                            this.field.radius());
        }
        final float aheadShare = this.meshes.aheadShare();
        // NaN means no share is available, and the segment is left out. A share of 0.75 prints as
        // ", built ahead 75%".
        final String ahead = java.lang.Float.isNaN(aheadShare) ? "" :
                String.format(java.util.Locale.ROOT, ", built ahead %.0f%%", aheadShare * 100F);
        // Drip strength is shown only while drips are enabled and above zero.
        final String dripLine = this.config.weatherOptions.enableAfterRainDrips && this.drips.strength() > 0F
                ? String.format(java.util.Locale.ROOT, ", drips %.2f", this.drips.strength())
                : "";
        event.add(CollectDiagnosticsEvent.Section.Systems, status + ahead + dripLine);
    }
}
