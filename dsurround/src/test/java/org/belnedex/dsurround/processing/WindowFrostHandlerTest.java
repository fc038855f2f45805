/*
 * Tests the window frost handler through its "Window frost:" diagnostics line, which LINE parses
 * into the face count, the frosted face count and the largest frost amount. Each test boots the
 * client at day time 18000, which is night, and uses glassIn to register a biome of a chosen
 * temperature, place glass at (3, 64, 0) and tick. The tests cover frost growing on a cold night,
 * warm glass staying clear unless an amount is forced through setForced, and the hidden faces
 * between two adjacent glass blocks.
 */
package org.belnedex.dsurround.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.block.Blocks;

import org.belnedex.dsurround.effects.frost.FrostRenderer;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.ICollectDiagnostics;
import org.belnedex.dsurround.lib.di.ContainerManager;

class WindowFrostHandlerTest {

    /**
     * Used with find, not matches, so any text before "faces" on the line is skipped. Group 3
     * allows a decimal point.
     */
    private static final Pattern LINE = Pattern.compile("(\\d+) faces, (\\d+) frosted, most ([\\d.]+)");

    private WindowFrostHandler handler;
    private ClientLevel level;

    @BeforeEach
    void boot() {
        Main.boot();
        this.handler = ContainerManager.resolve(WindowFrostHandler.class);
        this.level = Minecraft.getInstance().level;
        this.level.setDayTime(18000);
    }

    /// A glass block out in the open in a biome of the temperature, night falling, ticked for a while.
    private void glassIn(final float temperature, final int ticks) {
        // The biome id carries the temperature, for example "frosttest:t0.0", so each temperature
        // registers under its own id.
        this.level.setDefaultBiome(this.level.registerBiome(ResourceLocation.parse("frosttest:t" + temperature),
                new Biome(new Biome.ClimateSettings(true, temperature, Biome.TemperatureModifier.NONE, 0.5F),
                        BiomeSpecialEffects.PLAIN, EnvironmentAttributeMap.EMPTY)));
        this.level.setBlockAndUpdate(new BlockPos(3, 64, 0), Blocks.GLASS.defaultBlockState());
        for (int i = 0; i < ticks; i++)
            Main.tick();
    }

    /// The faces, those frosted and the most frost, from the diagnostics line.
    private static Matcher frost() {
        final CollectDiagnosticsEvent event = new CollectDiagnosticsEvent();
        ICollectDiagnostics.EVENT.raise().onCollect(event);
        final String line = event.getSectionText(CollectDiagnosticsEvent.Section.Systems).stream()
                .filter(l -> l.startsWith("Window frost:")).findFirst().orElseThrow();
        final Matcher matcher = LINE.matcher(line);
        // Fails with the line as message if it lacks the three fields.
        assertTrue(matcher.find(), line);
        return matcher;
    }

    private static float most() {
        return Float.parseFloat(frost().group(3));
    }

    @Test
    void glassOnAColdClearNightFrostsOverTimeAndTheTerrainPassDrawsIt() {
        glassIn(0F, 40);
        // One glass block reports 4 faces, and after 40 cold ticks all 4 are frosted.
        assertEquals("4", frost().group(1));
        assertEquals("4", frost().group(2));
        final float early = most();
        assertTrue(early > 0F);
        for (int i = 0; i < 40; i++)
            Main.tick();
        // Forty more ticks must raise the largest amount, so frost keeps building over time.
        assertTrue(most() > early);
        // The frost render timer counted about 4, within 0.1.
        assertEquals(4.0, FrostRenderer.RENDER_TIMER.getCount(), 0.1);
    }

    @Test
    void warmGlassStaysClearUnlessAnAmountIsPinned() {
        glassIn(0.8F, 20);
        assertEquals("4", frost().group(1));
        assertEquals(0F, most());

        // The forced amount takes effect on the next tick and shows as the largest frost even on
        // warm glass.
        this.handler.setForced(0.7F);
        Main.tick();
        assertEquals(Optional.of(0.7F), this.handler.forced());
        assertEquals(0.7F, most());

        // Once the amount is cleared, 20 warm ticks lower it from 0.7 only to 0.68, so the frost
        // fades gradually rather than dropping to 0.
        this.handler.clearForced();
        for (int i = 0; i < 20; i++)
            Main.tick();
        assertEquals(Optional.empty(), this.handler.forced());
        assertEquals(0.68F, most());
    }

    @Test
    void theFacesBetweenTwoFrostingBlocksAreNotShown() {
        // This glass at (4, 64, 0) touches the one glassIn places at (3, 64, 0). Two blocks would
        // give 4 + 4 faces, but the 2 shared faces are dropped, leaving 6.
        this.level.setBlockAndUpdate(new BlockPos(4, 64, 0), Blocks.GLASS.defaultBlockState());
        glassIn(0F, 1);
        assertEquals("6", frost().group(1));
    }
}
