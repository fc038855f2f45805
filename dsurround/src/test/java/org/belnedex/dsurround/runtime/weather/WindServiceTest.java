/*
 * Tests wind in a booted client level with full rain, through WindService, Wind, SceneWind,
 * Shelter and DustStorms together. It checks that the steady wind is above a breeze, grows in a
 * thunderstorm, follows a set speed and bearing until that is cleared, and stops in a still
 * dimension. It also checks that a roof cuts exposure and that a desert biome raises the wind only
 * while dust storms are enabled. Every test boots a fresh game first, and restore() turns dust
 * storms back on.
 */
package org.belnedex.dsurround.runtime.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.attribute.BackgroundMusic;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;

import org.belnedex.dsurround.Client;
import org.belnedex.dsurround.config.libraries.IBiomeLibrary;
import org.belnedex.dsurround.lib.di.ContainerManager;

class WindServiceTest {

    private ClientLevel level;
    private WindService service;

    @BeforeEach
    void boot() {
        Main.boot();
        this.level = Minecraft.getInstance().level;
        this.level.setRainLevel(1F);
        // The same WindService instance that the ticks drive.
        this.service = ContainerManager.resolve(WindService.class);
    }

    @AfterEach
    void restore() {
        Client.Config.weatherOptions.enableDustStorms = true;
    }

    private static void tick(final int ticks) {
        for (int i = 0; i < ticks; i++)
            Main.tick();
    }

    @Test
    void theWindBlowsHarderInAThunderstormYieldsToAPinAndStopsWhereTheDimensionIsStill() {
        // Runs 400 ticks before the steady speed and bearing are read.
        tick(400);
        final Wind wind = this.service.wind();
        final float calm = this.service.steadySpeed();
        assertTrue(calm > Wind.BREEZE, "speed " + calm);
        // The bearing is a compass angle in [0, 360).
        assertTrue(wind.bearing() >= 0F && wind.bearing() < 360F);
        final double x = Minecraft.getInstance().player.getX(), z = Minecraft.getInstance().player.getZ();
        // At the player's position, the scene wind must push along at least one axis.
        assertTrue(SceneWind.x(x, z) != 0F || SceneWind.z(x, z) != 0F);

        this.level.setThunderLevel(1F);
        tick(400);
        // Thunder must raise the steady speed by over 20%. For example, a calm speed of 2.0 must
        // climb above 2.4.
        assertTrue(this.service.steadySpeed() > calm * 1.2F, calm + " -> " + this.service.steadySpeed());

        // Converts 50% to a speed and back; after five ticks it must still read 50, so ticking
        // does not override a set value.
        wind.setSpeed(Wind.speedOfPercent(50));
        wind.setBearing(90F);
        tick(5);
        assertEquals(50, Wind.percentOfFullStorm(wind.speed()));
        assertEquals(90F, wind.bearing(), 0.01F);
        // While the speed and bearing are set, the diagnostic text ends with "(set)".
        assertTrue(WindService.diagnosticText(wind).endsWith("(set)"));
        // Clearing releases the pin, and after five ticks the wind is no longer set.
        wind.clearSet();
        tick(5);
        assertFalse(wind.isSet());

        // In the Nether, one tick is enough to make the wind still, with zero speed and zero scene
        // wind.
        this.level.setDimensionType(DimensionType.NETHER);
        tick(1);
        assertTrue(this.service.isStill());
        assertEquals(0F, this.service.steadySpeed());
        assertEquals(0F, SceneWind.x(x, z));
        assertEquals(0F, SceneWind.z(x, z));
    }

    @Test
    void aRoofShelters() {
        final BlockPos open = new BlockPos(40, 64, 40);
        // This spot is far from the roof built below, so it is fully exposed.
        assertEquals(1F, Shelter.exposure(this.level, open));

        final BlockPos covered = new BlockPos(0, 64, 0);
        // Lays a 7 × 7 plank roof at y = 67 over x and z from −3 to 3, three blocks above the test
        // positions.
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++)
                this.level.setBlockAndUpdate(new BlockPos(dx, 67, dz), Blocks.OAK_PLANKS.defaultBlockState());
        assertTrue(Shelter.exposure(this.level, covered) < 0.1F, "under a roof: " + Shelter.exposure(this.level, covered));
        // Beside an opening, some weather reaches in.
        final float edge = Shelter.exposure(this.level, new BlockPos(3, 64, 0));
        // (3, 64, 0) sits under the roof's outer edge, so its exposure lies strictly between 0 and
        // 1.
        assertTrue(edge > 0F && edge < 1F, "at the edge: " + edge);
    }

    @Test
    void aDesertRaisesDustWhenDustStormsAreOn() {
        final var music = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("music.overworld.desert"));
        // Builds a hot biome with no precipitation and desert music, and makes it the level's
        // default biome so the player stands in it.
        final Biome desert = new Biome(new Biome.ClimateSettings(false, 2F, Biome.TemperatureModifier.NONE, 0F), BiomeSpecialEffects.PLAIN,
                EnvironmentAttributeMap.EMPTY.with(EnvironmentAttributes.BACKGROUND_MUSIC, new BackgroundMusic(Optional.of(new Music(Holder.direct(music))))));
        this.level.setDefaultBiome(this.level.registerBiome(ResourceLocation.withDefaultNamespace("desert"), desert));
        final IBiomeLibrary biomes = ContainerManager.resolve(IBiomeLibrary.class);
        final var options = Client.Config.weatherOptions;

        assertTrue(DustStorms.enabled(options));
        // Precipitation NONE together with this biome counts as dusty.
        assertTrue(DustStorms.isDusty(Biome.Precipitation.NONE, desert, biomes));
        assertEquals(DustStorms.SAND_COLOR, DustStorms.dustColor(desert, biomes));
        tick(400);
        final float dusty = this.service.steadySpeed();

        options.enableDustStorms = false;
        assertFalse(DustStorms.enabled(options));
        tick(400);
        // With dust storms off, the speed must fall below the dusty speed divided by 1.5. For
        // example, 3.0 must drop under 2.0.
        assertTrue(this.service.steadySpeed() < dusty / 1.5F, dusty + " -> " + this.service.steadySpeed());
    }
}
