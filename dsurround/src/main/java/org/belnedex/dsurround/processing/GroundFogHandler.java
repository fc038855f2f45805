package org.belnedex.dsurround.processing;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.config.GroundFogQuality;
import org.belnedex.dsurround.config.libraries.IBiomeLibrary;
import org.belnedex.dsurround.effects.groundfog.GroundFogConditions;
import org.belnedex.dsurround.effects.groundfog.GroundFogField;
import org.belnedex.dsurround.effects.groundfog.GroundFogVolume;
import org.belnedex.dsurround.effects.groundfog.IGroundFogSource;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.IBlockUpdates;
import org.belnedex.dsurround.eventing.IChunkLoad;
import org.belnedex.dsurround.eventing.ILightUpdate;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.logging.IModLog;
import org.belnedex.dsurround.config.libraries.IDimensionInformation;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;
import org.belnedex.dsurround.runtime.weather.Shelter;
import org.belnedex.dsurround.runtime.weather.Wind;
import org.belnedex.dsurround.runtime.weather.WindService;

/**
 * Creates, updates and draws the ground fog haze near the camera. The field work (per-chunk
 * grids, incremental block/light updates) lives in {@link GroundFogField}; this handler samples
 * the level into it, eases the overall strength up/down, and drives the draw through
 * {@link GroundFogVolume}.
 * <p>
 * <b>Drift:</b> the field scrolls with the wind. Each tick we add a fraction of the wind's horizontal
 * velocity to a moving (driftX, driftZ) offset that is passed to the volume render &mdash; a
 * time-integrated drift, so a change in wind direction or speed steers the fog smoothly (no jump) and,
 * when the wind is still, the fog only creeps slowly. The camera-centred coordinates stay small; only
 * the drift accumulates (wrapped so it stays small too).
 * <p>
 * It draws into the weather target before the weather effects under normal rendering, and after them
 * when Fabulous graphics (shader transparency) is in use.
 */
public class GroundFogHandler extends AbstractClientHandler {

    /** Fraction of the wind's horizontal velocity the fog drifts at. */
    static final float DRIFT_SHARE = 0.15f;
    /** Drift (blocks/tick) applied while the wind is still, or when the wind-driven share is too small,
     * so the fog keeps a slow, even creep. Lower = slower creep. */
    static final float MIN_DRIFT = 0.01f;
    /** Per-tick easing factor for the overall strength. */
    static final float EASE_PER_TICK = 0.02f;
    /** Strength below which the field is cleared rather than ticked/drawn (it never quite reaches zero). */
    private static final float MIN_STRENGTH = 0.005f;

    private final WindService windService;
    private final IWeatherSimulation weatherSimulation;
    private final IDimensionInformation dimensionInformation;
    private final LevelSource source;
    /**
     * The handler owns the field. The event callbacks below only mark parts of it dirty, and it is
     * rebuilt in process().
     */
    private final GroundFogField field = new GroundFogField();

    /** Forced thickness in [0, 1], or NaN when not forced (i.e. weather-driven). */
    private float forced = Float.NaN;
    /** Eased overall strength. */
    private float strength;
    /** Target strength (driven by weather/forced, used by the diagnostics display). */
    private float target;

    /** Accumulated horizontal drift offset (blocks), wrapped; fed to the volume render. */
    private float driftX;
    private float driftZ;
    /** Ticks processed while the fog is active, for the animation timebase. */
    private int ticks;

    public GroundFogHandler(final WindService windService,
            final IWeatherSimulation weatherSimulation,
            final IBiomeLibrary biomeLibrary,
            final IDimensionInformation dimensionInformation,
            final Configuration config,
            final IModLog logger) {
        super("Ground Fog Handler", config, logger);

        this.windService = windService;
        this.weatherSimulation = weatherSimulation;
        this.dimensionInformation = dimensionInformation;
        this.source = new LevelSource(biomeLibrary);

        // These subscriptions do not check isActive(), so changes mark the field dirty even while
        // the fog is off.
        IBlockUpdates.EVENT.register(this::blockUpdates);
        IChunkLoad.EVENT.register(this::chunkLoaded);
        ILightUpdate.EVENT.register(this::lightUpdated);
    }

    // --- invalidation subscriptions: just mark the field columns/chunks dirty ---

    private void blockUpdates(final LongCollection blockPositions) {
        // Only X and Z are used: a block change dirties the whole column, whatever its height.
        for (final long pack : blockPositions) {
            this.field.columnChanged(BlockPos.getX(pack), BlockPos.getZ(pack));
        }
    }

    private void chunkLoaded(final ClientLevel level, final ChunkPos chunkPos) {
        this.field.chunkChanged(chunkPos.x, chunkPos.z);
    }

    private void lightUpdated(final LightLayer type, final SectionPos sectionPos) {
        // Light changes arrive per section, so section coordinates are passed, not block
        // coordinates.
        this.field.lightChanged(sectionPos.x(), sectionPos.y(), sectionPos.z());
    }

    public boolean isActive() {
        // All four conditions must hold. render() checks them again, so the draw stops in the same
        // frame one of them fails.
        return this.config.weatherOptions.enableGroundFog && shaderUsable() && GameUtils.isInGame() && this.dimensionInformation.groundFog();
    }

    @Override
    public void process(final Player player) {
        if (!isActive()) {
            // The idle check keeps an already cleared field from being cleared again every tick.
            if (!this.field.isIdle())
                this.field.clear();
            return;
        }

        final Minecraft mc = GameUtils.getMC();
        final Camera camera = mc.gameRenderer.getMainCamera();
        // Without a camera or a client level, nothing advances this tick: no drift, no tick count,
        // and no easing.
        if (!camera.isInitialized() || !(player.level() instanceof final ClientLevel level))
            return;

        // Accumulate the horizontal drift offset, and compute the target strength from
        // weather/forcing. The eased strength gates the clear below.
        //
        // The drift is a time-integrated offset: a direction/speed change steers the fog smoothly
        // instead of jumping. While the wind is still, or when the wind-driven share is nearly zero,
        // a small floor creep is used instead.
        final Wind wind = this.windService.wind();
        float vx, vz;
        if (this.windService.isStill()) {
            // Calm: floor creep along the X axis.
            vx = MIN_DRIFT;
            vz = 0f;
        } else {
            // A share of the wind velocity; if that is negligible, creep along the wind direction.
            vx = wind.x() * DRIFT_SHARE;
            vz = wind.z() * DRIFT_SHARE;
            // A squared speed of 0.0001 means a speed of 0.01, which equals MIN_DRIFT, so
            // switching to the creep never slows the fog. For example, a wind x of 0.05 gives vx =
            // 0.0075, whose square is 0.000056, so the fog creeps at 0.01 along the wind.
            if (vx * vx + vz * vz < 0.0001f) {
                vx = wind.directionX() * MIN_DRIFT;
                vz = wind.directionZ() * MIN_DRIFT;
            }
        }
        // Drift only accumulates while the fog is active, so the haze stops moving when the fog is
        // off.
        this.driftX = wrap(this.driftX + vx);
        this.driftZ = wrap(this.driftZ + vz);
        // The animation clock also advances only while the fog is active, so the rise animation
        // pauses with it.
        ++this.ticks;
        // NaN marks "not forced". It must be tested with isNaN, because NaN never equals itself.
        if (Float.isNaN(this.forced)) {
            final BlockPos playerPos = BlockPos.containing(player.getEyePosition());
            final float exposure = Shelter.exposure(level, playerPos);
            final float rainLevel = this.weatherSimulation.rainLevel(level.getRainLevel(1.0F));
            final int windPercent = Wind.percentOfFullStorm(this.windService.steadySpeed());
            this.target = GroundFogConditions.strength(level.getDayTime(), windPercent, rainLevel, exposure);
        } else {
            // A forced fog always aims for full strength. Its thickness goes to the field
            // separately, through update().
            this.target = 1F;
        }

        // Ease the overall strength toward the target so the haze begins and ends gradually rather than
        // snapping with the weather. Once both it and the target have fallen below the cutoff, the fog is
        // gone, so clear and stop ticking rather than churning an invisible field.
        this.strength += (this.target - this.strength) * EASE_PER_TICK;
        // Both values must be below the cutoff, so a rising target keeps the field alive while
        // strength is still tiny.
        if (this.strength < MIN_STRENGTH && this.target < MIN_STRENGTH) {
            if (!this.field.isIdle())
                this.field.clear();
            return;
        }

        // Sample into the incremental field.
        this.source.level = level;
        final Vec3 cameraPos = camera.position();
        // The field centres on the camera's X and Z, not the player's.
        this.field.update(this.source, cameraPos.x, cameraPos.z, this.forced);
    }

    /**
     * Draw the ground fog during the pre-weather pass. A no-op under Fabulous graphics, where
     * {@link #renderAfterWeather()} draws it instead.
     */
    public void renderBeforeWeather() {
        if (!fabulous())
            render(false);
    }

    /**
     * Draw the ground fog during the post-weather pass (Fabulous graphics). A no-op otherwise,
     * where {@link #renderBeforeWeather()} already drew it.
     */
    public void renderAfterWeather() {
        if (fabulous())
            render(true);
    }

    /** True when shader transparency (Fabulous graphics) is in use. */
    private static boolean fabulous() {
        return Minecraft.useShaderTransparency();
    }

    /** Draw the ground fog, or do nothing when it shouldn't show: inactive, an empty field, or a
     * strength below the cutoff. */
    private void render(final boolean afterWeatherParticles) {
        // Strength is checked here too, because frames also draw on ticks where process() returned
        // early.
        if (!isActive() || this.field.isEmpty() || this.strength < MIN_STRENGTH)
            return;

        final Minecraft mc = GameUtils.getMC();
        final Camera camera = mc.gameRenderer.getMainCamera();
        final float partialTicks = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Animation time in seconds, wrapped every 72000 ticks so the value stays small.
        final float riseTime = (this.ticks % 72000 + partialTicks) / 20F;
        GroundFogVolume.render(this.field, camera, OutputTarget.WEATHER_TARGET.getRenderTarget(),
                afterWeatherParticles, this.config.weatherOptions.groundFogQuality, this.strength,
                this.driftX, this.driftZ, riseTime);
    }

    /**
     * Forces the fog to the given thickness, clamped to [0, 1]; the weather-driven
     * condition check is bypassed. Does not persist.
     */
    public void setForced(final float fraction) {
        // Math.clamp returns NaN for a NaN fraction, so setForced(NaN) acts like clearForced().
        this.forced = Math.clamp(fraction, 0F, 1F);
    }

    /** Returns the fog to its automatic, weather-driven behaviour. */
    public void clearForced() {
        this.forced = Float.NaN;
    }

    /** The current forced thickness in [0, 1], if forced. */
    public Optional<Float> forced() {
        return Float.isNaN(this.forced) ? Optional.empty() : Optional.of(this.forced);
    }

    @Override
    public void onDisconnect() {
        // Drift and the tick count are kept across a disconnect. Everything else returns to its
        // starting state.
        this.field.clear();
        this.strength = 0F;
        this.target = 0F;
        clearForced();
        this.source.level = null;
    }

    @Override
    protected void gatherDiagnostics(final CollectDiagnosticsEvent event) {
        final GroundFogQuality quality = this.config.weatherOptions.groundFogQuality;
        final String status;
        if (!this.config.weatherOptions.enableGroundFog) {
            status = "Ground fog: off";
        } else if (!shaderUsable()) {
            status = "Ground fog: off (shader unavailable, failed, or a shader pack in use)";
        } else {
            // Samples the ground height at the field's centre cell.
            final float groundY = this.field.height(this.field.size() / 2, this.field.size() / 2);
            status = String.format(Locale.ROOT,
                    "Ground fog: %s, strength %.2f (for %.2f), %d cells, peak %.2f, ground Y %.1f%s",
                    quality, this.strength, this.target, this.field.foggyCells(), this.field.peak(), groundY,
                    Float.isNaN(this.forced) ? "" : String.format(Locale.ROOT, " (set to %.0f%%)", this.forced * 100F));
        }
        event.add(CollectDiagnosticsEvent.Section.Systems, status);
    }

    /**
     * Whether the ground fog volume can draw.
     */
    private boolean shaderUsable() {
        return GroundFogVolume.isUsable();
    }

    /**
     * Wrap a drift offset into a small range as it steps, so it doesn't grow without bound and hit float
     * precision limits over a long session.
     */
    private static float wrap(final float drift) {
        // Java's % keeps the dividend's sign, so a negative drift stays negative, strictly between
        // -NOISE_WRAP and NOISE_WRAP.
        return drift % GroundFogVolume.NOISE_WRAP;
    }

    // --- samples the live level for the {@link GroundFogField} ---

    /**
     * Samples the live level for the incremental {@link GroundFogField}. A ground column walks down from
     * the top motion-blocking height through air and leaves, and a cell's density is the per-biome fog
     * intensity.
     */
    private static final class LevelSource implements IGroundFogSource {

        /** Maximum number of blocks the ground walk descends below the top height. */
        private static final int MAX_CANOPY_DEPTH = 32;

        private final IBiomeLibrary biomeLibrary;
        /**
         * All three methods share this position, so calls into the source must not overlap.
         */
        private final BlockPos.MutableBlockPos sourcePos = new BlockPos.MutableBlockPos();

        /**
         * Null after a disconnect until the next active tick sets it. The asserts rely on that
         * order.
         */
        @Nullable
        ClientLevel level;

        LevelSource(final IBiomeLibrary biomeLibrary) {
            this.biomeLibrary = biomeLibrary;
        }

        @Override
        public int groundHeight(final int blockX, final int blockZ) {
            assert this.level != null;
            int ground = this.level.getHeight(Heightmap.Types.MOTION_BLOCKING, blockX, blockZ);
            // The walk goes at most MAX_CANOPY_DEPTH blocks down and never below the world's
            // bottom. Because the loop stops above the floor, the lowest result is floor + 1.
            final int floor = Math.max(this.level.getMinY(), ground - MAX_CANOPY_DEPTH);
            // Steps down through air and leaves and stops at the first other block, so ground is
            // the space just above it. With leaves topping out at y 80 over air down to grass at
            // 64, the heightmap gives 81, and the walk returns 65.
            for (int y = ground - 1; y > floor; y--) {
                final BlockState state = this.level.getBlockState(this.sourcePos.set(blockX, y, blockZ));
                if (!state.isAir() && !state.is(BlockTags.LEAVES)) {
                    break;
                }
                ground = y;
            }
            return ground;
        }

        @Override
        public float density(final int blockX, final int blockY, final int blockZ) {
            assert this.level != null;
            final Biome biome = this.level.getBiome(this.sourcePos.set(blockX, blockY, blockZ)).value();
            return this.biomeLibrary.getBiomeInfo(biome).getGroundFog().getIntensity();
        }

        @Override
        public int light(final int blockX, final int blockY, final int blockZ) {
            assert this.level != null;
            // A packed light value holding both sky and block light.
            return LevelRenderer.getLightColor(this.level, this.sourcePos.set(blockX, blockY, blockZ));
        }
    }
}
