package org.belnedex.dsurround.commands.handlers;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.belnedex.dsurround.lib.config.ConfigPreset;
import org.belnedex.dsurround.lib.config.ConfigurationData;
import org.belnedex.dsurround.lib.gui.ColorPalette;

/**
 * Renders preset information for {@code /dsconfig}: the catalog ("presets") and
 * the result of applying one ("preset &lt;id&gt;").
 */
public class ConfigCommandHandler {

    /**
     * Shared by preset links and the applied preset's name, so both appear in the same color.
     */
    private static final Style NAME_STYLE = Style.EMPTY.withColor(ColorPalette.GOLDENROD);

    /**
     * Renders the catalog of presets grouped by category, each listed by its
     * raw id as a clickable link.
     */
    public static Component presets(final ConfigurationData config) {
        return Component.translatable("dsurround.command.dsconfig.preset.list", list(config));
    }

    /** Applies the named preset and reports success or the number of problems. */
    public static Component preset(final ConfigurationData config, final String id) {
        final Optional<ConfigPreset> preset = config.getPreset(id);
        // An unknown id replies with the id as typed plus the full catalog, so the player sees the
        // valid choices.
        if (preset.isEmpty())
            return Component.translatable("dsurround.command.dsconfig.preset.unknown", id, list(config));

        final MutableComponent name = name(config, preset.get());
        // The preset is applied even when some settings fail; a nonzero count switches to the
        // problems message, which also shows the count.
        final int problems = config.applyPreset(preset.get());
        return problems == 0
                ? Component.translatable("dsurround.command.dsconfig.preset.success", name)
                : Component.translatable("dsurround.command.dsconfig.preset.problems", name, problems);
    }

    /** The catalog grouped by category, each raw id a click-to-suggest link. */
    private static Component list(final ConfigurationData config) {
        final MutableComponent list = Component.empty();
        final List<ConfigPreset> presets = config.getPresets();
        final List<String> groups = ConfigPreset.groups(presets);
        for (int g = 0; g < groups.size(); g++) {
            final String group = groups.get(g);
            // Groups are joined with "; " and none comes before the first, e.g. "Weather: a, b;
            // Sound: c".
            if (g > 0)
                list.append("; ");
            list.append(ConfigPreset.displayGroup(config, group) + ": ");
            // Each group rescans the full list, so ids keep the order in which getPresets returns
            // them.
            list.append(ids(config, presets.stream().filter(p -> p.group().equals(group)).toList()));
        }
        return list;
    }

    /**
     * A comma-separated, clickable list of preset ids. Each id hovers to the
     * preset's localized name and description, and clicking suggests the
     * {@code /dsconfig preset <id>} command (pre-filled in chat, not executed).
     */
    private static Component ids(final ConfigurationData config, final List<ConfigPreset> presets) {
        final MutableComponent list = Component.empty();
        boolean first = true;
        for (final ConfigPreset preset : presets) {
            // Commas go only between ids; an empty list yields an empty component.
            if (!first)
                list.append(", ");
            first = false;
            final MutableComponent hover = name(config, preset)
                    .append("\n")
                    .append(preset.displayDescription(config));
            // The raw id, not the localized name, is shown because it is what the command argument
            // must match.
            list.append(Component.literal(preset.id()).withStyle(NAME_STYLE
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover))
                    .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                            "/dsconfig preset " + preset.id()))));
        }
        return list;
    }

    /** A preset's localized name, styled in goldenrod. */
    private static MutableComponent name(final ConfigurationData config, final ConfigPreset preset) {
        return Component.literal(preset.displayName(config)).withStyle(NAME_STYLE);
    }

}
