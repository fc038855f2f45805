package org.belnedex.dsurround.lib.platform;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

import org.belnedex.dsurround.lib.logging.IModLog;

/**
 * Features that are turned off when one of the listed mods is installed.
 */
public enum FeatureConflict {
    ENHANCED_SOUNDS("Enhanced sound processing", KnownMod.SOUND_PHYSICS_REMASTERED),
    PARTICLE_WEATHER("Particle rain, snow and dust storms", KnownMod.PARTICLE_RAIN, KnownMod.SIMPLE_WEATHER),
    RAIN_RIPPLES("Water ripples", KnownMod.PARTICLE_RAIN),
    OFF_THREAD_SOUND_DISCARD("Discarding sounds played off the client thread", KnownMod.RAISE_SOUND_LIMIT_SIMPLIFIED),
    FOOTSTEP_EFFECTS("Wet surface accents and brush step effect", KnownMod.PRESENCE_FOOTSTEPS),
    CLIENT_COMMANDS("Client commands", KnownMod.QUILTED_LOADER),
    BURNING_MOB_LIGHT("Light from burning mobs' flames", KnownMod.LAMB_DYNAMIC_LIGHTS),
    DYNAMIC_CLOUDS("Dynamic clouds", KnownMod.DISTANT_HORIZONS);

    private final String feature;
    private final List<KnownMod> mods;
    /**
     * Null means the blocking mod has not been looked up yet. An empty Optional means it was
     * looked up and none of the mods is installed.
     */
    private Optional<KnownMod> blockingMod;

    FeatureConflict(final String feature, final KnownMod... mods) {
        this.feature = feature;
        this.mods = List.of(mods);
    }

    /**
     * The readable name of the feature.
     */
    public String feature() {
        return this.feature;
    }

    /**
     * The translation key of the feature, {@code dsurround.conflict.<name>}.
     */
    public String translationKey() {
        // For example, RAIN_RIPPLES gives dsurround.conflict.rain_ripples. Locale.ROOT keeps the
        // key the same under any default locale, so a Turkish dotless i cannot appear.
        return "dsurround.conflict." + this.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The known mods which block the feature, in preference order.
     */
    public List<KnownMod> mods() {
        return this.mods;
    }

    /**
     * The blocking mod which is installed, if any. Resolved once and cached.
     */
    public Optional<KnownMod> blockingMod() {
        var mod = this.blockingMod;
        if (mod == null) {
            // This is resolved on the first call only. A mod that starts being reported as loaded
            // later is not seen.
            this.blockingMod = mod = this.blockingMod(KnownMod::isInstalled);
        }
        return mod;
    }

    /**
     * First of the blocking mods accepted by {@code isInstalled}, in preference order.
     */
    Optional<KnownMod> blockingMod(final Predicate<KnownMod> isInstalled) {
        // The order of the constant's mods decides which one is reported. When both are loaded,
        // PARTICLE_WEATHER names PARTICLE_RAIN, not SIMPLE_WEATHER.
        return this.mods.stream()
                .filter(isInstalled)
                .findFirst();
    }

    /**
     * Whether a blocking mod is installed.
     */
    public boolean isBlocked() {
        return this.blockingMod().isPresent();
    }

    /**
     * The log line telling that the feature is off and which installed mod id turned it off, or nothing when the
     * feature is not blocked.
     */
    public Optional<String> describe() {
        // A blocking mod is only chosen when KnownMod::isInstalled accepts it, and that requires
        // its installedId to be present. So orElseThrow never fires here.
        return this.blockingMod().map(blocked -> "%s: off (%s installed)"
                .formatted(this.feature, blocked.installedId().orElseThrow()));
    }

    /**
     * Emits {@link #describe()} of every conflict to the log, one line each.
     */
    public static void logBlocked(final IModLog logger) {
        for (var conflict : values()) {
            conflict.describe().ifPresent(message -> logger.info("%s", message));
        }
    }
}
