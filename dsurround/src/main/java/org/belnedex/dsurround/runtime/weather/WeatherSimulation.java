package org.belnedex.dsurround.runtime.weather;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.IClientDisconnect;
import org.belnedex.dsurround.eventing.IClientTickEnd;
import org.belnedex.dsurround.eventing.ICollectDiagnostics;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.random.IRandomizer;
import org.belnedex.dsurround.lib.random.Mixers;
import org.belnedex.dsurround.lib.random.Randomizer;

/// The storm simulation ([IWeatherSimulation]): caps the game's rain level at a
/// per-day storm ceiling that rises and falls over time, all derived from the day and
/// the game time.
public final class WeatherSimulation implements IWeatherSimulation {

    /**
     * Separate salts keep the day's storm pick and the surge cells from drawing the same values.
     */
    private static final long STORM_SALT = 0x2545f4914f6cdd1dL;
    private static final long SURGE_SALT = 0x5851f42d4c957f2dL;
    /**
     * Each surge cell lasts 600 ticks, which is 30 seconds at 20 ticks a second.
     */
    static final int SURGE_TICKS = 600;
    /**
     * Keeps every pick above zero. update treats a pickedMaximum of 0 as "no storm picked yet".
     */
    static final float MIN_STORM_LEVEL = 0.01F;

    private final Configuration.WeatherOptions options;

    // The storm's current state: its ceiling and its current level.
    private float maxIntensity;
    private float intensity;

    // The day's pick, held until the storm ends, and the cap currently applied.
    private float pickedMaximum;
    private float cap;

    /// The storm's ceiling pinned by [#setStrength] ([Float#NaN] when the simulation has
    /// hold): the surge and the day's pick stand down while one is set.
    private float strengthSet = Float.NaN;
    private float vanillaLevel;

    public WeatherSimulation(final Configuration.WeatherOptions options) {
        this.options = options;

        IClientTickEnd.EVENT.register(this::tick);
        // A disconnect also drops the pinned strength, so a pin never carries over into the next
        // world.
        IClientDisconnect.EVENT.register(c -> {
            reset();
            clearStrength();
        });
        ICollectDiagnostics.EVENT.register(this::gatherDiagnostics);
    }

    @Override
    public float rainLevel(final float vanillaLevel) {
        // A pinned strength caps the rain even while the simulation is switched off.
        if (!Float.isNaN(this.strengthSet))
            return Math.min(vanillaLevel, this.strengthSet);
        // With the simulation off and nothing pinned, the game's level passes through untouched.
        return this.options.enableStormSimulation ? Math.min(vanillaLevel, this.cap) : vanillaLevel;
    }

    @Override
    public float intensity() {
        return this.intensity;
    }

    @Override
    public float maxIntensity() {
        return this.maxIntensity;
    }

    @Override
    public float vanillaLevel() {
        return this.vanillaLevel;
    }

    @Override
    public StormIntensity band() {
        return StormIntensity.of(this.intensity);
    }

    @Override
    public boolean isSimulating() {
        // This reflects the option alone; a pinned strength does not count.
        return this.options.enableStormSimulation;
    }

    @Override
    public void setStrength(final float strength) {
        this.strengthSet = Mth.clamp(strength, 0f, 1f);
        // During a storm the set strength applies immediately.
        if (this.pickedMaximum > 0F)
            this.maxIntensity = this.cap = this.strengthSet;
    }

    @Override
    public void clearStrength() {
        this.strengthSet = Float.NaN;
        // Restores the day's pick without the surge. The next update applies the surge again.
        this.maxIntensity = this.cap = this.pickedMaximum;
    }

    @Override
    public Optional<Float> strengthSet() {
        return Float.isNaN(this.strengthSet) ? Optional.empty() : Optional.of(this.strengthSet);
    }

    private void tick(final Minecraft client) {
        final Optional<ClientLevel> world = GameUtils.getWorld();
        if (world.isPresent()) {
            final ClientLevel level = world.get();
            // Day and game time are passed separately: the day picks the ceiling and the game time
            // drives the surge.
            update(level.getRainLevel(1F), level.getDayTime() / 24000L, level.getGameTime());
        } else
            reset();
    }

    /// The per-tick update, separate from the client tick event so it can be driven
    /// without a client world.
    void update(final float vanillaLevel, final long day, final long gameTime) {
        // With no rain the storm ends. Dropping the pick means the next storm draws fresh for its
        // own day.
        if (vanillaLevel <= 0F) {
            reset();
            return;
        }

        this.vanillaLevel = vanillaLevel;
        // Picked once per storm, so a storm that runs past a day boundary keeps its first day's
        // ceiling.
        if (this.pickedMaximum == 0F)
            this.pickedMaximum = stormMaximum(day, this.options.minStormIntensity, this.options.maxStormIntensity);
        if (Float.isNaN(this.strengthSet)) {
            this.maxIntensity = this.pickedMaximum;
            this.cap = this.pickedMaximum * surge(gameTime, this.options.stormVariation);
        } else
            this.maxIntensity = this.cap = this.strengthSet;

        // Going through rainLevel makes intensity honour the pin and the enable switch.
        this.intensity = rainLevel(vanillaLevel);
    }

    private void reset() {
        this.cap = 0F;
        this.pickedMaximum = 0F;
        this.vanillaLevel = 0F;
        this.intensity = 0F;
        this.maxIntensity = 0F;
    }

    /// How far below its ceiling a storm is right now, as a multiplier in
    /// [`1 - variation`, `1`]. The height is a hash of the game time in
    /// [#SURGE_TICKS]-long cells, smoothstep-interpolated from one cell to the next, so
    /// the cap changes gradually. Nothing is remembered, only computed.
    static float surge(final long gameTime, final int variationPercent) {
        // For example, 30 percent gives a depth of 0.3 and a multiplier in [0.7, 1]. Zero or less
        // turns the surge off.
        final float depth = Mth.clamp(variationPercent / 100F, 0f, 1f);
        if (depth <= 0f)
            return 1.0f;

        final long knot = Math.floorDiv(gameTime, SURGE_TICKS);
        // floorDiv keeps along in [0, 1), even for negative game times.
        final float along = (gameTime - knot * SURGE_TICKS) / (float) SURGE_TICKS;
        final float from = surgeHeight(knot);
        final float to = surgeHeight(knot + 1);
        // Smoothstep, 3a^2 - 2a^3, has zero slope at both cell edges, so the cap does not kink at
        // a border.
        final float eased = along * along * (3F - 2F * along);
        // For example, depth 0.3 and a height of 0.5 give 1 - 0.3 * 0.5 = 0.85.
        return 1f - depth * (1f - Mth.lerp(eased, from, to));
    }

    /// A deterministic point in [0, 1) for one surge cell, pure from its index.
    private static float surgeHeight(final long knot) {
        // A generator seeded from the cell index alone, so a cell's height never depends on query
        // order.
        return Randomizer.create(Mixers.splitMix64(knot ^ SURGE_SALT)).nextFloat();
    }

    /// The day's storm ceiling: a point in `[min,max]` from the average of two draws, so
    /// the middle is likeliest. A pure function of the day and the configured bounds.
    static float stormMaximum(final long day, final int minPercent, final int maxPercent) {
        final IRandomizer random = Randomizer.create(Mixers.splitMix64(day ^ STORM_SALT));
        final float low = Mth.clamp(minPercent / 100f, 0f, 1f);
        // A maximum below the minimum is raised to it, so the range is never inverted.
        final float high = Math.max(low, Mth.clamp(maxPercent / 100f, 0f, 1f));
        // For example, bounds of 20 and 80 with draws 0.4 and 0.6 give 0.2 + 0.5 * 1.0 * 0.6 =
        // 0.5.
        final float result = low + 0.5f * (random.nextFloat() + random.nextFloat()) * (high - low);
        // Keep a positive floor.
        return Mth.clamp(result, MIN_STORM_LEVEL, 1f);
    }

    String diagnosticText() {
        final boolean setting = !Float.isNaN(this.strengthSet);
        final String line;

        if (!this.options.enableStormSimulation && !setting)
            line = "Storm: simulation disabled";
        else if (this.vanillaLevel == 0F)
            line = "Storm: none";
        else {
            final StringBuilder sb = new StringBuilder();
            sb.append(String.format(Locale.ROOT, "Storm: %s %.2f/%.2f", band(), this.intensity, this.maxIntensity));
            // The cap is shown only when it sits at least 0.005 below, about where the two-decimal
            // figures start to differ.
            if (this.cap < this.maxIntensity - 0.005f)
                sb.append(String.format(Locale.ROOT, " (easing to %.2f)", this.cap));
            line = sb.toString();
        }

        // A held strength reads after the storm note.
        final String held = setting ? String.format(Locale.ROOT, " (set to %.2f)", this.strengthSet) : "";

        // The game's own level is always appended, whatever the state.
        return line + held + String.format(Locale.ROOT, " (vanilla %.2f)", this.vanillaLevel);
    }

    private void gatherDiagnostics(final CollectDiagnosticsEvent event) {
        event.add(CollectDiagnosticsEvent.Section.Systems, diagnosticText());
    }
}
