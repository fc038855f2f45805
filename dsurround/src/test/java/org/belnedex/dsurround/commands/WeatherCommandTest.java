/*
 * Drives the /dsweather client command end to end on a booted game and compares the chat replies
 * to each typed line. It covers storm strength, wind, lightning, ground fog, clouds, frost and
 * clearing the override, and checks that bad arguments are rejected. Ticks between some commands
 * let the simulation take up new settings before they are reported.
 */
package org.belnedex.dsurround.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.ICollectDiagnostics;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;

class WeatherCommandTest {

    /// The chat lines a typed line answers with.
    private static String type(final String line) {
        // The live chat list is measured before typing, so only the lines this command added are
        // returned, joined by newlines.
        final List<Component> chat = Minecraft.getInstance().gui.getChat().getMessages();
        final int before = chat.size();
        Main.type(line);
        return String.join("\n", chat.subList(before, chat.size()).stream().map(Component::getString).toList());
    }

    @Test
    void typedLinesSetAndReportTheWeather() {
        Main.boot();
        // Full rain is set before the first tick, so the status line below reports a storm at 80%.
        Minecraft.getInstance().level.setRainLevel(1F);
        Main.tick();

        assertEquals("Storm strength set to 80%.", type("/dsweather strength 80"));
        Main.tick();
        // type is called a second time only to build the failure message, so a failing run shows
        // the whole status text.
        assertTrue(type("/dsweather").contains("at 80%; its strength is set to 80%"), type("/dsweather"));

        type("/dsweather wind speed 50");
        type("/dsweather wind direction 90");
        Main.tick();
        assertEquals("Wind (set): 50% of a full storm, toward E (90 degrees).", type("/dsweather wind status"));

        assertEquals("Lightning strikes.", type("/dsweather lightning ground"));
        // Lightning is checked through the diagnostics. Raising the collect event fills a fresh
        // CollectDiagnosticsEvent, and its Systems section must hold a Lightning line that counts
        // one strike.
        final CollectDiagnosticsEvent event = new CollectDiagnosticsEvent();
        ICollectDiagnostics.EVENT.raise().onCollect(event);
        assertTrue(event.getSectionText(CollectDiagnosticsEvent.Section.Systems).stream().anyMatch(l -> l.startsWith("Lightning:") && l.contains("1 strike(s)")));

        assertEquals("Invalid integer 'abc'", type("/dsweather strength abc"));
        // A rejected argument keeps the earlier setting: after 'abc' fails to parse, the strength
        // is still 0.8, which is the 80 set above as a fraction.
        assertEquals(0.8F, ContainerManager.resolve(IWeatherSimulation.class).strengthSet().orElseThrow());
        // Brigadier's range check caps the strength at 100, so 120 is refused with its own
        // message.
        assertEquals("Integer must not be more than 100, found 120", type("/dsweather strength 120"));
        // fork is not one of the lightning choices, so the argument fails to parse.
        assertEquals("Incorrect argument for command", type("/dsweather lightning fork"));

        assertEquals("Ground fog set to 40%.", type("/dsweather groundfog 40"));
        assertEquals("Ground fog is set to 40%.", type("/dsweather groundfog status"));
        assertEquals("Cloud cover set to 70%, 20 blocks thick.", type("/dsweather clouds 70 20"));
        assertEquals("Window frost set to 30%.", type("/dsweather frost 30"));
        assertEquals("The storm strength follows the simulation again.", type("/dsweather clear"));
    }
}
