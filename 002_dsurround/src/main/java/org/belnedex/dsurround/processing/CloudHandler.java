package org.belnedex.dsurround.processing;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.config.libraries.IBiomeLibrary;
import org.belnedex.dsurround.effects.clouds.CloudField;
import org.belnedex.dsurround.effects.clouds.CloudLights;
import org.belnedex.dsurround.effects.clouds.CloudRenderer;
import org.belnedex.dsurround.effects.clouds.CloudSections;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.logging.IModLog;
import org.belnedex.dsurround.lib.platform.FeatureConflict;
import org.belnedex.dsurround.lib.platform.KnownMod;
import org.belnedex.dsurround.runtime.oracle.IDimensionOracle;
import org.belnedex.dsurround.runtime.weather.CloudCover;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;
import org.belnedex.dsurround.runtime.weather.UpperWind;

/**
 * <p>
 * Dynamic clouds: a field of cloud cells driven by rain, thunder, time of day
 * and the wetness of the biomes below. The field drifts on the upper wind, is
 * updated by {@link CloudField} on the client tick, built into sections by
 * {@link CloudSections} and drawn by {@link CloudRenderer}.
 * </p>
 * <p>
 * The weather can be held from {@code /dsweather} through {@link #setForced}.
 * Other code can supply lights for the decks with {@link #setLightSource} and
 * read the cloud base with {@link #cloudBase()}.
 * </p>
 */
public class CloudHandler extends AbstractClientHandler {

	/**
	 * Per-tick ease of rain and thunder toward the level's values.
	 */
	static final float EASE_PER_TICK = 0.004F;

	/**
	 * Number of wetness steps the covers are precomputed for.
	 */
	static final int WETNESS_STEPS = 10;

	/**
	 * Field time advanced per game tick.
	 */
	static final double CHANGE_PER_TICK = 1.0 / 3000.0;

	/**
	 * Ticks over which one full field update is spread.
	 */
	static final int UPDATE_TICKS = 20;

	/**
	 * Ticks between section-mesh rebuilds.
	 */
	static final int SECTION_TICKS = 3;

	private static final int MIN_RADIUS = 16;
	private static final int MAX_RADIUS = 48;

	/**
	 * Coverage and thickness held by {@code /dsweather} in place of the simulated
	 * weather. Thunder still follows the level.
	 */
	public record Forced(float coverage, float thickness) {
	}

	private final IWeatherSimulation weatherSimulation;
	private final IDimensionOracle dimensionInformation;
	private final CloudField field = new CloudField();
	private final UpperWind upperWind = new UpperWind();
	private final LevelCovers covers;
	private final CloudSections sections = new CloudSections();
	/**
	 * Tick of the last section rebuild; starts past due.
	 */
	private long sectionsBuilt = -SECTION_TICKS;
	private boolean started;
	@Nullable
	private ClientLevel level;
	private float rainLevel;
	private float thunder;
	private float targetCoverage;
	private final double[] drift = new double[2];
	private final double[] drawnDrift = new double[2];
	/**
	 * Client ticks counted while active; drives the update turns and section
	 * rebuilds.
	 */
	private long ticks;
	@Nullable
	private Forced forced;
	/**
	 * When set, the next tick updates the whole field in one turn.
	 */
	private boolean refresh;
	/**
	 * Cirrus streak direction, from the upper wind's daily heading.
	 */
	private float streakX = 1;
	private float streakZ = 0;
	/**
	 * Lights gathered for the current render pass.
	 */
	private final CloudLights lights = new CloudLights();
	/**
	 * Optional supplier of lights for the cloud decks.
	 */
	@Nullable
	private CloudLights.Source lightSource;
	
	public CloudHandler(final IWeatherSimulation weatherSimulation, final IBiomeLibrary biomeLibrary,
			final IDimensionOracle dimensionInformation, final Configuration config, final IModLog logger) {
		super("Cloud Handler", config, logger);
		this.weatherSimulation = weatherSimulation;
		this.dimensionInformation = dimensionInformation;
		this.covers = new LevelCovers(biomeLibrary);
	}
	
	public boolean isActive() {
		return this.config.weatherOptions.enableDynamicClouds
				&& !FeatureConflict.DYNAMIC_CLOUDS.isBlocked()
				&& CloudRenderer.isUsable()
				&& GameUtils.isInGame()
				&& GameUtils.getMC().options.cloudStatus().get() != CloudStatus.OFF
				&& this.dimensionInformation.dynamicClouds();
	}
	
	@Override
	public void process(final Player player) {
		if (!this.isActive() || !(player.level() instanceof final ClientLevel level)) {
			this.reset();
			return;
		}

		// A level change discards the field and waits again for the player's chunk.
		if (level != this.level) {
			this.reset();
			this.level = level;
		}
		// Before the first update, wait for the player's chunk to be loaded.
		final BlockPos at = player.blockPosition();
		// Once started, updates continue even if the player's chunk later unloads.
		if (this.started || level.hasChunk(SectionPos.blockToSectionCoord(at.getX()),
				SectionPos.blockToSectionCoord(at.getZ()))) {
			final float rain = this.weatherSimulation.rainLevel(level.getRainLevel(1));
			final float thunder = level.getThunderLevel(1);
			final Forced held = this.forced;
			// Snap on start or while forced, otherwise ease toward the level's weather.
			if (!this.started || held != null) {
				this.rainLevel = rain;
				this.thunder = thunder;
			} else {
				// Closes 0.4% of the gap per tick. That is (0.996)^n of the gap left after n
				// ticks, so about 173 ticks (roughly 8.7 s) halve it.
				this.rainLevel += (rain - this.rainLevel) * EASE_PER_TICK;
				this.thunder += (thunder - this.thunder) * EASE_PER_TICK;
			}

			if (!this.started) {
				this.started = true;
				this.refresh = true;
			}

			final long dayTime = level.getDayTime();
			final float dayCover = CloudCover.dayCover(dayTime);
			this.covers.prepare(level, this.rainLevel, this.thunder, dayTime, dayCover,
					held, this.dimensionInformation.seaLevel(), player.blockPosition());
			// Coverage the sky is heading for, from the unsmoothed weather.
			final CloudCover target = CloudCover.of(rain, thunder, dayTime,
					this.covers.playerWetness(), dayCover);
			// This uses raw, not eased, weather. It is only reported in diagnostics.
			this.targetCoverage = held == null ? target.coverage()
					: target.held(held.coverage(), held.thickness()).coverage();
			final long gameTime = level.getGameTime();
			this.upperWind.drift(gameTime, this.drift);
			// Covers sample the biome under the drifted cells, so they need this tick's drift.
			this.covers.drift(this.drift[0], this.drift[1]);

			// The heading depends only on the game day, so streaks turn once per day.
			final float heading = UpperWind.heading(UpperWind.dayOf(gameTime));
			this.streakX = Mth.cos(heading);
			this.streakZ = Mth.sin(heading);

			this.ticks++;

			// The field is centered on the camera's cell in drifted field space.
			final Vec3 camera = GameUtils.getMC().gameRenderer.getMainCamera().position();
			// Floor, not truncation, keeps negative coordinates in the right cell. The drift is
			// subtracted because the field lives in drifted space.
			final int cx = Mth.floor((camera.x - this.drift[0]) / CloudField.CELL);
			final int cz = Mth.floor((camera.z - this.drift[1]) / CloudField.CELL);
			final int radius = radius();
			// The update is spread over UPDATE_TICKS turns; a refresh does it in one.
			final int turns = this.refresh ? 1 : UPDATE_TICKS;
			// The tick counter was already advanced, so normal turns cycle 0..19. A refresh covers
			// everything in turn 0 of 1.
			final int turn = this.refresh ? 0 : (int) (this.ticks % UPDATE_TICKS);
			this.refresh = false;
			CloudRenderer.FIELD_TIMER.begin();
			try {
				this.field.update(this.covers, cx, cz, radius,
						gameTime * CHANGE_PER_TICK, this.streakX, this.streakZ, this.ticks,
						turn, turns);
			} finally {
				// The timer is always closed, even if the update throws.
				CloudRenderer.FIELD_TIMER.end();
			}
		}
	}
	
	private static int radius() {
		final int blocks = GameUtils.getMC().options.cloudRange().get() * 16;
		// The configured cloud range in chunks is turned into blocks, then cells, plus 2 cells of
		// margin, within 16..48.
		return Mth.clamp(blocks / CloudField.CELL + 2, MIN_RADIUS, MAX_RADIUS);
	}
	
	/**
	 * Draws the dynamic clouds, tinted by the given cloud color and darkened by
	 * the overcast over the player.
	 *
	 * @param color vanilla cloud color
	 * @param camera camera position
	 * @param partialTick sub-tick clock
	 * @return true when clouds were drawn
	 */
	public boolean render(final int color, final Vec3 camera,
			final float partialTick) {
		if (!this.isActive() || !this.started) {
			return false;
		}
		// A negative field radius is treated as nothing to draw.
		if (this.field.radius() < 0) {
			return false;
		}
		if (!(GameUtils.getWorld().orElse(null) instanceof final ClientLevel level)) {
			return false;
		}
		// Rebuilds every SECTION_TICKS ticks, or at once when there are no sections. The stamp
		// moves only when update succeeds, so a failed rebuild is retried next frame. The starting
		// stamp of -SECTION_TICKS makes the first call due.
		if ((this.ticks - this.sectionsBuilt >= SECTION_TICKS || this.sections.sections() == 0)
				&& this.sections.update(this.field)) {
			this.sectionsBuilt = this.ticks;
		}
		// This uses a separate array so the fractional render drift does not overwrite the tick
		// drift used by covers and diagnostics. The partial tick keeps motion smooth between
		// ticks.
		this.upperWind.drift(level.getGameTime() + partialTick, this.drawnDrift);
		final double driftX = this.drawnDrift[0];
		final double driftZ = this.drawnDrift[1];
		// Offsets of the section anchor, carried by the wind, relative to the camera.
		final float offsetX = (float) (this.sections.anchorX() * 12.0 + driftX - camera.x);
		final float offsetZ = (float) (this.sections.anchorZ() * 12.0 + driftZ - camera.z);
		final float offsetY = (float) (this.dimensionInformation.getCloudHeight() - camera.y);
		final CloudCover cover = cover();
		// Overcast pulls the color toward a darker, slightly blue gray.
		float red = ARGB.redFloat(color);
		float green = ARGB.greenFloat(color);
		float blue = ARGB.blueFloat(color);
		final float overcast = cover.overcast();
		if (overcast > 0) {
			// The Rec. 601 luma weights give gray, then it is darkened by up to 45%. For white at
			// full overcast, luma is 0.55, giving red about 0.517, green about 0.534 and blue
			// about 0.578.
			final float luma = (red * 0.3F + green * 0.59F + blue * 0.11F) * (1 - 0.45F * overcast);
			red = Mth.lerp(overcast, red, luma * 0.94F);
			green = Mth.lerp(overcast, green, luma * 0.97F);
			blue = Mth.lerp(overcast, blue, luma * 1.05F);
		}
		// Lights are cleared every pass, so none linger after the source is removed.
		this.lights.clear();
		final CloudLights.Source source = this.lightSource;
		if (source != null)
			source.offer(this.lights, partialTick, camera.x, camera.y, camera.z);
		return CloudRenderer.render(this.sections, offsetX, offsetY, offsetZ, red, green, blue,
				this.ticks + partialTick - this.sections.epoch(), this.field.radius() * CloudField.CELL, this.lights);
	}
	
	/**
	 * Sets the supplier of lights for the cloud decks; null removes it.
	 */
	public void setLightSource(@Nullable final CloudLights.Source source) {
		this.lightSource = source;
	}

	public boolean isLit() {
		return this.isActive() && this.started;
	}

	/**
	 * The dynamic clouds' base altitude, or {@code NaN} when inactive, not yet
	 * started or without clouds.
	 */
	public float cloudBase() {
		if (!this.isActive() || !this.started || this.field.isEmpty())
			return Float.NaN;
		// The lowest base is an offset from the dimension's cloud height.
		return this.dimensionInformation.getCloudHeight() + this.field.lowestBase();
	}

	/**
	 * Holds the clouds at the given coverage and thickness until cleared; used by
	 * {@code /dsweather}.
	 */
	public void setForced(final float coverage, final float thickness) {
		this.forced = new Forced(coverage, thickness);
		// The refresh makes the next tick apply the hold across the whole field in one turn.
		this.refresh = true;
	}

	public void clearForced() {
		this.forced = null;
		// The refresh makes the next tick redraw the whole field from the simulated weather.
		this.refresh = true;
	}

	/**
	 * The held weather, when an override is active.
	 */
	public Optional<Forced> forced() {
		return Optional.ofNullable(this.forced);
	}

	// Cover over the player, from the per-wetness-step table.
	public CloudCover cover() {
		return this.covers.overPlayer();
	}
	
	private void reset() {
		// The field is cleared only once started. The level is always forgotten, so the next tick
		// treats any level as new. The hold survives; only a disconnect clears it.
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
		this.reset();
		this.forced = null;
		CloudRenderer.release();
	}
	
	@Override
	protected void gatherDiagnostics(final CollectDiagnosticsEvent event) {
		final String message;
		if (!this.config.weatherOptions.enableDynamicClouds) {
			message = "Clouds: vanilla's";
		} else if (FeatureConflict.DYNAMIC_CLOUDS.isBlocked()) {
			// Blocked implies a blocking mod is present, so this is not expected to throw.
			final KnownMod mod = FeatureConflict.DYNAMIC_CLOUDS.blockingMod().orElseThrow();
			message = "Clouds: another mod's (" + mod.ids().getFirst() + ")";
		} else if (!CloudRenderer.isUsable()) {
			message = "Clouds: vanilla's (shader unavailable, failed, or a shader pack in use)";
		} else if (!this.isActive()) {
			message = "Clouds: vanilla's or none here";
		} else {
			final CloudCover cover = cover();
			message = String.format(Locale.ROOT,
					"Clouds: cover %.2f (for %.2f), base -%.0f, %.0f-%.0f thick, cirrus %.2f, overcast %.2f, wet %.1f, %d cells, %d high, drift %.0f, %.0f",
					cover.coverage(), this.targetCoverage, cover.baseDrop(),
					cover.minThickness(), cover.maxThickness(), cover.cirrus(), cover.overcast(),
					this.covers.playerWetness(),
					this.field.count(CloudField.Layer.LOW), this.field.count(CloudField.Layer.HIGH),
					this.drift[0], this.drift[1])
					+ (this.forced == null ? "" : " (set by /dsweather)");
		}
		event.add(CollectDiagnosticsEvent.Section.Systems, message);
	}
	
	/**
	 * Cover per field cell: one precomputed cover per quantized wetness step,
	 * picked by the biome wetness under the drifted cell. Biome wetness is cached
	 * per 4-block square and dropped when the level or sample height changes, or
	 * when the cache grows past {@link #MAX_WETNESS} entries.
	 */
	private static final class LevelCovers implements CloudField.Cover {
		/**
		 * Cache size above which the wetness cache is cleared.
		 */
		private static final int MAX_WETNESS = 0x20000;

		private final IBiomeLibrary biomeLibrary;
		private final CloudCover[] byWetness = new CloudCover[WETNESS_STEPS + 1];
		private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		@Nullable
		private ClientLevel level;
		private double driftX;
		private double driftZ;
		private int sampleY;
		private float playerWetness = 0.5F;
		private final Long2FloatOpenHashMap wetness = new Long2FloatOpenHashMap();

		LevelCovers(final IBiomeLibrary biomeLibrary) {
			this.biomeLibrary = biomeLibrary;
			Arrays.fill(this.byWetness, CloudCover.CLEAR);
			// NaN marks a missing entry, so any real downfall value, including 0, counts as
			// cached.
			this.wetness.defaultReturnValue(Float.NaN);
		}

		void prepare(final ClientLevel level, final float rainLevel, final float thunder,
				final long dayTime, final float dayCover, @Nullable final Forced forced,
				final int sampleY, final BlockPos player) {
			// The cache is keyed only by square, so it must be dropped whenever the level or
			// sample height changes what a square means. The size check bounds memory while the
			// player travels.
			if (level != this.level || sampleY != this.sampleY || this.wetness.size() > MAX_WETNESS) {
				this.wetness.clear();
			}
			this.level = level;
			this.sampleY = sampleY;
			// With the player's chunk unloaded this falls back to 0.5, the middle step.
			this.playerWetness = this.wetnessAt(player.getX(), player.getZ(), 0.5F);
			for (int step = 0; step <= WETNESS_STEPS; step++) {
				final CloudCover baseline = CloudCover.of(rainLevel, thunder, dayTime,
						(float) step / WETNESS_STEPS, dayCover);
				this.byWetness[step] = forced == null ? baseline
						: baseline.held(forced.coverage(), forced.thickness());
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
		public CloudCover at(final int cellCol, final int cellRow) {
			// Cells over unloaded chunks take the player's wetness, so unknown ground matches the
			// sky overhead.
			return this.byWetness[step(this.wetnessAt(this.blockX(cellCol), this.blockZ(cellRow),
					this.playerWetness))];
		}

		@Override
		public boolean isKnown(final int cellCol, final int cellRow) {
			final ClientLevel current = this.level;
			return current != null && current.hasChunk(
					SectionPos.blockToSectionCoord(this.blockX(cellCol)),
					SectionPos.blockToSectionCoord(this.blockZ(cellRow)));
		}

		private int blockX(final int cellCol) {
			// Samples the block under the cell's center, shifted by the wind drift, so the biome
			// below moves with the clouds.
			return Mth.floor((cellCol + 0.5) * CloudField.CELL + this.driftX);
		}

		private int blockZ(final int cellRow) {
			return Mth.floor((cellRow + 0.5) * CloudField.CELL + this.driftZ);
		}
		
		private float wetnessAt(final int x, final int z, final float fallback) {
			final ClientLevel current = this.level;
			if (current == null
					|| !current.hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z))) {
				return fallback;
			}
			// Packs the 4-block square into one key: x >> 2 in the high 32 bits, z >> 2 in the low
			// 32 bits. The arithmetic shift floors negatives, so x from -4 to -1 share square -1.
			// The mask stops a negative z from overwriting the high half. For example, x = 10 and
			// z = -3 give 0x00000002_FFFFFFFF.
			final long square = (long) (x >> 2) << 32 | (z >> 2) & 0xFFFFFFFFL;
			final float cached = this.wetness.get(square);
			if (!Float.isNaN(cached))
				return cached;
			final Biome biome = current.getBiome(this.pos.set(x, this.sampleY, z)).value();
			final float measured = this.biomeLibrary.getBiomeInfo(biome).getDownfall();
			this.wetness.put(square, measured);
			return measured;
		}
		
		private static int step(final float wetness) {
			// Rounds to the nearest of the 11 steps. For example, a wetness of 0.34 gives 3.4,
			// which rounds to step 3. The clamp keeps a downfall outside 0..1 inside the byWetness
			// array.
			return Mth.clamp(Math.round(wetness * WETNESS_STEPS), 0, WETNESS_STEPS);
		}
	}
}
