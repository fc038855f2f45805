/*
 * Drives the mod's config screen end to end. It boots the client, asks the mod container's
 * IConfigScreenFactory for a screen, and checks that the first category opens with a row of preset
 * buttons followed by option groups shown by name. The main test presses a preset, reads the
 * confirm screen's listed changes, accepts them, and checks that pressing the same preset again
 * only offers Back. Client.Config is shared state, so a snapshot from the preset is taken first
 * and applied back in a finally block. A second test renders a preset row that has no presets.
 */
package org.belnedex.dsurround.lib.config.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.FittingMultiLineTextWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.belnedex.dsurround.Client;
import org.belnedex.dsurround.Configuration;

class ClothAPIFactoryTest {

    /**
     * Reads each widget's message text in order; every element must be an AbstractWidget or the
     * cast throws ClassCastException.
     */
    private static List<String> labels(final List<?> widgets) {
        return widgets.stream().map(w -> ((AbstractWidget) w).getMessage().getString()).toList();
    }

    /**
     * Finds the first widget whose label matches. A label that isn't there gives index -1, so get
     * throws IndexOutOfBoundsException and the test fails at the lookup.
     */
    private static Button button(final List<?> widgets, final String label) {
        return (Button) widgets.get(labels(widgets).indexOf(label));
    }

    @Test
    void theModListOpensTheClothScreenWithThePresetRowWhichLoadsAPresetAfterAsking() {
        Main.boot();
        final var client = Minecraft.getInstance();
        final var container = ModList.get().getModContainerById("dsurround").orElseThrow();
        // The screen is created with no parent screen.
        final Screen screen = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null);
        client.setScreen(screen);

        // Only the first category is checked. Its first entry must be the preset row, and every
        // entry after it is an option group.
        final var entries = assertInstanceOf(ClothConfigScreen.class, screen).getCategorizedEntries().values().iterator().next();
        final var row = assertInstanceOf(PresetButtonsEntry.class, entries.getFirst());
        assertEquals("Features", row.getFieldName().getString());
        assertEquals(List.of("Vanilla weather", "Dynamic weather", "Wild storms"), labels(row.children()));
        assertEquals("Weather", entries.get(1).getFieldName().getString());
        // The weather group holds one option per declared field of WeatherOptions, so a field
        // added without an entry fails here.
        assertEquals(Configuration.WeatherOptions.class.getDeclaredFields().length, ((List<?>) entries.get(1).getValue()).size());
        // Every group and option shows its name, none its translation key.
        for (final var group : entries.subList(1, entries.size())) {
            final var names = new ArrayList<>(List.of(group.getFieldName().getString()));
            ((List<?>) group.getValue()).forEach(option -> names.add(((AbstractConfigListEntry<?>) option).getFieldName().getString()));
            assertTrue(names.stream().noneMatch(name -> name.startsWith("dsurround.")), names::toString);
        }

        // Captured before any change so the finally block can put the config back, even when an
        // assertion fails midway.
        final var before = Client.Config.getPreset("wild_storms").orElseThrow().current(Client.Config);
        try {
            // Saving writes what the screen holds, group by group.
            final int held = Client.Config.weatherOptions.stormVariation;
            // The config is changed behind the screen's back. saveAll must overwrite it with the
            // value the screen still holds.
            Client.Config.weatherOptions.stormVariation = held + 1;
            ((ClothConfigScreen) screen).saveAll(false);
            assertEquals(held, Client.Config.weatherOptions.stormVariation);

            button(row.children(), "Wild storms").onPress();
            final var confirm = assertInstanceOf(PresetConfirmScreen.class, client.screen);
            final var changes = confirm.children().stream().filter(FittingMultiLineTextWidget.class::isInstance).findFirst().orElseThrow();
            // The confirm screen lists each field the preset would change as old -> new, one per
            // line; here two weather fields move from 20 and 30 to 60.
            assertEquals("Weakest storm: 20 -> 60\nStorm variation: 30 -> 60", ((AbstractWidget) changes).getMessage().getString());
            // Accepting applies the preset to Client.Config and returns to a Cloth screen.
            button(confirm.children(), "Yes").onPress();
            assertEquals(60, Client.Config.weatherOptions.minStormIntensity);
            assertInstanceOf(ClothConfigScreen.class, client.screen);

            // Nothing left to change: the only way is back, to the screen it came from.
            final var again = client.screen;
            // The row is read again from the screen now shown, rather than reusing the earlier
            // row.
            final var row2 = (PresetButtonsEntry) ((ClothConfigScreen) again).getCategorizedEntries().values().iterator().next().getFirst();
            button(row2.children(), "Wild storms").onPress();
            // With the preset already matching the config, the confirm screen's only button is
            // Back.
            assertEquals(List.of("Back"), labels(client.screen.children().stream().filter(Button.class::isInstance).toList()));
            button(client.screen.children(), "Back").onPress();
            assertEquals(again, client.screen);
        } finally {
            // Applying the snapshot undoes both the save and the preset. Clearing the screen keeps
            // the next test from starting inside this one's UI.
            Client.Config.applyPreset(before);
            client.setScreen(null);
        }
    }

    @Test
    void aPresetRowWithNoChoicesDrawsItsNameAlone() {
        Main.boot();
        // Empty labels and an empty list leave the row nothing but its name to draw.
        final var row = new PresetButtonsEntry(Component.literal("Features"), new Component[0], List.of(), 0);
        final var graphics = new GuiGraphics(427, 240);
        row.render(graphics, 0, 0, 0, 300, row.getItemHeight(), 0, 0, false, 0F);
        // Exactly one draw call is recorded, which is the row's name.
        assertEquals(1, graphics.drawn().size());
    }
}
