/*
 * Checks that the mod's rain hooks take over vanilla's rain when the level is in full rain and the
 * weather simulation's strength is 0.3. Vanilla's rain particles, drawn rain and sounds give way
 * to the storm, and the fog end is scaled by the storm's strength. Turning off particle
 * precipitation and storm sounds in Client.Config then brings vanilla's rain back at the storm's
 * strength.
 */
package org.belnedex.dsurround.mixins.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.belnedex.dsurround.Client;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.mixinutils.OptionalHook;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;
import org.belnedex.dsurround.runtime.weather.StormSounds;

class RainHooksTest {

    /**
     * The storm strength set on the simulation; every expected volume, fog distance and particle
     * count below is derived from it.
     */
    private static final float STORM = 0.3F;

    @Test
    void vanillasRainTicksDrawsAndFogsAtTheStormsStrengthWithTheStormsSoundAndItsSplashesHiddenUnderParticleRain() throws Exception {
        Main.boot();
        final Minecraft mc = Minecraft.getInstance();
        // The game renderer, the level renderer, the weather and the level were loaded before the start's check.
        for (final OptionalHook hook : new OptionalHook[] { OptionalHook.PRECIPITATION, OptionalHook.PRECIPITATION_AHEAD, OptionalHook.STORM_RAIN })
            assertEquals(OptionalHook.Status.APPLIED, hook.status(), hook.name());
        final ClientLevel level = mc.level;
        level.setRainLevel(1F);
        // The strength differs from the level's rain level of 1, so the checks can tell which of
        // the two the hooks use.
        ContainerManager.resolve(IWeatherSimulation.class).setStrength(STORM);
        // The grass soaks up the particle rain, so each splash is vanilla's.
        for (int i = 0; i < 40; i++)
            Main.tick();

        // No vanilla RAIN splash particles appear while particle precipitation is on.
        assertTrue(level.particles().stream().noneMatch(p -> p.options() == ParticleTypes.RAIN));
        // Every sound played is the storm's rain sound, none of them vanilla's.
        assertTrue(level.sounds().stream().allMatch(s -> s.sound().location().equals(StormSounds.RAIN)));
        // The storm's sounds are defined where the game's sound manager looks them up.
        try (var in = new InputStreamReader(RainHooksTest.class.getResourceAsStream("/assets/dsurround/sounds.json"))) {
            final JsonObject sounds = JsonParser.parseReader(in).getAsJsonObject();
            // Both StormSounds ids must be keys in the mod's sounds.json, or the sound manager
            // could not resolve them.
            assertTrue(sounds.has(StormSounds.RAIN.getPath()) && sounds.has(StormSounds.DUST.getPath()), sounds::toString);
        }
        // Vanilla's rain volume of 0.2, scaled by the storm's calm share at 0.3.
        assertEquals(0.2F * StormSounds.calmShare(STORM), level.sounds().getLast().volume());
        // Vanilla's rain is not drawn at all while particle rain is on.
        assertEquals(0F, mc.levelRenderer.weatherEffectRenderer.drawnRainLevel());
        // The fog end is 192 blocks scaled by lerp(0.3, 1, 0.75) = 0.925, which gives 177.6
        // blocks.
        assertEquals(192F * Mth.lerp(STORM, 1F, 0.75F), mc.gameRenderer.fogRenderer.fogData().environmentalEnd);

        Client.Config.weatherOptions.enableParticlePrecipitation = false;
        Client.Config.weatherOptions.enableStormSounds = false;
        // Clearing both lists means only the next tick's particles and sounds are counted.
        level.particles().clear();
        level.sounds().clear();
        Main.tick();

        // Vanilla's splash count scaled by strength: ceil(10 * 0.3) = 3 RAIN particles.
        assertEquals(Mth.ceil(10 * STORM), level.particles().stream().filter(p -> p.options() == ParticleTypes.RAIN).count());
        // Vanilla's rain is drawn again, at 0.3 rather than at the level's 1.
        assertEquals(STORM, mc.levelRenderer.weatherEffectRenderer.drawnRainLevel());
        assertEquals(SoundEvents.WEATHER_RAIN, level.sounds().getFirst().sound());
        // The vanilla rain sound plays at its full 0.2 volume, not at the storm's scaled volume.
        assertEquals(0.2F, level.sounds().getFirst().volume());
    }
}
