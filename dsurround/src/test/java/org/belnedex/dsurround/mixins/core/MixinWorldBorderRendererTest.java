/*
 * Checks that the weather-pass hook on the world border renderer drives both the ground fog and
 * the lightning. After boot the GROUND_FOG hook must report APPLIED, and a swamp at dawn makes the
 * fog volume's march timer record a time within three frames. A ground strike forced in rain must
 * then show up as drawn on the diagnostics Lightning line.
 */
package org.belnedex.dsurround.mixins.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;

import org.belnedex.dsurround.effects.groundfog.GroundFogVolume;
import org.belnedex.dsurround.effects.lightning.Strike;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.ICollectDiagnostics;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.mixinutils.OptionalHook;
import org.belnedex.dsurround.processing.LightningHandler;

class MixinWorldBorderRendererTest {

    /**
     * Raises the diagnostics event into a new collector and returns the first Systems line
     * starting with the given prefix; orElseThrow fails the test if no system wrote one.
     */
    private static String line(final String start) {
        final CollectDiagnosticsEvent event = new CollectDiagnosticsEvent();
        ICollectDiagnostics.EVENT.raise().onCollect(event);
        return event.getSectionText(CollectDiagnosticsEvent.Section.Systems).stream().filter(l -> l.startsWith(start)).findFirst().orElseThrow();
    }

    @Test
    void theWeatherPassDrawsTheGroundFogAndTheLightning() {
        Main.boot();
        assertEquals(OptionalHook.Status.APPLIED, OptionalHook.GROUND_FOG.status());

        final var level = Minecraft.getInstance().level;
        level.setDayTime(0);
        // A swamp with precipitation, temperature 0.8 and downfall 0.9 is set as the level's
        // default biome, so the camera stands in it.
        level.setDefaultBiome(level.registerBiome(ResourceLocation.parse("minecraft:swamp"),
                new Biome(new Biome.ClimateSettings(true, 0.8F, Biome.TemperatureModifier.NONE, 0.9F), BiomeSpecialEffects.PLAIN, EnvironmentAttributeMap.EMPTY)));
        // NaN means the march timer has never timed a pass, so the later check proves the ticks
        // drew the fog.
        assertTrue(Double.isNaN(GroundFogVolume.MARCH_TIMER.getCpuMSecs()));
        for (int i = 0; i < 3; i++)
            Main.tick();
        // Without Fabulous graphics the fog is drawn just before the weather pass.
        assertFalse(Double.isNaN(GroundFogVolume.MARCH_TIMER.getCpuMSecs()), line("Ground fog:"));

        // A ground strike is drawn in the frame's weather pass.
        level.setRainLevel(1F);
        Main.tick();
        // strikeNow returns true when the strike is accepted; the following tick's frame is what
        // draws it.
        assertTrue(ContainerManager.resolve(LightningHandler.class).strikeNow(Strike.Kind.GROUND));
        Main.tick();
        // One strike and one drawn shows the weather pass rendered it, not just that the handler
        // counted it.
        assertTrue(line("Lightning:").endsWith("1 strike(s), 1 drawn"), line("Lightning:"));
    }
}
