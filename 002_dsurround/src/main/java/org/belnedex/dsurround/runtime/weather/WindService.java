package org.belnedex.dsurround.runtime.weather;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.config.libraries.IBiomeLibrary;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.IClientDisconnect;
import org.belnedex.dsurround.eventing.IClientTickEnd;
import org.belnedex.dsurround.eventing.ICollectDiagnostics;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.random.IRandomizer;
import org.belnedex.dsurround.lib.random.Randomizer;
import org.belnedex.dsurround.lib.seasons.ISeasonalInformation;
import org.belnedex.dsurround.runtime.oracle.IDimensionOracle;

/**
 * The wind: the {@link Wind} model, ticked once a client tick and published
 * to the scene.
 * <p>
 * The weather drives it, the dust state feeds it, and the result is written
 * to {@link SceneWind} at the camera position.
 * </p>
 */
public final class WindService {

    private static final IRandomizer RANDOM = Randomizer.current();

    private final IWeatherSimulation weatherSimulation;
    private final ISeasonalInformation seasons;
    private final IBiomeLibrary biomeLibrary;
    private final Configuration.WeatherOptions options;
    private final IDimensionOracle dimensionInformation;
    private final Wind wind = new Wind();

    public WindService(final IWeatherSimulation weatherSimulation, final ISeasonalInformation seasons,
                       final IBiomeLibrary biomeLibrary, final Configuration.WeatherOptions options,
                       final IDimensionOracle dimensionInformation) {
        this.dimensionInformation = dimensionInformation;
        this.weatherSimulation = weatherSimulation;
        this.seasons = seasons;
        this.biomeLibrary = biomeLibrary;
        this.options = options;

        IClientTickEnd.EVENT.register(this::tick);
        IClientDisconnect.EVENT.register(client -> {
            SceneWind.clear();
            this.wind.clearSet();
        });
        ICollectDiagnostics.EVENT.register(this::gatherDiagnostics);
    }

    /**
     * The live model.
     */
    public Wind wind() {
        return this.wind;
    }

    /**
     * True when in a world whose dimension does not simulate wind.
     */
    public boolean isStill() {
        return GameUtils.isInGame() && !this.dimensionInformation.simulateWind();
    }

    /** The steady speed; zero past {@link #isStill}. */
    public float steadySpeed() {
        return isStill() ? 0.0F : this.wind.speed();
    }

    /** The steady speed scaled by the gust factor at the player; zero past {@link #isStill}. */
    public float speedAtPlayer() {
        return isStill() ? 0.0F : this.wind.speed() * this.wind.gustFactor(0.0F, 0.0F);
    }

    /**
     * The wind-loop volume scale: the player's own gust weighed by
     * {@link Shelter#exposure}.
     */
    public float loopScale() {
        if (!GameUtils.isInGame() || isStill())
            return 0.0F;
        final Player player = GameUtils.getPlayer().orElseThrow();
        final float exposure = Shelter.exposure(player.level(), BlockPos.containing(player.getEyePosition()));
        return WindSounds.loopScale(speedAtPlayer(), exposure);
    }

    private void gatherDiagnostics(final CollectDiagnosticsEvent event) {
        final boolean still = isStill();
        event.add(CollectDiagnosticsEvent.Section.Systems, still ? "Wind: none in this dimension" : diagnosticText(this.wind));
    }

    static String diagnosticText(final Wind wind) {
        return String.format(Locale.ROOT, "Wind: %.2f toward %s (%.0f)%s%s",
                wind.speed(), Wind.compassPoint(wind.bearing()), wind.bearing(),
                wind.isGusting() ? " gusting" : "",
                wind.isSet() ? " (set)" : "");
    }

    private void tick(final Minecraft client) {
        if (!GameUtils.isInGame() || GameUtils.isPaused())
            return;

        if (!this.dimensionInformation.simulateWind()) {
            // a dimension that does not blow has no wind to publish
            SceneWind.clear();
            return;
        }

        final ClientLevel level = GameUtils.getWorld().orElseThrow();
        final Camera camera = client.gameRenderer.getMainCamera();
        // the camera position, or the player's until the camera is set up
        final Vec3 pos = camera.isInitialized()
                ? camera.position()
                : GameUtils.getPlayer().orElseThrow().position();

        final float rainLevel = this.weatherSimulation.rainLevel(level.getRainLevel(1F));
        final BlockPos position = BlockPos.containing(pos);
        final boolean dusty = rainLevel > 0.0F
                && this.dimensionInformation.particleWeather()
                && DustStorms.enabled(this.options)
                && DustStorms.isDusty(this.seasons.getPrecipitationAt(position),
                level.getBiome(position).value(), this.biomeLibrary);

        this.wind.setReach(this.options.precipitationRange);
        this.wind.tick(rainLevel, level.isThundering(), dusty, level.getDayTime() / 24000L, RANDOM);
        SceneWind.update(this.wind, pos.x, pos.z);
    }
}
