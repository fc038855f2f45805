/*
 * Checks /dsconfig: listing the presets, loading one, and answering an unknown preset with the
 * list. The loaded values are checked both in the resolved WeatherOptions and in the saved JSON
 * file. The state current reports for wild_storms is captured before the commands and applied back
 * in finally, so later tests see the earlier configuration.
 */
package org.belnedex.dsurround.commands.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.neoforged.fml.loading.FMLPaths;

import org.belnedex.dsurround.Client;
import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.lib.di.ContainerManager;

class ConfigCommandHandlerTest {

    /**
     * Shared by the presets reply and the unknown-preset reply, which must list the same ids in
     * the same order.
     */
    private static final String LIST = "Features: vanilla_weather, dynamic_weather, wild_storms";

    @Test
    void dsconfigListsThePresetsAppliesOneAndAnswersAnUnknownIdWithTheList() throws IOException {
        Main.boot();
        final var chat = Minecraft.getInstance().gui.getChat().getMessages();
        final var before = Client.Config.getPreset("wild_storms").orElseThrow().current(Client.Config);
        try {
            Main.type("/dsconfig presets");
            // getLast reads the newest chat line, so each assertion checks only the reply to the
            // command just typed.
            assertEquals("Presets: " + LIST, chat.getLast().getString());

            Main.type("/dsconfig preset wild_storms");
            assertEquals("Loaded the preset Wild storms.", chat.getLast().getString());
            final var seen = ContainerManager.resolve(Configuration.WeatherOptions.class);
            assertEquals(60, seen.minStormIntensity);
            assertEquals(60, seen.stormVariation);
            // Loading a preset also writes the config file; here the stormVariation key must hold
            // 60.
            assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("dsurround/dsurround.json")).contains("\"stormVariation\": 60"));

            Main.type("/dsconfig preset nope");
            assertEquals("There is no preset nope. Presets: " + LIST, chat.getLast().getString());
        } finally {
            Client.Config.applyPreset(before);
        }
    }
}
