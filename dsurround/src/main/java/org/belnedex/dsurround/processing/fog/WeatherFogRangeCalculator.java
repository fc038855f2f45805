package org.belnedex.dsurround.processing.fog;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.NotNull;
import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.config.libraries.IBiomeLibrary;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.seasons.ISeasonalInformation;
import org.belnedex.dsurround.processing.PrecipitationHandler;
import org.belnedex.dsurround.runtime.weather.DustStorms;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;
import org.belnedex.dsurround.runtime.weather.Shelter;

public class WeatherFogRangeCalculator extends VanillaFogRangeCalculator {

    /** Cap on dust's extra fog weight. */
    static final float DUST_FOG_INTENSITY = 0.85F;
    /** Minimum fog start passed to thicken for dust fog. */
    static final float DUST_MIN_START = 2.0F;
    /** Per-tick approach rate for dust fog, so it ramps in and fades out as the storm comes and goes. */
    static final float DUST_EASE_PER_TICK = 0.05F;
    /** Peak strength of the dust's fog tint. */
    static final float DUST_TINT = 0.8F;
    /** Extra sunset-alpha fade at the dust's peak. */
    static final float DUST_SUNSET_FADE = 0.5F;

    private final IWeatherSimulation weatherSimulation;
    private final ISeasonalInformation seasons;
    private final IBiomeLibrary biomeLibrary;
    private final Configuration.WeatherOptions weatherOptions;
    private final PrecipitationHandler precipitation;

    /** Eased 0..1 presence of a dust storm, smoothed so its fog and tint fade in/out rather than snapping. */
    private float previousDust;
    private float currentDust;
    private int dustColor = DustStorms.SAND_COLOR;

    protected WeatherFogRangeCalculator(final Configuration.FogOptions fogOptions,
            final IWeatherSimulation weatherSimulation, final ISeasonalInformation seasons,
            final IBiomeLibrary biomeLibrary, final Configuration.WeatherOptions weatherOptions,
            final PrecipitationHandler precipitation) {
        super("Weather", fogOptions);
        this.weatherSimulation = weatherSimulation;
        this.seasons = seasons;
        this.biomeLibrary = biomeLibrary;
        this.weatherOptions = weatherOptions;
        this.precipitation = precipitation;
    }

    @Override
    public boolean enabled() {
        return this.fogOptions.enableWeatherFog;
    }

    @Override
    public @NotNull FogData render(final @NotNull FogData data, final float renderDistance,
            final float partialTick) {
        final float dustStr = Mth.lerp(partialTick, this.previousDust, this.currentDust);
        if (dustStr > 0) {
            // Full dust gives a fog weight of 0.85, never more.
            return thicken(data, renderDistance, dustStr * DUST_FOG_INTENSITY, DUST_MIN_START);
        }
        return data;
    }

    @Override
    public void tick() {
        // tick assumes a world and player exist. orElseThrow throws NoSuchElementException
        // otherwise.
        final ClientLevel world = GameUtils.getWorld().orElseThrow();
        // Sampled at eye height so the biome and shelter match where the camera is.
        final BlockPos pos = BlockPos.containing(GameUtils.getPlayer().orElseThrow().getEyePosition());
        final Biome biome = world.getBiome(pos).value();
        final float rainLevel = this.weatherSimulation.rainLevel(world.getRainLevel(1));
        final float exposure = Shelter.exposure(world, pos);

        final Biome.Precipitation fallingNow = this.seasons.getPrecipitationAt(pos);
        final boolean dusty = this.precipitation.isActive()
                && DustStorms.enabled(this.weatherOptions)
                && DustStorms.isDusty(fallingNow, biome, this.biomeLibrary);
        final float dustTarget = dusty ? dustFogStrength(rainLevel, exposure) : 0.0f;

        // The color only changes while dusty, so the last storm color stays in use while the fog
        // fades out.
        if (dusty) {
            // Prefer the regional dust color; fall back to the biome tint when it is unresolved.
            this.dustColor = fogDustColor(this.precipitation.regionalDustColor(), DustStorms.dustColor(biome, this.biomeLibrary));
        }

        // Must be saved before the update, since render and the tint methods lerp from the
        // previous tick's value to the current one.
        this.previousDust = this.currentDust;
        // Moves 5% of the remaining gap each tick. Rising from 0 toward 1 gives 0.05 after one
        // tick and about 0.64 after 20 ticks. The value approaches the target but never lands on
        // it exactly.
        this.currentDust += (dustTarget - this.currentDust) * DUST_EASE_PER_TICK;
    }

    @Override
    public void disconnect() {
        // Clears the eased strength so no dust fog carries into the next session. dustColor is
        // kept.
        this.previousDust = this.currentDust = 0.0f;
    }

    /** The regional dust color, or the biome tint when the regional one is unresolved (-1). */
    static int fogDustColor(final int regional, final int biome) {
        return regional == -1 ? biome : regional;
    }

    /**
     * Tints the fog color toward the dust color in proportion to the eased dust strength.
     */
    public void tintFogColor(final float[] rgb, final float partialTick) {
        final float dustStr = Mth.lerp(partialTick, this.previousDust, this.currentDust);
        if (dustStr > 0) {
            tint(rgb, this.dustColor, dustStr * DUST_TINT);
        }
    }

    /**
     * Tints the sunset color toward the dust color in proportion to the eased dust strength.
     */
    public void tintSunsetColor(final float[] rgba, final float partialTick) {
        final float dustStr = Mth.lerp(partialTick, this.previousDust, this.currentDust);
        if (dustStr > 0) {
            sunsetTint(rgba, this.dustColor, dustStr);
        }
    }

    /**
     * Tints the sunset toward the dust color and fades its alpha by the same dust strength.
     */
    static void sunsetTint(final float[] rgba, final int color, final float dust) {
        final float strength = Mth.clamp(dust, 0.0f, 1.0f);
        tint(rgba, color, strength * DUST_TINT);
        // At full dust, alpha is halved (1 - 1.0 * 0.5).
        rgba[3] *= 1.0f - strength * DUST_SUNSET_FADE;
    }

    /**
     * In-place tint of the R/G/B components toward the given color, scaled so the scene keeps its brightness
     * and only shifts hue; amount 0 leaves the color untouched. Any alpha component is left as is.
     */
    static void tint(final float[] rgb, final int color, final float amount) {
        // Reads red, green and blue from bits 16-23, 8-15 and 0-7. Any higher byte is ignored.
        final float cr = ((color >> 16) & 0xFF) / 255.0f;
        final float cg = ((color >> 8) & 0xFF) / 255.0f;
        final float cb = (color & 0xFF) / 255.0f;
        final float sceneLum = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
        final float colorLum = Math.max(cr, Math.max(cg, cb));
        // k rescales the dust color so its brightest channel matches the scene's brightest
        // channel. For example, scene max 0.6 and color (1.0, 0.5, 0.0) give the target (0.6, 0.3,
        // 0.0). A black color has no hue to keep, so k is 0 and the target is black.
        final float k = colorLum > 0 ? sceneLum / colorLum : 0.0f;
        final float t = Mth.clamp(amount, 0.0f, 1.0f);
        rgb[0] = Mth.lerp(t, rgb[0], cr * k);
        rgb[1] = Mth.lerp(t, rgb[1], cg * k);
        rgb[2] = Mth.lerp(t, rgb[2], cb * k);
    }

    /** The dust fog's target strength from rain level and exposure, each clamped to 0..1. */
    static float dustFogStrength(final float rainLevel, final float exposure) {
        // For example, rain 0.8 with exposure 0.5 gives 0.4.
        return Mth.clamp(rainLevel, 0.0f, 1.0f) * Mth.clamp(exposure, 0.0f, 1.0f);
    }
}
