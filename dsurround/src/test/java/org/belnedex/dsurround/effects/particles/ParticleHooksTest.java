/*
 * Ticks the launcher with particles added to the engine, then inspects the draws the device's
 * command encoder recorded, grouped by render pass label. These checks cover lava droplet streaks,
 * the fabulous depth-then-colour flame layer and point lights. Other tests compare how far
 * wind-blown smoke moves downwind, projecting its travel onto the wind direction. Flame lights and
 * the graphics mode are shared settings, so restore resets them after each test.
 */
package org.belnedex.dsurround.effects.particles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.state.QuadParticleRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.Blocks;

import org.belnedex.dsurround.Client;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.mixinutils.OptionalHook;
import org.belnedex.dsurround.runtime.weather.Wind;
import org.belnedex.dsurround.runtime.weather.WindService;

class ParticleHooksTest {

    private Minecraft mc;
    private ClientLevel level;

    @BeforeEach
    void boot() {
        Main.boot();
        this.mc = Minecraft.getInstance();
        this.level = this.mc.level;
    }

    @AfterEach
    void restore() {
        // Tests turn flame lights off and switch to FABULOUS, so both go back to true and FANCY
        // for the next test.
        Client.Config.flameJetOptions.enableLight = true;
        this.mc.options.graphicsMode().set(GraphicsStatus.FANCY);
    }

    private Particle add(final Particle particle) {
        // Returns the particle so a test can keep it, extract it by hand or remove it later.
        this.mc.particleEngine.add(particle);
        return particle;
    }

    /// The draws of this frame's render passes of that name.
    private static List<RenderPass.Draw> draws(final String pass) {
        // Gathers, in order, the draws of every pass with exactly this label. An empty list means
        // no pass of that name drew in the frame.
        return RenderSystem.getDevice().createCommandEncoder().passes().stream()
                .filter(p -> p.label().equals(pass)).flatMap(p -> p.draws().stream()).toList();
    }

    @Test
    void aLavaDropletsStreakIsDrawnByTheParticleHookAndReleasedAtFrameEnd() {
        final Particle droplet = add(LavaDroplet.create(this.level, 0.5, 80, 0.5, 0.05, 0, 0));
        Main.tick();
        final var flame = SoftParticles.FLAME_SHADER.pipeline();
        // Without fabulous graphics, one droplet gives one flame-pipeline draw of 6 in both the
        // Particles pass and the streak pass, and nothing in the depth pass.
        assertEquals(List.of(new RenderPass.Draw(flame, 6)), draws("Particles"));
        assertEquals(List.of(new RenderPass.Draw(flame, 6)), draws("Dynamic Surroundings streaks"));
        assertTrue(draws("Dynamic Surroundings streak depth").isEmpty());

        // A streak queued in a frame whose particle pass never comes is dropped at its end
        ((LavaDroplet) droplet).extract(new QuadParticleRenderState(), this.mc.gameRenderer.getMainCamera(), 0F);
        droplet.remove();
        Main.tick();
        assertTrue(draws("Dynamic Surroundings streaks").isEmpty());

        add(LavaDroplet.create(this.level, 0.5, 80, 0.5, 0.05, 0, 0));
        Main.tick();
        assertEquals(List.of(new RenderPass.Draw(flame, 6)), draws("Dynamic Surroundings streaks"));
    }

    @Test
    void withFabulousGraphicsTheFlameLayerLaysItsDepthBeforeItsColour() {
        this.mc.options.graphicsMode().set(GraphicsStatus.FABULOUS);
        add(LavaDroplet.create(this.level, 0.5, 80, 0.5, 0.05, 0, 0));
        Main.tick();
        final var depth = new RenderPass.Draw(SoftParticles.FLAME_DEPTH_SHADER.pipeline(), 6);
        final var colour = new RenderPass.Draw(SoftParticles.FLAME_FABULOUS_SHADER.pipeline(), 6);
        // Under FABULOUS the Particles pass holds the depth draw, then the colour draw, and each
        // also appears alone in its own labelled pass.
        assertEquals(List.of(depth, colour), draws("Particles"));
        assertEquals(List.of(depth), draws("Dynamic Surroundings streak depth"));
        assertEquals(List.of(colour), draws("Dynamic Surroundings streaks"));
    }

    @Test
    void aLavaDropletTurnsToSmokeOnTheGround() {
        // The droplet starts at y 64.5 moving down 0.2 a tick. After five ticks it is dead and the
        // level's latest particle is SMOKE.
        final Particle droplet = add(LavaDroplet.create(this.level, 0.5, 64.5, 0.5, 0, -0.2, 0));
        for (int i = 0; i < 5; i++)
            Main.tick();
        assertFalse(droplet.isAlive());
        assertEquals(ParticleTypes.SMOKE, this.level.particles().getLast().options());
    }

    @Test
    void aFlameLightsItsSurroundingsOnlyWhileFlameLightsAreOn() {
        add(LavaDroplet.create(this.level, 0.5, 80, 0.5, 0.05, 0, 0));
        add(FlameTongue.create(this.level, 2.5, 65, 0.5, 0, 0, 0, 1F, true));
        Main.tick();
        // With flame lights on, the frame has exactly one draw with the point-light shader.
        assertEquals(List.of(new RenderPass.Draw(PointLights.SHADER.pipeline(), 6)), draws("Dynamic Surroundings point lights"));

        Client.Config.flameJetOptions.enableLight = false;
        add(FlameTongue.create(this.level, 2.5, 65, 0.5, 0, 0, 0, 1F, true));
        Main.tick();
        assertTrue(draws("Dynamic Surroundings point lights").isEmpty());

        // Past the budget the farthest lights are dropped
        for (int i = 0; i < 70; i++)
            PointLights.add(i, 70, 0, 1F, 0.5F, 0.2F, 0.5F, 2F);
        Main.tick();
        assertEquals(PointLights.MAX_DRAWN * 6, draws("Dynamic Surroundings point lights").getFirst().count());
    }

    /// A smoke puff that tells where it is.
    private static final class Puff extends SmokePuff {
        Puff(final ClientLevel level, final double x, final double z) {
            super(level, x, 64, z, 0.02, 1F);
        }

        double along(final Wind wind, final double fromX, final double fromZ) {
            // Projects the puff's travel onto the wind direction. For example, a move of (1, 0.5)
            // with direction (0, 1) gives 0.5.
            return (this.x - fromX) * wind.directionX() + (this.z - fromZ) * wind.directionZ();
        }
    }

    @Test
    void smokeDriftsWithTheSceneWindLessUnderARoof() {
        // A 7 by 7 plank roof at y 67 covers -3 to 3, above the sheltered puff at (0.5, 0.5); the
        // open puff at (40.5, 40.5) is far from it.
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++)
                this.level.setBlockAndUpdate(new BlockPos(dx, 67, dz), Blocks.OAK_PLANKS.defaultBlockState());
        final Wind wind = ContainerManager.resolve(WindService.class).wind();
        wind.setSpeed(Wind.speedOfPercent(100));
        wind.setBearing(90F);
        // The wind is set to full speed with bearing 90, and one tick passes before the puffs are
        // added.
        Main.tick();

        final Puff open = (Puff) add(new Puff(this.level, 40.5, 40.5));
        final Puff sheltered = (Puff) add(new Puff(this.level, 0.5, 0.5));
        for (int i = 0; i < 30; i++)
            Main.tick();
        final double openDrift = open.along(wind, 40.5, 40.5);
        final double shelteredDrift = sheltered.along(wind, 0.5, 0.5);
        // In 30 ticks the open puff must drift more than 1.5 downwind and the sheltered one less
        // than half of that.
        assertTrue(openDrift > 1.5, "open: " + openDrift);
        assertTrue(shelteredDrift < openDrift / 2, "sheltered: " + shelteredDrift + ", open: " + openDrift);
    }

    /// How far vanilla smoke added to the level drifts along the wind in 15 ticks.
    private double smokeDrift() {
        this.level.addParticle(ParticleTypes.SMOKE, 40.5, 65, 40.5, 0, 0, 0);
        // Relies on addParticle putting the new smoke last in the engine's list.
        final Particle smoke = this.mc.particleEngine.particles().getLast();
        for (int i = 0; i < 15; i++)
            Main.tick();
        final Wind wind = ContainerManager.resolve(WindService.class).wind();
        // The same downwind projection as Puff.along, measured from the spawn point.
        return (smoke.getPos().x - 40.5) * wind.directionX() + (smoke.getPos().z - 40.5) * wind.directionZ();
    }

    @Test
    void vanillaSmokeDriftsDownwindOnlyWhileTheWindBlows() {
        // The particle engine and its particles were loaded before the start's check.
        assertEquals(OptionalHook.Status.APPLIED, OptionalHook.WIND_BLOWN_PARTICLES.status());
        // The chat command sets the wind and one tick applies it. At 80 the smoke must drift over
        // 0.4 in 15 ticks, and at 0 it drifts zero to within 1e-6.
        Main.type("/dsweather wind speed 80");
        Main.tick();
        final double blown = smokeDrift();
        assertTrue(blown > 0.4, "blown: " + blown);

        Main.type("/dsweather wind speed 0");
        Main.tick();
        assertEquals(0, smokeDrift(), 1e-6);
    }
}
