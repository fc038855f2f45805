/*
 * Boots once to hang a listener on the post-GUI render event that keeps the latest frame's
 * GuiGraphics. Each test then changes the inventory, time, options or debug screen, runs tick and
 * searches what that frame drew by its text or texture string. It covers the clock and compass
 * HUD, the debug lines for handlers and render timers, and the light-level overlay. restore shows
 * the GUI again and closes the debug screen so every test starts alike.
 */
package org.belnedex.dsurround.gui.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.belnedex.dsurround.effects.precipitation.PrecipitationShaders;

class OverlayManagerTest {

    /**
     * Compared exactly against each drawn entry's what string.
     */
    private static final String WATCH = "dsurround:textures/gui/watch/gold.png 0,0";
    private static final String COMPASS = "dsurround:textures/gui/compass.png 0,0";
    /**
     * Only a prefix; each cell adds its own suffix.
     */
    private static final String LIGHT_LEVELS = "dsurround:dynamic/light_levels ";

    private static GuiGraphics frame;
    private Inventory inventory;

    @BeforeAll
    static void watchTheHud() {
        Main.boot();
        // Keeps only the most recent frame's GuiGraphics in a static, so tick reads the frame it
        // has just drawn.
        NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post.class, event -> frame = event.getGuiGraphics());
    }

    @BeforeEach
    void boot() {
        Main.boot();
        this.inventory = Minecraft.getInstance().player.getInventory();
    }

    @AfterEach
    void restore() {
        Minecraft.getInstance().options.hideGui = false;
        // The debug overlay is a toggle, so it is toggled only when showing, which leaves it
        // closed.
        if (Minecraft.getInstance().gui.getDebugOverlay().showDebugScreen())
            Minecraft.getInstance().gui.getDebugOverlay().toggleOverlay();
    }

    private static List<GuiGraphics.Drawn> tick() {
        Main.tick();
        return frame.drawn();
    }

    private static GuiGraphics.Drawn find(final List<GuiGraphics.Drawn> drawn, final String what) {
        // Fails the test with the missing entry and the whole drawn list in the message.
        return drawn.stream().filter(d -> d.what().equals(what)).findFirst().orElseThrow(() -> new AssertionError(what + " in " + drawn));
    }

    @Test
    void aClockShowsTheWatchAndTheTimeACompassBesideItNeitherNothingAndAHiddenGuiNothing() {
        // An empty inventory draws nothing at all.
        assertTrue(tick().isEmpty());

        // 25000 ticks is 1000 past the start of the second day. At one hour per 1000 ticks after
        // 6:00 AM, the clock reads Day 2, 7:00 AM.
        Minecraft.getInstance().level.setDayTime(25000);
        this.inventory.items.set(0, new ItemStack(Items.CLOCK));
        var drawn = tick();
        // A clock alone puts the watch at the screen's centre, within 1.
        assertEquals(frame.guiWidth() / 2F, find(drawn, WATCH).x(), 1F);
        find(drawn, "Day 2, 7:00 AM");
        assertTrue(drawn.stream().noneMatch(d -> d.what().equals(COMPASS)));

        this.inventory.offhand.set(0, new ItemStack(Items.COMPASS));
        drawn = tick();
        // Adding a compass in the offhand puts the compass at the centre and pushes the watch more
        // than 48 to the right.
        assertEquals(frame.guiWidth() / 2F, find(drawn, COMPASS).x(), 1e-3F);
        assertTrue(find(drawn, WATCH).x() > frame.guiWidth() / 2F + 48);

        this.inventory.items.set(0, ItemStack.EMPTY);
        drawn = tick();
        find(drawn, COMPASS);
        // Without the clock, only the compass remains: neither the watch texture nor the day text
        // is drawn.
        assertTrue(drawn.stream().noneMatch(d -> d.what().startsWith("dsurround:textures/gui/watch") || d.what().startsWith("Day")));

        this.inventory.items.set(0, new ItemStack(Items.CLOCK));
        Minecraft.getInstance().options.hideGui = true;
        // hideGui suppresses everything, even with a clock held.
        assertTrue(tick().isEmpty());

        this.inventory.items.set(0, ItemStack.EMPTY);
        this.inventory.offhand.set(0, ItemStack.EMPTY);
        Minecraft.getInstance().options.hideGui = false;
        assertTrue(tick().isEmpty());
    }

    @Test
    void withTheDebugScreenOpenTheHandlersAndRenderTimersLinesAreListed() {
        // One begin and end pair gives the precipitation timer a sample before the debug screen
        // opens. While the screen is closed, no Footprints line is drawn.
        PrecipitationShaders.RENDER_TIMER.begin();
        PrecipitationShaders.RENDER_TIMER.end();
        assertTrue(tick().stream().noneMatch(d -> d.what().startsWith("Footprints")));

        Minecraft.getInstance().gui.getDebugOverlay().toggleOverlay();
        final var drawn = tick().stream().map(GuiGraphics.Drawn::what).toList();
        final int systems = drawn.indexOf("Systems");
        final int render = drawn.indexOf("Render");
        // The Systems heading comes before Render, the Footprints count follows Systems, and a
        // Storm line appears somewhere.
        assertTrue(systems >= 0 && render > systems, drawn.toString());
        assertTrue(drawn.indexOf("Footprints: 0") > systems, drawn.toString());
        assertTrue(drawn.stream().anyMatch(l -> l.startsWith("Storm: ")), drawn.toString());
        assertEquals("ms per frame: CPU avg, peak / GPU avg, peak", drawn.get(render + 1));
        // The Precipitation line shows CPU average and peak to two decimals, a GPU pair of 0.00,
        // and optionally a drawn count.
        assertTrue(drawn.get(render + 2).matches("Precipitation: \\d+\\.\\d\\d, \\d+\\.\\d\\d / 0\\.00, 0\\.00(, \\d+ drawn)?"), drawn.get(render + 2));
    }

    @Test
    void theLightLevelOverlayMarksDarkAndLitGroundWithTheirBlockLight() {
        Minecraft.getInstance().level.setBlockAndUpdate(new BlockPos(8, 64, -8), Blocks.TORCH.defaultBlockState());
        // With the debug screen closed, no light-level cell is drawn, even with the torch placed
        // at (8, 64, -8).
        assertTrue(tick().stream().noneMatch(d -> d.what().startsWith(LIGHT_LEVELS)));

        Minecraft.getInstance().gui.getDebugOverlay().toggleOverlay();
        final var drawn = tick();
        // Cells 4 to a row, read upside down: 0 at the bottom left, 13 and 14 in the top row.
        find(drawn, LIGHT_LEVELS + "0,256");
        find(drawn, LIGHT_LEVELS + "64,64");
        final var torch = find(drawn, LIGHT_LEVELS + "128,64");
        // The torch's cell must land in the lower right quarter of the screen.
        assertTrue(torch.x() > frame.guiWidth() / 2F && torch.y() > frame.guiHeight() / 2F, torch.toString());
    }
}
