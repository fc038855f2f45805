/*
 * Checks weather fog in a dust storm. Each test boots into a dry, hot desert biome with sand
 * ground at height 64, a day time of 12500 and the weather simulation at full strength. With
 * weather fog on, rain draws the fog end far in and shifts the fog, sky and sunset colours toward
 * the sand's yellow. With weather fog off, the fog end and colour follow the game's own rain
 * values.
 */
package org.belnedex.dsurround.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.joml.Vector4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.BackgroundMusic;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.block.Blocks;

import org.belnedex.dsurround.Client;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.mixinutils.OptionalHook;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;

class FogHandlerTest {

    /// The stand-in's render distance, in blocks.
    private static final float RENDER_DISTANCE = 192F;

    private ClientLevel level;
    private GameRenderer renderer;

    @BeforeEach
    void bootInADesertAtSunset() {
        Main.boot();
        this.level = Minecraft.getInstance().level;
        this.renderer = Minecraft.getInstance().gameRenderer;
        // The desert music event gives the biome a BACKGROUND_MUSIC attribute alongside its
        // climate.
        final var music = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("music.overworld.desert"));
        // No precipitation, temperature 2 and downfall 0 make the biome dry.
        final Biome desert = new Biome(new Biome.ClimateSettings(false, 2F, Biome.TemperatureModifier.NONE, 0F), BiomeSpecialEffects.PLAIN,
                EnvironmentAttributeMap.EMPTY.with(EnvironmentAttributes.BACKGROUND_MUSIC, new BackgroundMusic(Optional.of(new Music(Holder.direct(music))))));
        this.level.setDefaultBiome(this.level.registerBiome(ResourceLocation.withDefaultNamespace("desert"), desert));
        this.level.setGround(64, Blocks.SAND.defaultBlockState());
        this.level.setDayTime(12500);
        ContainerManager.resolve(IWeatherSimulation.class).setStrength(1F);
    }

    @AfterEach
    void restore() {
        // Client.Config is shared between tests and the second test turns weather fog off, so the
        // flag is set back after each test.
        Client.Config.fogOptions.enableWeatherFog = true;
    }

    private static void tick(final int ticks) {
        for (int i = 0; i < ticks; i++)
            Main.tick();
    }

    private float fogEnd() {
        return this.renderer.fogRenderer.fogData().environmentalEnd;
    }

    @Test
    void aDustStormDrawsTheFogInAndTintsItAndTheSunsetTowardTheDust() {
        for (final OptionalHook hook : new OptionalHook[] { OptionalHook.SKY_TINT, OptionalHook.SUNSET_TINT, OptionalHook.FOG_TINT })
            assertEquals(OptionalHook.Status.APPLIED, hook.status(), hook.name());
        // Twenty dry ticks give the clear baseline: the fog ends at the full render distance in
        // its plain pale blue.
        tick(20);
        assertEquals(RENDER_DISTANCE, fogEnd());
        final Vector4f clearFog = new Vector4f(this.renderer.fogRenderer.fogColor());
        assertEquals(new Vector4f(0.75F, 0.85F, 1F, 1F), clearFog);
        final int clearSunset = this.renderer.skyRenderer.sunriseAndSunsetColor();
        final int clearSky = this.renderer.skyRenderer.skyColor();

        this.level.setRainLevel(1F);
        tick(60);

        // The fog end that vanilla's rain alone would give: the render distance scaled from 1
        // toward 0.75 by the simulation's rain level, 144 blocks at level 1.
        final float rainEnd = RENDER_DISTANCE * Mth.lerp(ContainerManager.resolve(IWeatherSimulation.class).rainLevel(1F), 1F, 0.75F);
        // The dust storm must pull the fog in past 30% of that, which is under about 43 blocks at
        // level 1.
        assertTrue(fogEnd() < rainEnd * 0.3F, fogEnd() + " of " + rainEnd);
        // Pale blue toward the sand's yellow: red overtakes blue.
        final Vector4f fog = this.renderer.fogRenderer.fogColor();
        assertTrue(fog.x > fog.z, fog.toString());
        final int sky = this.renderer.skyRenderer.skyColor();
        // Blue led red in the clear sky, so red now leading shows that the tint moved the sky.
        assertTrue(ARGB.redFloat(sky) > ARGB.blueFloat(sky) && ARGB.redFloat(clearSky) < ARGB.blueFloat(clearSky));
        // The orange glow turns yellow and fades.
        final int sunset = this.renderer.skyRenderer.sunriseAndSunsetColor();
        // Green rises by more than 0.1, turning the orange toward yellow.
        assertTrue(ARGB.greenFloat(sunset) > ARGB.greenFloat(clearSunset) + 0.1F);
        // Alpha drops below 60% of the clear sunset's, so the glow fades.
        assertTrue(ARGB.alphaFloat(sunset) < ARGB.alphaFloat(clearSunset) * 0.6F);
    }

    @Test
    void withWeatherFogOffADustStormLeavesTheFogAsTheGameHasIt() {
        Client.Config.fogOptions.enableWeatherFog = false;
        this.level.setRainLevel(1F);
        tick(60);

        // With weather fog off, only vanilla's rain scaling applies and the dust storm adds
        // nothing.
        assertEquals(RENDER_DISTANCE * Mth.lerp(ContainerManager.resolve(IWeatherSimulation.class).rainLevel(1F), 1F, 0.75F), fogEnd());
        // The stand-in greys the fog by 0.4 in full rain.
        final float grey = 1F - 0.4F;
        // Each colour channel is multiplied by 0.6, giving (0.45, 0.51, 0.6, 1), with alpha left
        // at 1.
        assertEquals(new Vector4f(0.75F * grey, 0.85F * grey, grey, 1F), this.renderer.fogRenderer.fogColor());
    }
}
