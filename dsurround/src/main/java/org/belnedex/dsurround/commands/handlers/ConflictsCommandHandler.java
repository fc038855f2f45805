package org.belnedex.dsurround.commands.handlers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.belnedex.dsurround.lib.platform.FeatureConflict;
import org.belnedex.dsurround.mixinutils.OptionalHook;

/**
 * Renders the full conflict list for {@code /dsconflicts}: every feature that
 * is blocked by a known mod, followed by any optional hook that is missing.
 */
public class ConflictsCommandHandler {

    /**
     * Builds the full conflict disclosure. Blocking mods come first, then any
     * missing hook. Returns a single "no conflicts" line when there is nothing
     * to report.
     */
    public static List<Component> execute() {
        final ArrayList<Component> messages = new ArrayList<>();

        for (final FeatureConflict conflict : FeatureConflict.values()) {
            conflict
                    .blockingMod()
                    .ifPresent(mod -> messages.add(Component.translatable("dsurround.command.dsconflicts.entry",
                            Component.translatable(conflict.translationKey()), mod.installedId().orElseThrow())));
        }

        for (final OptionalHook hook : OptionalHook.values()) {
            if (hook.status() == OptionalHook.Status.MISSING)
                messages.add(Component.translatable("dsurround.command.dsconflicts.hook",
                        Component.translatable(hook.translationKey())));
        }

        // Nothing to report yields a single line and no header.
        if (messages.isEmpty())
            return List.of(Component.translatable("dsurround.command.dsconflicts.none"));

        // The header is added only when there is at least one entry, and goes before both
        // conflicts and missing hooks.
        messages.addFirst(Component.translatable("dsurround.command.dsconflicts.header"));
        return messages;
    }
}
