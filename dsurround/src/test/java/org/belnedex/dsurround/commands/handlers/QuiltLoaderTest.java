/*
 * Boots with quilt_loader marked as installed and checks that /dsconflicts is then unknown: the
 * whole chat holds only the 'Unknown command' reply.
 */
package org.belnedex.dsurround.commands.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import dev.architectury.platform.Platform;
import net.minecraft.client.main.Main;

/// A launch on Quilt, which blocks the client commands.
class QuiltLoaderTest {

    @Test
    void clientCommandsAreNotRegistered() {
        Platform.markInstalled("quilt_loader");
        Main.boot();
        assertEquals(List.of("Unknown command"), ConflictsCommandHandlerTest.type("/dsconflicts"));
    }
}
