package org.belnedex.dsurround;

import org.belnedex.dsurround.config.GroundFogQuality;
import org.belnedex.dsurround.lib.config.ConfigPlacement;
import org.belnedex.dsurround.lib.config.ConfigurationData;
import org.belnedex.dsurround.lib.config.IntegerRange;
import org.belnedex.dsurround.lib.config.Property;
import org.belnedex.dsurround.lib.config.Slider;
import org.belnedex.dsurround.lib.config.TranslationRoot;

/// The mod's settings, in option groups; each handler reads the group it needs.
@ConfigPlacement(folderName = Constants.MOD_ID, fileName = "dsurround.json")
@TranslationRoot("dsurround.config")
public final class Configuration extends ConfigurationData {

    @Property
    public final WeatherOptions weatherOptions = new WeatherOptions();

    @Property
    public final EnhancedSounds enhancedSounds = new EnhancedSounds();

    @Property
    public final Diagnostics diagnostics = new Diagnostics();

    public static final class WeatherOptions {
        @Property
        public boolean enableStormSimulation = true;

        @Property
        @IntegerRange(min = 1, max = 100)
        @Slider(min = 1, max = 100)
        public int minStormIntensity = 20;

        @Property
        @IntegerRange(min = 1, max = 100)
        @Slider(min = 1, max = 100)
        public int maxStormIntensity = 100;

        @Property
        @IntegerRange(min = 0, max = 100)
        @Slider(min = 0, max = 100)
        public int stormVariation = 30;

        @Property
        public boolean enableParticlePrecipitation = true;

        @Property
        @IntegerRange(min = 4, max = 32)
        @Slider(min = 4, max = 32)
        public int precipitationRange = 12;

        @Property
        public boolean enableDustStorms = true;

        @Property
        public boolean enableGroundFog = true;

        @Property
        public GroundFogQuality groundFogQuality = GroundFogQuality.MEDIUM;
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
}
