/*
 * Turns each /dsweather subcommand into calls on services resolved from ContainerManager (weather
 * simulation, wind, ground fog, clouds, lightning and window frost) and builds a translatable chat
 * reply whose key is KEY plus a suffix chosen from the resulting state. Each public method
 * resolves its service on every call and hands it to a package-private overload that takes the
 * service as a parameter, so that logic can run against any given instance. Whole percents from
 * the command are stored as fractions by dividing by 100, and fractions are turned back into whole
 * percents by percent() for display.
 */
package org.belnedex.dsurround.commands.handlers;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;

import org.belnedex.dsurround.effects.lightning.Strike;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.processing.CloudHandler;
import org.belnedex.dsurround.processing.GroundFogHandler;
import org.belnedex.dsurround.processing.LightningHandler;
import org.belnedex.dsurround.processing.WindowFrostHandler;
import org.belnedex.dsurround.runtime.weather.CloudCover;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;
import org.belnedex.dsurround.runtime.weather.Wind;
import org.belnedex.dsurround.runtime.weather.WindService;

/**
 * Renders weather-control feedback for the {@code /dsweather} admin command. Where
 * the resolved service reports its state, the chat reply also tells the player
 * whether the setting takes effect (e.g. clouds are off, or it is not raining).
 */
public class WeatherCommandHandler {

    /**
     * Every reply key starts with this prefix, so each suffix a method appends must match a
     * translation entry; for example, KEY + "clouds.off" becomes
     * "dsurround.command.dsweather.clouds.off".
     */
    private static final String KEY = "dsurround.command.dsweather.";

    // ===== Storm intensity ===================================================

    /** Reports the storm state and any forced strength. */
    public static Component status() {
        // The simulation is resolved again on each command rather than cached, so the reply always
        // reflects whatever instance the container currently holds.
        return status(simulation());
    }

    /** Sets the forced storm strength to a percent. */
    public static Component strength(final int percent) {
        return strength(simulation(), percent);
    }

    /** Clears the forced storm intensity. */
    public static Component clear() {
        return clear(simulation());
    }

    // ===== Wind ==============================================================

    /** Reports the current wind, noting whether it is forced. */
    public static Component windStatus() {
        return windStatus(wind());
    }

    /** Forces the wind speed to a percent of a full storm. */
    public static Component windSpeed(final int percent) {
        return windSpeed(wind(), percent);
    }

    /** Forces the wind direction to a compass bearing in degrees. */
    public static Component windDirection(final float bearing) {
        return windDirection(wind(), bearing);
    }

    /** Clears the forced wind. */
    public static Component windClear() {
        return windClear(wind());
    }

    // ===== Ground fog ========================================================

    /** Forces ground fog to a percent of full thickness. */
    public static Component groundFog(final int percent) {
        return groundFog(ContainerManager.resolve(GroundFogHandler.class), percent);
    }

    /** Reports the forced ground-fog thickness if one is set. */
    public static Component groundFogStatus() {
        return groundFogStatus(ContainerManager.resolve(GroundFogHandler.class));
    }

    /** Clears the forced ground-fog thickness. */
    public static Component groundFogClear() {
        return groundFogClear(ContainerManager.resolve(GroundFogHandler.class));
    }

    /**
     * A forced thickness uses the "set" key with a whole percent (0.35 is shown as 35); with
     * nothing forced, the plain status key takes no arguments.
     */
    static Component groundFogStatus(final GroundFogHandler handler) {
        return handler.forced()
                .map(thickness -> Component.translatable(KEY + "groundfog.status.set", percent(thickness)))
                .orElseGet(() -> Component.translatable(KEY + "groundfog.status"));
    }

    static Component groundFog(final GroundFogHandler handler, final int percent) {
        // The division is float division, so 50 is stored as 0.5f; integer division would turn
        // every value below 100 into 0.
        handler.setForced(percent / 100.0f);
        return Component.translatable(KEY + "groundfog.success", percent);
    }

    static Component groundFogClear(final GroundFogHandler handler) {
        // The flag must be read before clearForced(), because afterwards forced() is empty and the
        // reply would always be "notset".
        final boolean wasSet = handler.forced().isPresent();
        handler.clearForced();
        return Component.translatable(KEY + "groundfog.clear." + (wasSet ? "success" : "notset"));
    }

    // ===== Clouds ============================================================

    /** Forces cloud coverage as a percent and, optionally, thickness. */
    public static Component clouds(final int percent, final float thickness) {
        return clouds(ContainerManager.resolve(CloudHandler.class), percent, thickness);
    }

    /** Reports the clouds state, and the forced cover if one is set. */
    public static Component cloudsStatus() {
        return cloudsStatus(ContainerManager.resolve(CloudHandler.class));
    }

    /** Clears the forced cloud cover. */
    public static Component cloudsClear() {
        return cloudsClear(ContainerManager.resolve(CloudHandler.class));
    }

    static Component cloudsStatus(final CloudHandler handler) {
        // When clouds are inactive, only the "off" message is returned and the cover is never
        // read.
        if (!handler.isActive())
            return Component.translatable(KEY + "clouds.off");
        final CloudCover cover = handler.cover();
        // The same four values are shown whether or not cover is forced; only the key changes.
        // Thickness and base drop are rounded to whole numbers.
        final String key = handler.forced().isPresent() ? "clouds.status.set" : "clouds.status";
        return Component.translatable(KEY + key,
                percent(cover.coverage()),
                Math.round(cover.minThickness()),
                Math.round(cover.maxThickness()),
                Math.round(cover.baseDrop()));
    }

    static Component clouds(final CloudHandler handler, final int percent, final float thickness) {
        // The forced cover is stored even when clouds are off; the ".off" suffix is then added to
        // whichever success key is used, for example "clouds.success.off", to warn that it has no
        // visible effect.
        handler.setForced(percent / 100.0f, thickness);
        final String off = handler.isActive() ? "" : ".off";
        // A NaN thickness means none was given, so only the coverage percent is reported.
        if (Float.isNaN(thickness))
            return Component.translatable(KEY + "clouds.success" + off, percent);
        return Component.translatable(KEY + "clouds.success.thickness" + off, percent, Math.round(thickness));
    }

    static Component cloudsClear(final CloudHandler handler) {
        final boolean wasSet = handler.forced().isPresent();
        handler.clearForced();
        return Component.translatable(KEY + "clouds.clear." + (wasSet ? "success" : "notset"));
    }

    // ===== Lightning =========================================================

    /** Forces a lightning strike of the given kind. */
    public static Component lightning(final Strike.Kind kind) {
        return lightning(ContainerManager.resolve(LightningHandler.class), kind);
    }

    static Component lightning(final LightningHandler handler, final Strike.Kind kind) {
        // The strike is triggered while the reply is being built; strikeNow's boolean result alone
        // selects "success" or "off".
        return Component.translatable(KEY + "lightning." + (handler.strikeNow(kind) ? "success" : "off"));
    }

    // ===== Window frost ======================================================

    /** Forces window frost to a percent of full intensity. */
    public static Component frost(final int percent) {
        return frost(ContainerManager.resolve(WindowFrostHandler.class), percent);
    }

    /** Reports the forced window-frost intensity if one is set. */
    public static Component frostStatus() {
        return frostStatus(ContainerManager.resolve(WindowFrostHandler.class));
    }

    /** Clears the forced window-frost intensity. */
    public static Component frostClear() {
        return frostClear(ContainerManager.resolve(WindowFrostHandler.class));
    }

    static Component frostStatus(final WindowFrostHandler handler) {
        return handler.forced()
                .map(frost -> Component.translatable(KEY + "frost.status.set", percent(frost)))
                .orElseGet(() -> Component.translatable(KEY + "frost.status"));
    }

    static Component frost(final WindowFrostHandler handler, final int percent) {
        handler.setForced(percent / 100.0f);
        return Component.translatable(KEY + "frost.success", percent);
    }

    static Component frostClear(final WindowFrostHandler handler) {
        final boolean wasSet = handler.forced().isPresent();
        handler.clearForced();
        return Component.translatable(KEY + "frost.clear." + (wasSet ? "success" : "notset"));
    }

    /**
     * Each call resolves the current simulation from the container.
     */
    private static IWeatherSimulation simulation() {
        return ContainerManager.resolve(IWeatherSimulation.class);
    }

    /**
     * Resolves WindService and returns its Wind object, so the setters below change the service's
     * shared wind state.
     */
    private static Wind wind() {
        return ContainerManager.resolve(WindService.class).wind();
    }

    static Component windStatus(final Wind wind) {
        // The bearing is rounded before the modulo, so 359.6 rounds to 360 and is shown as 0. The
        // compass point, however, is computed from the unrounded bearing.
        final int bearing = Math.round(wind.bearing()) % 360;
        return Component.translatable(KEY + (wind.isSet() ? "wind.status.set" : "wind.status"),
                Wind.percentOfFullStorm(wind.speed()), Wind.compassPoint(wind.bearing()), bearing);
    }

    static Component windSpeed(final Wind wind, final int percent) {
        // Wind.speedOfPercent converts the percent into Wind's own speed unit, while the reply
        // repeats the percent exactly as it was entered.
        wind.setSpeed(Wind.speedOfPercent(percent));
        return Component.translatable(KEY + "wind.speed.success", percent);
    }

    static Component windDirection(final Wind wind, final float bearing) {
        wind.setBearing(bearing);
        // This uses the same rounding and modulo as windStatus, so a bearing of 359.6 is confirmed
        // as 0.
        return Component.translatable(KEY + "wind.direction.success", Wind.compassPoint(bearing), Math.round(bearing) % 360);
    }

    static Component windClear(final Wind wind) {
        final boolean wasSet = wind.isSet();
        wind.clearSet();
        return Component.translatable(KEY + "wind.clear." + (wasSet ? "success" : "notset"));
    }

    static Component status(final IWeatherSimulation simulation) {
        // The forced strength is read once and used in both the no-precipitation branch and the
        // raining branch.
        final Optional<Float> set = simulation.strengthSet();

        // No precipitation: report only the forced value, if any.
        if (simulation.vanillaLevel() <= 0.0f)
            return set.map(strength -> Component.translatable(KEY + "status.none.set", percent(strength)))
                    .orElseGet(() -> Component.translatable(KEY + "status.none"));

        // Locale.ROOT keeps the lowercased band name the same whatever the default locale is.
        final String band = simulation.band().name().toLowerCase(Locale.ROOT);
        final int vanilla = percent(simulation.vanillaLevel());

        // A forced strength is checked before isSimulating(), so a forced value is still reported
        // even when the simulation is disabled.
        if (set.isPresent())
            return Component.translatable(KEY + "status.set",
                    band, percent(simulation.intensity()), percent(set.get()), vanilla);

        // With no forced value and the simulation off, only the vanilla level is shown.
        if (!simulation.isSimulating())
            return Component.translatable(KEY + "status.disabled", vanilla);

        return Component.translatable(KEY + "status",
                band, percent(simulation.intensity()), percent(simulation.maxIntensity()), vanilla);
    }

    static Component strength(final IWeatherSimulation simulation, final int percent) {
        simulation.setStrength(percent / 100.0f);
        // The vanilla level is checked after the strength is stored, so the value is kept even
        // when it is not raining; the reply only warns that it has no effect yet.
        final boolean raining = simulation.vanillaLevel() > 0.0f;
        return Component.translatable(KEY + (raining ? "strength.success" : "strength.notraining"), percent);
    }

    static Component clear(final IWeatherSimulation simulation) {
        // The flag is read before clearStrength() for the same reason as in the other clear
        // methods: afterwards strengthSet() is empty.
        final boolean wasSet = simulation.strengthSet().isPresent();
        simulation.clearStrength();
        return Component.translatable(KEY + (wasSet ? "clear.success" : "clear.notset"));
    }

    /**
     * Scales a fraction to the nearest whole percent; Math.round rounds halves up, so 0.125
     * becomes 12.5 and then 13.
     */
    private static int percent(final float level) {
        return Math.round(level * 100.0f);
    }
}
