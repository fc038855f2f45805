/*
 * Holds the mod's settings, stored as dsurround.json in the mod's folder, with translation keys
 * under dsurround.config. Each top-level @Property is a final group object created once, so
 * references to a group never change and edits land in place. Numeric fields carry a stored range
 * and a slider with the same bounds. Client registers WeatherOptions, EnhancedSounds and
 * Diagnostics as singletons, so resolving them yields these same objects.
 */
package org.belnedex.dsurround;

import org.belnedex.dsurround.config.ClockStyle;
import org.belnedex.dsurround.config.GroundFogQuality;
import org.belnedex.dsurround.config.MarginPosition;
import org.belnedex.dsurround.config.WatchStyle;
import org.belnedex.dsurround.lib.config.ConfigPlacement;
import org.belnedex.dsurround.lib.config.ConfigurationData;
import org.belnedex.dsurround.lib.config.DoubleRange;
import org.belnedex.dsurround.lib.config.DoubleSlider;
import org.belnedex.dsurround.lib.config.IntegerRange;
import org.belnedex.dsurround.lib.config.Property;
import org.belnedex.dsurround.lib.config.Slider;
import org.belnedex.dsurround.lib.config.TranslationRoot;

/// The mod's settings, in option groups; each handler reads the group it needs.
@ConfigPlacement(folderName = Constants.MOD_ID, fileName = "dsurround.json")
@TranslationRoot("dsurround.config")
public final class Configuration extends ConfigurationData {

    /**
     * Final, so the singleton registered from this field stays the live object as settings change.
     */
    @Property
    public final WeatherOptions weatherOptions = new WeatherOptions();

    @Property
    public final FogOptions fogOptions = new FogOptions();

    @Property
    public final EnhancedSounds enhancedSounds = new EnhancedSounds();

    @Property
    public final Diagnostics diagnostics = new Diagnostics();

    @Property
    public final ScaryContent scaryContent = new ScaryContent();

    @Property
    public final CompassAndClockOptions compassAndClockOptions = new CompassAndClockOptions();

    @Property
    public final FireflyOptions fireflyOptions = new FireflyOptions();

    @Property
    public final FlameJetOptions flameJetOptions = new FlameJetOptions();

    public static final class WeatherOptions {
        @Property
        public boolean enableStormSimulation = true;

        /**
         * Bounded 1 to 100 on its own; the maximum below has the same range and is checked
         * separately.
         */
        @Property
        @IntegerRange(min = 1, max = 100)
        @Slider(min = 1, max = 100)
        public int minStormIntensity = 20;

        @Property
        @IntegerRange(min = 1, max = 100)
        @Slider(min = 1, max = 100)
        public int maxStormIntensity = 100;

        /**
         * Ranges from 0 to 100; at 0 the value allows no variation.
         */
        @Property
        @IntegerRange(min = 0, max = 100)
        @Slider(min = 0, max = 100)
        public int stormVariation = 30;

        @Property
        public boolean enableParticlePrecipitation = true;

        /**
         * Bounded 4 to 32, with a default of 12.
         */
        @Property
        @IntegerRange(min = 4, max = 32)
        @Slider(min = 4, max = 32)
        public int precipitationRange = 12;

        @Property
        public boolean enableDustStorms = true;

        @Property
        public boolean enableDynamicClouds = true;

        @Property
        @IntegerRange(min = 4, max = 32)
        @Slider(min = 4, max = 32)
        public int cloudDistance = 16;

        @Property
        @IntegerRange(min = 0, max = 100)
        @Slider(min = 0, max = 100)
        public int precipitationDensity = 100;

        /**
         * Ranges from 50 to 200 around the default of 100; the snowflake scale below uses the same
         * bounds.
         */
        @Property
        @IntegerRange(min = 50, max = 200)
        @Slider(min = 50, max = 200)
        public int rainDropScale = 100;

        @Property
        @IntegerRange(min = 50, max = 200)
        @Slider(min = 50, max = 200)
        public int snowflakeScale = 100;

        @Property
        @IntegerRange(min = 0, max = 100)
        @Slider(min = 0, max = 100)
        public int rainTint = 15;

        @Property
        public boolean enableAfterRainDrips = true;

        @Property
        public boolean enableWindowStreaks = true;

        @Property
        public boolean enableSnowOnSides = true;

        @Property
        public boolean enableStormSounds = true;

        @Property
        public boolean enableGroundFog = true;

        /**
         * MEDIUM runs the fog march at half the screen's size, with at most 24 steps per ray; LOW
         * uses a quarter with 16 steps, and HIGH the full size with 32.
         */
        @Property
        public GroundFogQuality groundFogQuality = GroundFogQuality.MEDIUM;
    }

    public static final class FogOptions {
        @Property
        public boolean enableWeatherFog = true;
    }

    public static final class EnhancedSounds {
        @Property
        public boolean enableEnhancedSounds = true;

        @Property
        public boolean enableVoiceChatProcessing = true;
    }

    public static final class Diagnostics {
        @Property
        public boolean voiceChatHearSelf = false;
    }

    public static final class ScaryContent {
        @Property
        public boolean allowLightning = true;

        public boolean lightningAllowed() {
            return this.allowLightning;
        }
    }

    public static final class CompassAndClockOptions {
        /**
         * TEXT_AND_WATCH shows both the time as text and the watch; NONE hides the clock overlay.
         */
        @Property
        public ClockStyle clockStyle = ClockStyle.TEXT_AND_WATCH;

        @Property
        public WatchStyle watchStyle = WatchStyle.GOLD;

        /**
         * When false, the margin position below is not used.
         */
        @Property
        public boolean showInMargin = false;

        /**
         * The slider moves in steps of 0.25 from 0.5 to 2.0, which gives seven positions: 0.5,
         * 0.75, 1.0, 1.25, 1.5, 1.75 and 2.0.
         */
        @Property
        @DoubleRange(min = 0.5, max = 2.0)
        @DoubleSlider(min = 0.5, max = 2.0, step = 0.25)
        public double scale = 1.0;

        /**
         * BOTTOM_RIGHT is horizontal 1 and vertical 1; it is not a centre edge, so the compass and
         * watch stack one above the other.
         */
        @Property
        public MarginPosition marginPosition = MarginPosition.BOTTOM_RIGHT;
    }

    /**
     * Fireflies and flame jets each have their own enableLight, so one can be turned off without
     * the other.
     */
    public static final class FireflyOptions {
        @Property
        public boolean enableLight = true;
    }

    public static final class FlameJetOptions {
        @Property
        public boolean enableLight = true;
    }
}
