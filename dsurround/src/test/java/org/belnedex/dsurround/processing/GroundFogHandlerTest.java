/*
 * Checks the ground fog handler through its diagnostics line and its private GroundFogField. A
 * warm, damp swamp at dawn grows fog whose ground height follows a block placed under the camera
 * and whose light follows a torch at the next tick. Under Fabulous graphics the fog is drawn in
 * three timed passes. In a dry desert there is no fog until a thickness is forced, and clearing it
 * removes the fog again.
 */
package org.belnedex.dsurround.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.block.Blocks;

import org.belnedex.dsurround.effects.groundfog.GroundFogField;
import org.belnedex.dsurround.effects.groundfog.GroundFogVolume;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.ICollectDiagnostics;
import org.belnedex.dsurround.lib.di.ContainerManager;

class GroundFogHandlerTest {

    /**
     * Captures the foggy cell count, the peak density and the ground Y; for example "120 cells,
     * peak 0.95, ground Y 64.0" gives 120, 0.95 and 64.0.
     */
    private static final Pattern LINE = Pattern.compile("(\\d+) cells, peak ([\\d.]+), ground Y ([\\d.]+)");

    private GroundFogHandler handler;
    private ClientLevel level;

    @BeforeEach
    void boot() {
        Main.boot();
        this.handler = ContainerManager.resolve(GroundFogHandler.class);
        this.level = Minecraft.getInstance().level;
        // Day time 0 is the dawn the swamp test relies on.
        this.level.setDayTime(0);
    }

    /**
     * Registers the biome under the id and makes it the level's default, so every column reads it.
     */
    private void biome(final String id, final boolean precipitation, final float temperature, final float downfall) {
        this.level.setDefaultBiome(this.level.registerBiome(ResourceLocation.parse(id),
                new Biome(new Biome.ClimateSettings(precipitation, temperature, Biome.TemperatureModifier.NONE, downfall),
                        BiomeSpecialEffects.PLAIN, EnvironmentAttributeMap.EMPTY)));
        // The first frame places the camera.
        Main.tick();
    }

    /// The foggy cells, the peak density and the ground height under the camera, from the diagnostics line.
    private static Matcher fog() {
        final CollectDiagnosticsEvent event = new CollectDiagnosticsEvent();
        ICollectDiagnostics.EVENT.raise().onCollect(event);
        final String line = event.getSectionText(CollectDiagnosticsEvent.Section.Systems).stream()
                .filter(l -> l.startsWith("Ground fog:")).findFirst().orElseThrow();
        final Matcher matcher = LINE.matcher(line);
        // find is used rather than matches, so other text may surround the three values; a line
        // without them fails the test.
        assertTrue(matcher.find(), line);
        return matcher;
    }

    private GroundFogField field() throws ReflectiveOperationException {
        final var field = GroundFogHandler.class.getDeclaredField("field");
        field.setAccessible(true);
        // Reads the private field by reflection; renaming it makes this throw
        // NoSuchFieldException.
        return (GroundFogField) field.get(this.handler);
    }

    @Test
    void aDampLowlandAtDawnGrowsFogThatFollowsItsBlocksAndLightAndIsDrawnInThreePasses() throws ReflectiveOperationException {
        biome("minecraft:swamp", true, 0.8F, 0.9F);
        // A second tick grows the fog after the first one placed the camera.
        Main.tick();
        assertTrue(Integer.parseInt(fog().group(1)) > 0);
        assertTrue(Float.parseFloat(fog().group(2)) >= 0.9F);
        // The ground under the camera is the level's surface at 64.
        assertEquals(64F, Float.parseFloat(fog().group(3)));

        // A block set under the camera raises its column at the next tick.
        this.level.setBlockAndUpdate(new BlockPos(0, 64, 0), Blocks.STONE.defaultBlockState());
        Main.tick();
        // Stone at y 64 lifts the ground to 65.
        assertEquals(65F, Float.parseFloat(fog().group(3)));

        // A torch lights the next column without changing it; that column is read again at once.
        final int middle = field().radius();
        // Light values are packed, and bits 4 to 7, read with >> 4 & 0xF, hold the level checked
        // here.
        final int before = field().light(middle + 4, middle);
        this.level.setBlockAndUpdate(new BlockPos(3, 64, 0), Blocks.TORCH.defaultBlockState());
        Main.tick();
        // Those bits start at 0 and read 13 once the torch is placed.
        assertEquals(0, before >> 4 & 0xF);
        assertEquals(13, field().light(middle + 4, middle) >> 4 & 0xF);

        // The mode is switched to Fabulous for this call and set back to Fancy in finally, even if
        // the render throws.
        Minecraft.getInstance().options.graphicsMode().set(GraphicsStatus.FABULOUS);
        try {
            this.handler.renderAfterWeather();
        } finally {
            Minecraft.getInstance().options.graphicsMode().set(GraphicsStatus.FANCY);
        }
        // Each of the three pass timers, march, smooth and composite, has now recorded a time.
        assertFalse(Double.isNaN(GroundFogVolume.MARCH_TIMER.getCpuMSecs()));
        assertFalse(Double.isNaN(GroundFogVolume.SMOOTH_TIMER.getCpuMSecs()));
        assertFalse(Double.isNaN(GroundFogVolume.COMPOSITE_TIMER.getCpuMSecs()));
    }

    @Test
    void aPinnedThicknessMakesFogWhereTheWeatherGivesNoneUntilCleared() {
        // A desert with no precipitation, temperature 2 and downfall 0, where the weather alone
        // makes no fog.
        biome("minecraft:desert", false, 2.0F, 0F);
        Main.tick();
        assertEquals(0, Integer.parseInt(fog().group(1)));

        this.handler.setForced(0.5F);
        Main.tick();
        assertEquals(Optional.of(0.5F), this.handler.forced());
        assertTrue(Integer.parseInt(fog().group(1)) > 0);
        // The forced 0.5 becomes the peak density, within 0.001.
        assertEquals(0.5F, Float.parseFloat(fog().group(2)), 0.001F);

        // Clearing leaves forced() empty, and the next tick returns to no fog.
        this.handler.clearForced();
        Main.tick();
        assertEquals(Optional.empty(), this.handler.forced());
        assertEquals(0, Integer.parseInt(fog().group(1)));
    }
}
