/*
 * Checks the lightning handler in full rain with a seeded random. A thunderstorm strikes by
 * chance, mostly upwind, and each strike queues a delayed thunder sound toward it. Forced strikes
 * of every kind are counted, drawn, flash the sky and then expire, while disallowing lightning
 * stops all strikes. A vanilla LightningBolt becomes a strike that vanilla's bolt renderer no
 * longer draws. Thunder is read from the sound manager's delayed list, and the handler's state
 * from the Lightning line of the diagnostics.
 */
package org.belnedex.dsurround.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.LightningBoltRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;

import org.belnedex.dsurround.Client;
import org.belnedex.dsurround.effects.lightning.Strike;
import org.belnedex.dsurround.effects.lightning.Strikes;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.ICollectDiagnostics;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.runtime.weather.Wind;
import org.belnedex.dsurround.runtime.weather.WindService;

class LightningHandlerTest {

    private ClientLevel level;
    private LightningHandler handler;
    private List<SoundManager.Delayed> thunder;

    @BeforeEach
    void boot() {
        Main.boot();
        this.level = Minecraft.getInstance().level;
        this.level.setRainLevel(1F);
        this.handler = ContainerManager.resolve(LightningHandler.class);
        this.thunder = Minecraft.getInstance().getSoundManager().getDelayed();
        this.thunder.clear();
        // A fixed seed makes the chance-based strikes the same on every run, so the counts below
        // hold.
        AbstractClientHandler.RANDOM.setSeed(20_27L);
        // One tick lets the handler see the rain before the test starts.
        Main.tick();
    }

    @AfterEach
    void restore() {
        // Client.Config is shared between tests, so lightning is allowed again after each test.
        Client.Config.scaryContent.allowLightning = true;
    }

    private static String lightningLine() {
        final CollectDiagnosticsEvent event = new CollectDiagnosticsEvent();
        ICollectDiagnostics.EVENT.raise().onCollect(event);
        return event.getSectionText(CollectDiagnosticsEvent.Section.Systems).stream()
                .filter(l -> l.startsWith("Lightning:")).findFirst().orElseThrow();
    }

    private static Vec3 camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    @Test
    void aThunderstormStrikesByChanceMostlyUpwindAndEachStrikeThundersTowardIt() {
        this.level.setThunderLevel(1F);
        final WindService wind = ContainerManager.resolve(WindService.class);
        int upwind = 0;
        for (int tick = 0; tick < 2000; tick++) {
            // Size before the tick, so only the thunder queued during this tick is examined.
            final int heard = this.thunder.size();
            Main.tick();
            final Wind now = wind.wind();
            // Takes the dot product of the sound's offset from the camera with the reversed wind
            // direction and counts a positive result as upwind; for example, a wind direction of
            // (1, 0) and a sound 5 blocks toward -x gives 5.
            for (final SoundManager.Delayed sound : this.thunder.subList(heard, this.thunder.size()))
                if ((sound.sound().getX() - camera().x) * -now.directionX() + (sound.sound().getZ() - camera().z) * -now.directionZ() > 0)
                    upwind++;
        }
        // Over 2000 ticks, at least 10 strikes must be heard and more than 70% of them upwind.
        assertTrue(this.thunder.size() >= 10, "strikes heard: " + this.thunder.size());
        assertTrue(upwind > this.thunder.size() * 0.7F, upwind + " of " + this.thunder.size());
        assertTrue(lightningLine().startsWith("Lightning: sky lightning at "), lightningLine());
    }

    @Test
    void aStrikeOfEachKindFlashesThundersAfterItsDistanceDrawsAndExpires() {
        // strikeNow is true for each kind while lightning is allowed.
        for (final Strike.Kind kind : Strike.Kind.values())
            assertTrue(this.handler.strikeNow(kind));
        // Ground and spider bolts; the sheet only lights the dynamic clouds, which draw its glow.
        this.handler.render();
        // Only the rain level is up, so there is no thunderstorm. Of the three strikes, the ground
        // and spider bolts are the two drawn.
        assertEquals("Lightning: no thunderstorm, 3 strike(s), 2 drawn", lightningLine());

        // The ground strike, 100 blocks ahead (north), is heard after its distance, from 8 blocks toward it.
        final SoundManager.Delayed ground = this.thunder.getFirst();
        // The delay is Strikes.thunderDelay of the camera's distance to the strike at (x, 64, z -
        // 100).
        assertEquals(Strikes.thunderDelay((float) camera().distanceTo(new Vec3(camera().x, 64, camera().z - 100))), ground.delay());
        // The sound is placed 8 blocks from the camera toward the strike, at the same x and 8 less
        // z.
        assertEquals(camera().z - 8, ground.sound().getZ(), 1e-6);
        assertEquals(camera().x, ground.sound().getX(), 1e-6);

        // Sky flash time is zeroed, so the 2 read after ten ticks comes from the strikes.
        this.level.setSkyFlashTime(0);
        for (int tick = 0; tick < 10; tick++)
            Main.tick();
        assertEquals(2, this.level.getSkyFlashTime());

        // 200 more ticks outlast every strike, leaving none counted or drawn.
        for (int tick = 0; tick < 200; tick++)
            Main.tick();
        this.handler.render();
        assertEquals("Lightning: no thunderstorm, 0 strike(s), 0 drawn", lightningLine());
    }

    @Test
    void withLightningNotAllowedNothingStrikes() {
        Client.Config.scaryContent.allowLightning = false;
        // strikeNow refuses at once when lightning is not allowed.
        assertFalse(this.handler.strikeNow(Strike.Kind.GROUND));
        // 600 ticks of rain give the handler chances to strike by chance, and still no thunder may
        // be queued.
        for (int tick = 0; tick < 600; tick++)
            Main.tick();
        assertTrue(this.thunder.isEmpty());
        assertEquals("Lightning: off", lightningLine());
    }

    @Test
    void aVanillaBoltBecomesAStrikeThatReplacesVanillasBolt() {
        final LightningBolt bolt = new LightningBolt(this.level);
        bolt.setPos(20, 64, 20);
        this.level.addEntity(bolt);
        // Adding the bolt makes one strike, not yet drawn and with no thunder queued.
        assertTrue(lightningLine().endsWith(", 1 strike(s), 0 drawn"), lightningLine());
        assertTrue(this.thunder.isEmpty());

        final LightningBoltRenderer vanilla = new LightningBoltRenderer();
        // While lightning is allowed, vanilla's renderer draws nothing for the bolt.
        vanilla.render(bolt, 0F, 0F, new PoseStack(), null, 0);
        assertEquals(0, vanilla.drawn());

        Client.Config.scaryContent.allowLightning = false;
        // With lightning disallowed, vanilla's renderer draws the same bolt.
        vanilla.render(bolt, 0F, 0F, new PoseStack(), null, 0);
        assertEquals(1, vanilla.drawn());
    }
}
