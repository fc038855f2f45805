package org.belnedex.dsurround.runtime.weather;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.config.libraries.IBiomeLibrary;
import org.belnedex.dsurround.config.libraries.IDimensionInformation;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.IClientDisconnect;
import org.belnedex.dsurround.eventing.IClientTickEnd;
import org.belnedex.dsurround.eventing.ICollectDiagnostics;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.random.IRandomizer;
import org.belnedex.dsurround.lib.random.Randomizer;
import org.belnedex.dsurround.lib.seasons.ISeasonalInformation;

/// Ticks the [Wind] on the client thread while a game is running and publishes it to
/// [SceneWind].
public final class WindService {

    private static final IRandomizer RANDOM = Randomizer.current();

    private final IWeatherSimulation weatherSimulation;
    private final ISeasonalInformation seasons;
    private final IBiomeLibrary biomeLibrary;
    private final Configuration.WeatherOptions options;
    private final IDimensionInformation dimensionInformation;
    private final Wind wind = new Wind();

    public WindService(final IWeatherSimulation weatherSimulation, final ISeasonalInformation seasons, final IBiomeLibrary biomeLibrary, final Configuration.WeatherOptions options, final IDimensionInformation dimensionInformation) {
        this.dimensionInformation = dimensionInformation;

        this.weatherSimulation = weatherSimulation;
        this.seasons = seasons;
        this.biomeLibrary = biomeLibrary;
        this.options = options;

        IClientTickEnd.EVENT.register(this::tick);
        // Clears the published wind and the wind's set state on disconnect, so the next session
        // starts with neither.
        IClientDisconnect.EVENT.register(c -> {
            SceneWind.clear();
            this.wind.clearSet();
        });
        ICollectDiagnostics.EVENT.register(this::gatherDiagnostics);
    }

    /// The ground wind.
    public Wind wind() {
        return this.wind;
    }

    /// Whether a game is running in a dimension that has no wind.
    public boolean isStill() {
        // False when no game is running, so callers outside a game still read the wind's own
        // speed.
        return GameUtils.isInGame() && !this.dimensionInformation.simulateWind();
    }

    /// The wind speed without the gust; zero where the dimension is still.
    public float steadySpeed() {
        return this.isStill() ? 0F : this.wind.speed();
    }

    /// The wind speed at the player, with the gust applied; zero where the dimension is
    /// still.
    public float speedAtPlayer() {
        return this.isStill() ? 0F : this.wind.speed() * this.wind.gustFactor(0F, 0F);
    }

    /// The wind loop's volume scale at the player, from [#speedAtPlayer] and the
    /// player's exposure through [WindSounds]; zero when no game is running or the
    /// dimension is still.
    public float loopScale() {
        // Checked before the player lookup below, which throws when there is no player.
        if (!GameUtils.isInGame() || this.isStill())
            return 0F;

        final Player player = GameUtils.getPlayer().orElseThrow();
        // Exposure is taken at the block holding the player's eyes.
        return WindSounds.loopScale(this.speedAtPlayer(), Shelter.exposure(player.level(), BlockPos.containing(player.getEyePosition())));
    }

    private void gatherDiagnostics(final CollectDiagnosticsEvent event) {
        final boolean still = this.isStill();
        event.add(CollectDiagnosticsEvent.Section.Systems, still ? "Wind: none in this dimension" : diagnosticText(this.wind));
    }

    static String diagnosticText(final Wind wind) {
        // Locale.ROOT keeps the decimal separator a point whatever the user's locale.
        return String.format(Locale.ROOT, "Wind: %.2f toward %s (%.0f)%s%s", wind.speed(), Wind.compassPoint(wind.bearing()), wind.bearing(), wind.isGusting() ? " gusting" : "", wind.isSet() ? " (set)" : "");
    }

    private void tick(final Minecraft client) {
        // While paused the wind neither advances nor republishes, so it holds its last state.
        if (!GameUtils.isInGame() || GameUtils.isPaused())
            return;

        // No wind in this dimension: clear the scene wind.
        if (!this.dimensionInformation.simulateWind()) {
            // Cleared on every tick spent in such a dimension, so the scene never keeps wind from
            // a previous one.
            SceneWind.clear();
            return;
        }

        final ClientLevel level = GameUtils.getWorld().orElseThrow();

        // Where the wind is felt: the camera once it is initialized, the player before.
        final Camera camera = client.gameRenderer.getMainCamera();
        final Vec3 pos = camera.isInitialized() ? camera.getPosition() : GameUtils.getPlayer().orElseThrow().position();

        // A partial tick of 1 takes this tick's rain rather than a value interpolated toward the
        // previous tick.
        final float rainLevel = this.weatherSimulation.rainLevel(level.getRainLevel(1F));
        final BlockPos at = BlockPos.containing(pos);

        // A dust storm makes the wind blow harder.
        final boolean dusty = rainLevel > 0F && dimensionInformation.particleWeather() && DustStorms.enabled(this.options) && DustStorms.isDusty(this.seasons.getPrecipitationAt(at), level.getBiome(at).value(),
                this.biomeLibrary);

        // Gusts start at the precipitation range.
        this.wind.setReach(this.options.precipitationRange);

        // Day number at 24000 ticks per day; a day time of 50000 gives day 2.
        this.wind.tick(rainLevel, level.isThundering(), dusty, level.getDayTime() / 24000L, RANDOM);

        // Publish the wind for the scene around this position.
        SceneWind.update(this.wind, pos.x, pos.z);
    }
}
