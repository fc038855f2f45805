/*
 * Boots with no other mod marked as installed and checks that /dsconflicts answers with the single
 * no-conflicts line. Its type helper is shared by the other launch tests in this package.
 */
package org.belnedex.dsurround.commands.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

/// A launch with no other mod installed.
class ConflictsCommandHandlerTest {

    /**
     * Returns the whole chat, not only new lines, so an exact-list assertion holds only when the
     * command's reply is all that chat holds after boot.
     */
    static List<String> type(final String line) {
        Main.type(line);
        return Minecraft.getInstance().gui.getChat().getMessages().stream().map(Component::getString).toList();
    }

    @Test
    void dsconflictsAnswersNoneWhenNothingIsBlocked() {
        Main.boot();
        assertEquals(List.of("No other mod turns off any Dynamic Surroundings feature."), type("/dsconflicts"));
    }
}
