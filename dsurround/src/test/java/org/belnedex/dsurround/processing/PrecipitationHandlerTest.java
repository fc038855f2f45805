/*
 * Tests the precipitation handler on a booted client world in full rain. Each test reshapes the
 * world (blocks, biome, ground or config), ticks the game, then checks the result two ways:
 * through the counts in the "Precipitation:" line the handler adds to the Systems diagnostics
 * section, and through the particles and sounds the level holds. The BeforeEach sets rain level 1
 * and resolves the handler from the container. The AfterEach turns particle precipitation back on,
 * because one test switches that static config flag off and later tests would otherwise see it
 * off.
 */
package org.belnedex.dsurround.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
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

import org.belnedex.dsurround.Client;
import org.belnedex.dsurround.effects.precipitation.PrecipitationShaders;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.ICollectDiagnostics;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.runtime.weather.DustStorms;
import org.belnedex.dsurround.runtime.weather.StormSounds;

class PrecipitationHandlerTest {

    /**
     * The five capture groups are, in order, drops, dust, damp spots, snow flecks and window
     * streaks. The number after the slash and the trailing text after "range 12" are matched but
     * not captured.
     */
    private static final Pattern COUNTS = Pattern.compile(
            "Precipitation: (\\d+)/\\d+ drops \\((\\d+) dust\\), (\\d+) damp spots, (\\d+) snow flecks, (\\d+) window streaks, range 12.*");

    private ClientLevel level;
    private PrecipitationHandler handler;

    @BeforeEach
    void boot() {
        Main.boot();
        this.level = Minecraft.getInstance().level;
        // Every test starts in full rain; the leaves test sets this back to 0 to see what happens
        // after the rain.
        this.level.setRainLevel(1F);
        this.handler = ContainerManager.resolve(PrecipitationHandler.class);
    }

    @AfterEach
    void restore() {
        // The config is static and shared across tests, so the flag is restored here even when the
        // test that clears it fails partway.
        Client.Config.weatherOptions.enableParticlePrecipitation = true;
    }

    /**
     * Runs Main.tick the given number of times; a count of zero runs none.
     */
    private static void tick(final int ticks) {
        for (int i = 0; i < ticks; i++)
            Main.tick();
    }

    /**
     * Raises the diagnostics event on a fresh event and returns the first Systems line that starts
     * with "Precipitation:". If the handler reported no such line, orElseThrow fails the test.
     */
    private static String line() {
        final CollectDiagnosticsEvent event = new CollectDiagnosticsEvent();
        ICollectDiagnostics.EVENT.raise().onCollect(event);
        return event.getSectionText(CollectDiagnosticsEvent.Section.Systems).stream()
                .filter(l -> l.startsWith("Precipitation:")).findFirst().orElseThrow();
    }

    /// The drops, dust, damp spots, snow flecks and window streaks of the diagnostics line.
    private static int[] counts(final String line) {
        final Matcher m = COUNTS.matcher(line);
        // The whole line is the assertion message, so a format mismatch shows the text that failed
        // to parse.
        assertTrue(m.matches(), line);
        return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)) };
    }

    private long particles(final Object type) {
        // Compares by identity with the given options object, for example ParticleTypes.RAIN, and
        // counts every particle the level holds with those options.
        return this.level.particles().stream().filter(p -> p.options() == type).count();
    }

    @Test
    void rainFallsAroundThePlayerLandsAsDampSpotsSplashesAndWindowStreaksAndIsDrawnEachFrame() {
        // Stone beside the grass: rain splashes on it and soaks into the grass. A wall of panes.
        for (int x = 1; x <= 12; x++)
            for (int z = -12; z <= 12; z++)
                this.level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
        // Three rows of glass panes, three blocks high (y 64 to 66), at x = -4 and at z = -4 and z
        // = 4. They give the rain windows to streak.
        for (int i = -10; i <= 10; i++)
            for (int y = 64; y <= 66; y++) {
                this.level.setBlockAndUpdate(new BlockPos(-4, y, i), Blocks.GLASS_PANE.defaultBlockState());
                this.level.setBlockAndUpdate(new BlockPos(i, y, -4), Blocks.GLASS_PANE.defaultBlockState());
                this.level.setBlockAndUpdate(new BlockPos(i, y, 4), Blocks.GLASS_PANE.defaultBlockState());
            }
        // 200 ticks let the field fill before it is measured.
        tick(200);

        final String line = line();
        final int[] counts = counts(line);
        assertTrue(counts[0] > 0, line);
        // In the default climate no drop is dust and no snow falls.
        assertEquals(0, counts[1], line);
        assertTrue(counts[2] > 0, line);
        assertEquals(0, counts[3], line);
        assertTrue(counts[4] > 0, line);
        assertTrue(particles(ParticleTypes.RAIN) > 0);
        // The line must report the field as built ahead.
        assertTrue(line.contains(", built ahead "), line);
        // A timer count above zero shows the drop shader pass ran at least once during the ticks.
        assertTrue(PrecipitationShaders.DROPS_TIMER.getCount() > 0);
    }

    @Test
    void rainSplashesOnTopOfAShapeOnlyWhereTheShapeIs() {
        // Fence gates along x: their collision box spans the whole block in x, only 6-10 of 16 in z.
        for (int x = -12; x <= 12; x++)
            for (int z = -12; z <= 12; z++)
                this.level.setBlockAndUpdate(new BlockPos(x, 64, z), Blocks.OAK_FENCE_GATE.defaultBlockState());
        // The gates sit at y 64, so splashes can land either on their 1.5-high collision top or on
        // the 1-high cell top.
        tick(100);

        final var splashes = this.level.particles().stream().filter(p -> p.options() == ParticleTypes.RAIN).toList();
        assertTrue(splashes.size() > 0);
        for (final var p : splashes) {
            // fz is the fractional z of a splash. Only where 0.375 <= fz <= 0.625 (6/16 to 10/16)
            // is there gate shape, so the splash sits at 64 + 1.5 = 65.5; elsewhere it lands at
            // 65. For example, z = 3.5 gives fz 0.5 and y 65.5, while z = 3.2 gives fz 0.2 and y
            // 65.
            final double fz = p.z() - Math.floor(p.z());
            assertEquals(fz >= 0.375 && fz <= 0.625 ? 65.5 : 65, p.y(), 1e-9, p.toString());
        }
    }

    @Test
    void inTheColdTheDropsAreSnowThatLeavesFlecks() {
        // A biome with precipitation, temperature 0 and downfall 0.5 becomes the default, so the
        // drops fall as snow.
        this.level.setDefaultBiome(this.level.registerBiome(ResourceLocation.withDefaultNamespace("snowy_plains"),
                new Biome(new Biome.ClimateSettings(true, 0F, Biome.TemperatureModifier.NONE, 0.5F), BiomeSpecialEffects.PLAIN, EnvironmentAttributeMap.EMPTY)));
        tick(200);

        final String line = line();
        final int[] counts = counts(line);
        assertTrue(counts[0] > 0, line);
        // Snow makes no damp spots, only flecks.
        assertEquals(0, counts[2], line);
        assertTrue(counts[3] > 0, line);
    }

    @Test
    void inADesertStormTheDropsAreDustOfTheGroundsColor() {
        final var music = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("music.overworld.desert"));
        // The assertions below expect this hot, dry climate (temperature 2, downfall 0, no
        // precipitation) carrying the desert music to produce a dust storm.
        final Biome desert = new Biome(new Biome.ClimateSettings(false, 2F, Biome.TemperatureModifier.NONE, 0F), BiomeSpecialEffects.PLAIN,
                EnvironmentAttributeMap.EMPTY.with(EnvironmentAttributes.BACKGROUND_MUSIC, new BackgroundMusic(Optional.of(new Music(Holder.direct(music))))));
        this.level.setDefaultBiome(this.level.registerBiome(ResourceLocation.withDefaultNamespace("desert"), desert));
        // Red sand as the ground at y 64 is what the regional dust color is compared against.
        this.level.setGround(64, Blocks.RED_SAND.defaultBlockState());
        tick(60);

        final String line = line();
        final int[] counts = counts(line);
        assertTrue(counts[1] > 0, line);
        // Every drop is dust: the drop count equals the dust count.
        assertEquals(counts[0], counts[1], line);
        assertEquals(DustStorms.RED_SAND_COLOR, this.handler.regionalDustColor());
        // The storm's dust sound must be among the sounds the level is playing.
        assertTrue(this.level.sounds().stream().anyMatch(s -> s.sound().location().equals(StormSounds.DUST)));
    }

    @Test
    void withParticlePrecipitationOffTheFieldEmptiesAndStaysEmpty() {
        tick(20);
        assertTrue(counts(line())[0] > 0);

        // After switching particle precipitation off, 20 ticks later the line reads "vanilla" and
        // the dust color is -1.
        Client.Config.weatherOptions.enableParticlePrecipitation = false;
        tick(20);
        assertTrue(line().startsWith("Precipitation: vanilla"));
        assertEquals(-1, this.handler.regionalDustColor());
        // Switched back on without ticking, the line already shows 0 drops, so the field was
        // emptied while off and has not refilled.
        Client.Config.weatherOptions.enableParticlePrecipitation = true;
        assertEquals(0, counts(line())[0]);
    }

    @Test
    void afterTheRainLeavesDripFromTheirUndersides() {
        for (int x = -12; x <= 12; x++)
            for (int z = -12; z <= 12; z++)
                this.level.setBlockAndUpdate(new BlockPos(x, 70, z), Blocks.OAK_LEAVES.defaultBlockState());
        tick(20);
        // Stopping the rain and clearing the particles means every drip counted afterwards was
        // made after the rain ended.
        this.level.setRainLevel(0F);
        this.level.particles().clear();
        tick(40);

        assertTrue(particles(ParticleTypes.DRIPPING_WATER) > 0);
        // Drips appear just below the leaves' underside at y 70, between 69.9 and 70.
        assertTrue(this.level.particles().stream().filter(p -> p.options() == ParticleTypes.DRIPPING_WATER)
                .allMatch(p -> p.y() > 69.9 && p.y() < 70));
    }

    @Test
    void theDensityIsTheScaleTimesTheParticleSetting() {
        // At scale 100 with ALL particles the density is exactly 1. The other two cases pin the
        // result for a lower and a higher scale under reduced particle settings.
        assertEquals(1F, PrecipitationHandler.density(100, ParticleStatus.ALL));
        assertEquals(0.25F, PrecipitationHandler.density(50, ParticleStatus.DECREASED));
        assertEquals(0.25F, PrecipitationHandler.density(150, ParticleStatus.MINIMAL));
    }
}
