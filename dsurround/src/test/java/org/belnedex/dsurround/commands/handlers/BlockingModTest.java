/*
 * Boots with particlerain marked as installed and checks that /dsconflicts lists each feature that
 * mod turns off, naming the mod beside it.
 */
package org.belnedex.dsurround.commands.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import dev.architectury.platform.Platform;
import net.minecraft.client.main.Main;

/// A launch with a weather mod installed beside this one.
class BlockingModTest {

    @Test
    void dsconflictsNamesEachBlockedFeatureAndTheMod() {
        // The mod is marked before Main.boot, so the launch already sees it as installed.
        Platform.markInstalled("particlerain");
        Main.boot();
        assertEquals(List.of(
                "Dynamic Surroundings features that are off:",
                "Particle rain, snow and dust storms: off (particlerain installed)",
                "Water ripples: off (particlerain installed)"), ConflictsCommandHandlerTest.type("/dsconflicts"));
    }
}
