/*
 * Checks that the config survives a round trip through its JSON file, out-of-range values are
 * clamped on load and an unreadable file is left as it is. It also checks that moved properties
 * are carried over from an old layout and that presets in a presets.json beside the config are
 * listed and applied. loaded builds a fresh Configuration and reads FILE into it. restore deletes
 * presets.json and saves the live Client.Config, so the next test starts from a normal file.
 */
package org.belnedex.dsurround.lib.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.main.Main;
import net.neoforged.fml.loading.FMLPaths;

import org.belnedex.dsurround.Client;
import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.commands.handlers.ConfigCommandHandler;

class ConfigurationDataTest {

    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("dsurround/dsurround.json");

    @BeforeEach
    void boot() {
        Main.boot();
    }

    @AfterEach
    void restore() throws IOException {
        Files.deleteIfExists(FILE.resolveSibling("presets.json"));
        Client.Config.save();
    }

    private static Configuration loaded() {
        final var config = new Configuration();
        ((ConfigurationData) config).load();
        return config;
    }

    @Test
    void theConfigRoundTripsThroughItsFileClampingWhatIsOutOfRange() throws IOException {
        final var written = new Configuration();
        written.weatherOptions.stormVariation = 45;
        written.weatherOptions.enableStormSimulation = false;
        // save writes these values to FILE, and each loaded call reads them back into a new
        // instance.
        written.save();
        assertEquals(45, loaded().weatherOptions.stormVariation);
        assertFalse(loaded().weatherOptions.enableStormSimulation);

        // Only two storm values are given. -5 clamps to 1, 500 to 100, the missing stormVariation
        // takes its default of 30, and the file is rewritten holding the clamped 100.
        Files.writeString(FILE, "{\"weatherOptions\": {\"minStormIntensity\": -5, \"maxStormIntensity\": 500}}");
        final var clamped = loaded().weatherOptions;
        assertEquals(1, clamped.minStormIntensity);
        assertEquals(100, clamped.maxStormIntensity);
        assertEquals(30, clamped.stormVariation);
        assertTrue(Files.readString(FILE).contains("\"maxStormIntensity\": 100"), Files.readString(FILE));

        // A file that can't be read is kept for the player to mend; the defaults stand.
        Files.writeString(FILE, "{ broken");
        // The broken file leaves the default of 100 in place and its text untouched.
        assertEquals(100, loaded().weatherOptions.maxStormIntensity);
        assertEquals("{ broken", Files.readString(FILE));
    }

    @ConfigPlacement(folderName = "dsurround", fileName = "moved.json")
    @TranslationRoot("dsurround.config")
    static final class Moved extends ConfigurationData {
        @Property
        final Storms storms = new Storms();

        static final class Storms {
            @Property
            @MovedFrom("weather.variation")
            int variation = 30;

            @Property
            @MovedFrom(value = "weather.storms", values = { "true=WILD", "false=OFF" })
            Kind kind = Kind.OFF;
        }

        enum Kind { OFF, WILD }
    }

    @Test
    void aMovedPropertyIsCarriedFromAnOldFile() throws IOException {
        final var file = FILE.resolveSibling("moved.json");
        Files.writeString(file, "{\"weather\": {\"variation\": 12, \"storms\": true}}");
        final var moved = new Moved();
        moved.load();
        assertEquals(12, moved.storms.variation);
        assertEquals(Moved.Kind.WILD, moved.storms.kind);
        // After load the values sit under storms, and the file is rewritten in the new layout
        // only; whitespace is stripped before comparing.
        assertEquals("{\"storms\":{\"variation\":12,\"kind\":\"WILD\"}}", Files.readString(file).replaceAll("\\s", ""));
        // Removed so the old-layout file does not linger for later runs.
        Files.delete(file);
    }

    @Test
    void presetsBesideTheConfigHideOrAddToTheModsAndReportWhatTheyCantApply() throws IOException {
        // One preset hides wild_storms. The other adds calm in group mine with two values: 400 for
        // maxStormIntensity and a weatherOptions.none that names no option.
        Files.writeString(FILE.resolveSibling("presets.json"), """
                [{"id": "wild_storms", "hidden": true},
                 {"id": "calm", "group": "mine", "values": {"weatherOptions.maxStormIntensity": 400, "weatherOptions.none": 1}}]""");
        final var config = loaded();
        // The listing shows the built-in feature presets without the hidden one, then the group
        // mine with calm.
        assertEquals("Presets: Features: vanilla_weather, dynamic_weather; mine: calm", ConfigCommandHandler.presets(config).getString());
        // Both values count as not applied, so the 400 is refused rather than clamped and
        // maxStormIntensity keeps 100.
        assertEquals("Loaded the preset calm; 2 of its values could not be applied (see the log).", ConfigCommandHandler.preset(config, "calm").getString());
        assertEquals(100, config.weatherOptions.maxStormIntensity);
    }
}
