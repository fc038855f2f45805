/*
 * Each client tick, process eases rain and thunder toward the level's values, prepares one cover
 * per wetness step in LevelCovers, advances the upper-wind drift, and updates the CloudField
 * around the camera on a cell grid shifted by that drift. render later rebuilds CloudSections from
 * the field and draws them, offset by a drift recomputed at the partial tick so motion is smooth
 * between ticks. LevelCovers is the field's cover source; it shares the level and the tick drift
 * with the handler. reset discards the field and sections when the handler goes inactive or the
 * level changes. Forced values replace the eased weather until cleared.
 */
package org.belnedex.dsurround.processing;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.config.libraries.IBiomeLibrary;
import org.belnedex.dsurround.config.libraries.IDimensionInformation;
import org.belnedex.dsurround.effects.clouds.CloudField;
import org.belnedex.dsurround.effects.clouds.CloudLights;
import org.belnedex.dsurround.effects.clouds.CloudRenderer;
import org.belnedex.dsurround.effects.clouds.CloudSections;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.logging.IModLog;
import org.belnedex.dsurround.lib.platform.FeatureConflict;
import org.belnedex.dsurround.runtime.weather.CloudCover;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;
import org.belnedex.dsurround.runtime.weather.UpperWind;

/**
 * Drives the dynamic clouds: each tick it eases the simulated {@linkplain CloudCover cover}
 * toward the weather, streams the {@linkplain CloudField cloud field} around the camera as the
 * upper wind drifts it, and draws it with the {@link CloudRenderer}, lit by any registered
 * {@link CloudLights.Source}.
 * <p>
 * Used only when dynamic clouds are enabled, Minecraft's clouds are not off, the dimension
 * allows them, the shader is usable, and no other installed mod blocks the feature
 * ({@link FeatureConflict#DYNAMIC_CLOUDS}).
 */
public class CloudHandler extends AbstractClientHandler {

    /** Rate at which the rain and thunder levels ease toward their targets, per tick. */
    static final float EASE_PER_TICK = 0.004f;
    /** Number of steps the wetness range from 0 to 1 is divided into. */
    static final int WETNESS_STEPS = 10;
    /** Scales game time into the time passed to the cloud field. */
    static final double CHANGE_PER_TICK = 1.0 / 3000.0;
    /** Ticks over which one full update pass of the field is spread. */
    static final int UPDATE_TICKS = 20;
    /** Minimum ticks between rebuilds of the render sections. */
    static final int SECTION_TICKS = 3;

    /**
     * Bounds, in field cells, for the radius passed to the field update.
     */
    private static final int MIN_RADIUS = 16;
    private static final int MAX_RADIUS = 48;

    private final IWeatherSimulation weatherSimulation;
    private final IDimensionInformation dimensionInformation;

    private final CloudField field = new CloudField();
    private final UpperWind upperWind = new UpperWind();
    private final LevelCovers covers;
    private final CloudSections sections = new CloudSections();
    /**
     * Starting at minus SECTION_TICKS makes the first render's age check pass at tick zero.
     */
    private long sectionsBuilt = -SECTION_TICKS;

    private boolean started;
    @Nullable
    private ClientLevel level;
    private float rainLevel;
    private float thunder;
    private float targetCoverage;
    /**
     * drift is the wind offset at whole ticks, used for the field grid, the covers and
     * diagnostics; drawnDrift is recomputed each frame with the partial tick, so drawing never
     * overwrites the tick value.
     */
    private final double[] drift = new double[2];
    private final double[] drawnDrift = new double[2];
    private long ticks;
    @Nullable
    private Forced forced;
    private boolean refresh;
    /**
     * Unit streak direction (cos, sin of the wind heading); it points along +X until the first
     * tick sets it.
     */
    private float streakX = 1f;
    private float streakZ;
    private final CloudLights lights = new CloudLights();
    @Nullable
    private CloudLights.Source lightSource;

    public CloudHandler(final IWeatherSimulation weatherSimulation, final IBiomeLibrary biomeLibrary,
                        final IDimensionInformation dimensionInformation, final Configuration config,
                        final IModLog logger) {
        super("Cloud Handler", config, logger);
        this.weatherSimulation = weatherSimulation;
        this.dimensionInformation = dimensionInformation;
        this.covers = new LevelCovers(biomeLibrary);
    }

    /**
     * Every condition is rechecked on each call, so an option or shader change takes effect on the
     * next tick, where process resets when this is false.
     */
    public boolean isActive() {
        return this.config.weatherOptions.enableDynamicClouds &&
                !FeatureConflict.DYNAMIC_CLOUDS.isBlocked() &&
                CloudRenderer.isUsable() &&
                GameUtils.isInGame() &&
                GameUtils.getMC().options.getCloudsType() != CloudStatus.OFF &&
                this.dimensionInformation.dynamicClouds();
    }

    @Override
    public void process(final Player player) {
        // reset only clears the field if it had started, so repeated calls while inactive are
        // cheap.
        if (!isActive() || !(player.level() instanceof final ClientLevel level))
            reset();
        else {
            // A new level discards the old field before adopting the level.
            if (level != this.level) {
                reset();
                this.level = level;
            }

            final BlockPos at = player.blockPosition();
            // Before the first pass, waits until the player's chunk is loaded; otherwise wetnessAt
            // would return fallbacks and the first field would be built from them.
            if (!this.started && !level.hasChunk(SectionPos.blockToSectionCoord(at.getX()), SectionPos.blockToSectionCoord(at.getZ())))
                return;

            final float rain = this.weatherSimulation.rainLevel(level.getRainLevel(1.0f));
            final float thunder = level.getThunderLevel(1.0f);
            final var held = this.forced;
            // Each tick closes 0.4% of the gap: rain easing from 0 toward 1 reads 0.004 after one
            // tick and about 0.5 after 173 ticks (0.996^173 ≈ 0.5). On the first tick, or while
            // forced, the levels snap to the targets instead.
            if (this.started && held == null) {
                this.rainLevel += (rain - this.rainLevel) * EASE_PER_TICK;
                this.thunder += (thunder - this.thunder) * EASE_PER_TICK;
            } else {
                this.rainLevel = rain;
                this.thunder = thunder;
            }
            // refresh on the first tick makes the whole field update at once below.
            if (!this.started) {
                this.started = true;
                this.refresh = true;
            }

            final long dayTime = level.getDayTime();
            final float dayCover = CloudCover.dayCover(dayTime);
            this.covers.prepare(level, this.rainLevel, this.thunder, dayTime, dayCover, held,
                    this.dimensionInformation.seaLevel(), player.blockPosition());
            // Built from the raw, un-eased rain and thunder, so targetCoverage shows where the
            // eased cover is heading; it is read only by the diagnostics.
            final CloudCover target = CloudCover.of(rain, thunder, dayTime, this.covers.playerWetness(), dayCover);
            this.targetCoverage = held == null ? target.coverage() : target.held(held.coverage(), held.thickness()).coverage();

            // The covers get the same drift so their cell-to-block mapping matches the grid the
            // field is updated on.
            this.upperWind.drift(level.getGameTime(), this.drift);
            this.covers.drift(this.drift[0], this.drift[1]);
            final float heading = UpperWind.heading(UpperWind.dayOf(level.getGameTime()));
            this.streakX = Mth.cos(heading);
            this.streakZ = Mth.sin(heading);
            this.ticks++;

            final var camera = GameUtils.getMC().gameRenderer.getMainCamera().getPosition();
            // The camera's cell is taken in the drifted frame: the camera position minus the
            // drift, divided by the cell size and floored.
            final int cx = Mth.floor((camera.x - this.drift[0]) / CloudField.CELL);
            final int cz = Mth.floor((camera.z - this.drift[1]) / CloudField.CELL);
            final int radius = radius();
            // Normally turn runs through the remainder of ticks modulo 20, e.g. tick 47 passes
            // turn 7 of 20; after a refresh a single turn 0 of 1 is passed, and refresh is then
            // cleared.
            final int turns = this.refresh ? 1 : UPDATE_TICKS;
            final int turn = this.refresh ? 0 : (int) (this.ticks % UPDATE_TICKS);
            this.refresh = false;
            // end sits in finally so the timer is closed even if the update throws.
            CloudRenderer.FIELD_TIMER.begin();
            try {
                this.field.update(this.covers, cx, cz, radius, level.getGameTime() * CHANGE_PER_TICK, this.streakX, this.streakZ, this.ticks, turn, turns);
            } finally {
                CloudRenderer.FIELD_TIMER.end();
            }
        }
    }

    private int cloudBlocks() {
        // Configured cloud distance times 16 gives the distance in blocks.
        return this.config.weatherOptions.cloudDistance * 16;
    }

    private int radius() {
        // Cells across the distance plus 2, clamped: 10 cells give 12, raised to 16; 60 cells give
        // 62, cut to 48.
        return Mth.clamp(cloudBlocks() / CloudField.CELL + 2, MIN_RADIUS, MAX_RADIUS);
    }

    /**
     * Draws the cloud field with the cloud shader. Returns {@code false} when the handler is
     * inactive, has not started, or has no field to draw; otherwise the renderer's result.
     */
    public boolean render(final Matrix4f modelView, final Matrix4f projection, final float partialTick,
                          final double camX, final double camY, final double camZ) {
        // A negative field radius is taken as no field to draw.
        if (!isActive() || !this.started || this.field.radius() < 0 || !(GameUtils.getWorld().orElse(null) instanceof final ClientLevel level))
            return false;

        // Sections are rebuilt at most every SECTION_TICKS ticks, or at once when none exist;
        // sectionsBuilt only moves when update returns true, so a build that returns false is
        // tried again next frame.
        if (this.ticks - this.sectionsBuilt >= SECTION_TICKS || this.sections.sections() == 0)
            if (this.sections.update(this.field))
                this.sectionsBuilt = this.ticks;

        // The offsets place the section anchor, in 12-block cells, plus the frame drift relative
        // to the camera, computed in double before the float cast.
        this.upperWind.drift(level.getGameTime() + partialTick, this.drawnDrift);
        final double driftX = this.drawnDrift[0];
        final double driftZ = this.drawnDrift[1];
        final float offsetX = (float) (this.sections.anchorX() * 12.0 + driftX - camX);
        final float offsetZ = (float) (this.sections.anchorZ() * 12.0 + driftZ - camZ);
        final float offsetY = (float) (this.dimensionInformation.getCloudHeight() - camY);

        // cos of the day angle, times 2, plus 0.5, clamped: time 0 gives 2.5, clamped to 1; 0.25
        // gives 0.5; 0.5 gives -1.5, clamped to 0. The colour then runs from 0.1, 0.1, 0.15 at
        // night to 1, 1, 1 at full day.
        final float day = Mth.clamp(Mth.cos(level.getTimeOfDay(partialTick) * Mth.TWO_PI) * 2.0f + 0.5f, 0.0f, 1.0f);
        float red = day * 0.9f + 0.1f;
        float green = day * 0.9f + 0.1f;
        float blue = day * 0.85f + 0.15f;
        final float overcast = cover().overcast();
        // Overcast blends each channel toward a luminance gray, darkened by up to 45% and tinted
        // slightly blue; full day at overcast 1 gives gray 0.55 and a colour of about 0.52, 0.53,
        // 0.58.
        if (overcast > 0.0f) {
            final float gray = (red * 0.3f + green * 0.59f + blue * 0.11f) * (1.0f - 0.45f * overcast);
            red = Mth.lerp(overcast, red, gray * 0.94f);
            green = Mth.lerp(overcast, green, gray * 0.97f);
            blue = Mth.lerp(overcast, blue, gray * 1.05f);
        }

        // Cleared each frame before the source offers, so lights from the last frame never linger;
        // with no source the clouds draw with an empty set.
        this.lights.clear();
        final CloudLights.Source source = this.lightSource;
        if (source != null)
            source.offer(this.lights, partialTick, camX, camY, camZ);
        // The time passed is counted from the sections' epoch, in ticks including the partial
        // tick.
        return CloudRenderer.render(this.sections, modelView, projection, offsetX, offsetY, offsetZ, red, green, blue,
                this.ticks + partialTick - this.sections.epoch(), this.field.radius() * CloudField.CELL, cloudBlocks(), this.lights);
    }

    /**
     * Sets the source that offers the lights cast onto the clouds each frame, or {@code null}
     * for none.
     */
    public void setLightSource(@Nullable final CloudLights.Source source) {
        this.lightSource = source;
    }

    /** Whether the handler is active and has started simulating clouds. */
    public boolean isLit() {
        return isActive() && this.started;
    }

    /**
     * Absolute height of the lowest cell base in the field; {@link Float#NaN} when the field is
     * empty or the handler is off.
     */
    public float cloudBase() {
        if (!isActive() || !this.started || this.field.isEmpty())
            return Float.NaN;
        // The field's lowest base is relative, so the dimension's cloud height is added.
        return this.dimensionInformation.getCloudHeight() + this.field.lowestBase();
    }

    public void setForced(final float coverage, final float thickness) {
        // refresh makes the next tick snap to the forced cover and run a full pass instead of
        // waiting a whole update cycle.
        this.forced = new Forced(coverage, thickness);
        this.refresh = true;
    }

    public void clearForced() {
        this.forced = null;
        // After clearing, easing resumes from the levels last snapped to while forced, and a full
        // pass runs on the next tick.
        this.refresh = true;
    }

    public Optional<Forced> forced() {
        return Optional.ofNullable(this.forced);
    }

    /** The cover over the player. */
    public CloudCover cover() {
        return this.covers.overPlayer();
    }

    /**
     * forced survives a reset; only onDisconnect drops it.
     */
    private void reset() {
        if (this.started) {
            this.field.clear();
            this.sections.clear();
            this.sectionsBuilt = -SECTION_TICKS;
            this.started = false;
        }
        this.level = null;
    }

    @Override
    public void onDisconnect() {
        // Also drops the forced cover and releases the renderer's resources.
        reset();
        this.forced = null;
        CloudRenderer.release();
    }

    @Override
    protected void gatherDiagnostics(final CollectDiagnosticsEvent event) {
        final String text;
        if (!this.config.weatherOptions.enableDynamicClouds)
            text = "Clouds: vanilla's";
        else if (FeatureConflict.DYNAMIC_CLOUDS.isBlocked())
            text = "Clouds: another mod's (" + FeatureConflict.DYNAMIC_CLOUDS.blockingMod().orElseThrow().ids().getFirst() + ")";
        else if (!CloudRenderer.isUsable())
            text = "Clouds: vanilla's (shader unavailable, failed, or a shader pack in use)";
        else if (!isActive())
            text = "Clouds: vanilla's or none here";
        else {
            final CloudCover cover = cover();
            text = String.format(Locale.ROOT,
                    "Clouds: cover %.2f (for %.2f), base -%.0f, %.0f-%.0f thick, cirrus %.2f, overcast %.2f, wet %.1f, %d cells, %d high, drift %.0f, %.0f",
                    cover.coverage(), this.targetCoverage, cover.baseDrop(), cover.minThickness(), cover.maxThickness(),
                    cover.cirrus(), cover.overcast(), this.covers.playerWetness(),
                    this.field.count(CloudField.Layer.LOW), this.field.count(CloudField.Layer.HIGH),
                    this.drift[0], this.drift[1]) + (this.forced == null ? "" : " (set by /dsweather)");
        }
        event.add(CollectDiagnosticsEvent.Section.Systems, text);
    }

    public record Forced(float coverage, float thickness) {
    }

    /**
     * {@link CloudField}'s {@linkplain CloudField.Cover source}: each column's cover, picked by
     * the biome downfall under the drifted cell. Covers for each wetness step are prepared once
     * per tick and columns take the nearest step; downfall is memoised on a coarse grid and the
     * memo is cleared on a level or sample height change, or when it grows too large.
     */
    private static final class LevelCovers implements CloudField.Cover {
        /**
         * Memo entry count above which prepare clears the memo.
         */
        private static final int MAX_WETNESS = 128 * 1024;

        private final IBiomeLibrary biomeLibrary;
        /**
         * Index w holds the cover for wetness w / 10, so 11 entries; all read CLEAR until the
         * first prepare.
         */
        private final CloudCover[] byWetness = new CloudCover[WETNESS_STEPS + 1];
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        @Nullable
        private ClientLevel level;
        private double driftX, driftZ;
        private int sampleY;
        /**
         * 0.5 is used until the player's column is first sampled.
         */
        private float playerWetness = 0.5f;
        // Biome downfall per 4x4 block column seen lately; keys not present read as NaN.
        private final Long2FloatOpenHashMap wetness = new Long2FloatOpenHashMap();

        LevelCovers(final IBiomeLibrary biomeLibrary) {
            this.biomeLibrary = biomeLibrary;
            Arrays.fill(this.byWetness, CloudCover.CLEAR);
            this.wetness.defaultReturnValue(Float.NaN);
        }

        void prepare(final ClientLevel level, final float rainLevel, final float thunder, final long dayTime,
                     final float dayCover, @Nullable final Forced held, final int sampleY, final BlockPos player) {
            // Cleared memo entries are refilled lazily by wetnessAt as columns are asked for
            // again.
            if (level != this.level || sampleY != this.sampleY || this.wetness.size() > MAX_WETNESS)
                this.wetness.clear();
            this.level = level;
            this.sampleY = sampleY;
            // If the player's chunk is not loaded, 0.5 is used for the player.
            this.playerWetness = wetnessAt(player.getX(), player.getZ(), 0.5f);
            for (int w = 0; w <= WETNESS_STEPS; w++) {
                // Every step shares the same weather and time and differs only in wetness, e.g.
                // step 3 uses 0.3.
                final CloudCover cover = CloudCover.of(rainLevel, thunder, dayTime, w / (float) WETNESS_STEPS, dayCover);
                this.byWetness[w] = held == null ? cover : cover.held(held.coverage(), held.thickness());
            }
        }

        void drift(final double driftX, final double driftZ) {
            this.driftX = driftX;
            this.driftZ = driftZ;
        }

        float playerWetness() {
            return this.playerWetness;
        }

        CloudCover overPlayer() {
            return this.byWetness[step(this.playerWetness)];
        }

        @Override
        public CloudCover at(final int cx, final int cz) {
            // Columns in unloaded chunks take the player's wetness, so the sky over unloaded
            // ground matches the cover overhead.
            return this.byWetness[step(wetnessAt(blockX(cx), blockZ(cz), this.playerWetness))];
        }

        @Override
        public boolean isKnown(final int cx, final int cz) {
            final ClientLevel level = this.level;
            return level != null
                    && level.hasChunk(SectionPos.blockToSectionCoord(blockX(cx)), SectionPos.blockToSectionCoord(blockZ(cz)));
        }

        private int blockX(final int cx) {
            // Block coordinate of the cell centre in the world: cell 2 maps to 2.5 cells plus the
            // drift, floored.
            return Mth.floor((cx + 0.5) * CloudField.CELL + this.driftX);
        }

        private int blockZ(final int cz) {
            return Mth.floor((cz + 0.5) * CloudField.CELL + this.driftZ);
        }

        // Columns whose chunk is not loaded answer with the given fallback.
        private float wetnessAt(final int x, final int z, final float otherwise) {
            final ClientLevel level = this.level;
            if (level == null || !level.hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z)))
                return otherwise;
            // x >> 2 goes in the high 32 bits and z >> 2 in the low 32, masked so a negative z
            // does not sign-extend; x = -5 and z = 7 give squares -2 and 1, and all 16 blocks of a
            // 4x4 column share one key.
            final long square = ((long) (x >> 2) << 32) | ((long) (z >> 2) & 0xFFFFFFFFL);
            final float known = this.wetness.get(square);
            if (!Float.isNaN(known))
                return known;
            // Sampled at sampleY, the dimension's sea level passed in by prepare; the mutable pos
            // is reused to avoid allocating.
            final Biome biome = level.getBiome(this.pos.set(x, this.sampleY, z)).value();
            final float wet = this.biomeLibrary.getBiomeInfo(biome).getDownfall();
            this.wetness.put(square, wet);
            return wet;
        }

        private static int step(final float wetness) {
            // Rounds to the nearest tenth: 0.34 gives 3 and 0.35 gives 4; the clamp keeps downfall
            // above 1 or below 0 inside the array.
            return Mth.clamp(Math.round(wetness * WETNESS_STEPS), 0, WETNESS_STEPS);
        }
    }
}
