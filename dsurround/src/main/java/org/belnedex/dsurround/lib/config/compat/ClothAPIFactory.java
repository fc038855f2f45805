/*
 * Turns a configuration's specification into a Cloth Config screen whose entries write straight
 * back into the settings. create makes one category and fills it with the preset rows from
 * presetRows, then the setting entries from entries, which recurses through groups by way of
 * entry. Each entry's save consumer stores its value on the object that owns the field, and the
 * builder's saving runnable then writes the file. Preset buttons reach the finished screen through
 * a one-slot array that is filled only after build returns, so confirm can go back to it.
 */
package org.belnedex.dsurround.lib.config.compat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.belnedex.dsurround.lib.config.ConfigElement;
import org.belnedex.dsurround.lib.config.ConfigPreset;
import org.belnedex.dsurround.lib.config.ConfigurationData;
import org.belnedex.dsurround.lib.config.DoubleSlider;
import org.belnedex.dsurround.lib.config.Experimental;
import org.belnedex.dsurround.lib.config.IScreenFactory;
import org.belnedex.dsurround.lib.config.ITranslatedEnum;
import org.belnedex.dsurround.lib.config.Slider;
import org.belnedex.dsurround.lib.text.Localization;

/**
 * Builds the Cloth Config screen of a configuration from its specification: a row of
 * preset buttons for each group of presets, then an entry for each setting, with a folding
 * sub-category for each group of settings.
 * <p>
 * A preset button first shows what the preset would change; loading it saves the
 * configuration and opens the screen anew on the changed values.
 */
class ClothAPIFactory implements IScreenFactory<Screen> {

    private final ConfigurationData config;

    ClothAPIFactory(final ConfigurationData config) {
        this.config = config;
    }

    @Override
    public Screen create(final Minecraft client, final Screen parent) {
        // The screen and its one category share a title, the translation root followed by
        // ".title".
        final var title = Component.translatable(this.config.getTranslationRoot() + ".title");
        // config.save writes whatever the fields hold, so it picks up the values the entries' save
        // consumers have stored in them.
        final var builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(title)
                .setSavingRunnable(this.config::save);
        final var category = builder.getOrCreateCategory(title);
        // The screen exists only once builder.build() has run, but the preset buttons must be made
        // before that; the supplier reads this slot when a button is clicked, by which time the
        // return below has filled it.
        final var screen = new Screen[1];
        // Preset rows are added first so they sit above every setting.
        this.presetRows(client, parent, () -> screen[0]).forEach(category::addEntry);
        this.entries(builder.entryBuilder(), this.config.getSpecification(), this.config).forEach(category::addEntry);
        return screen[0] = builder.build();
    }

    private List<PresetButtonsEntry> presetRows(final Minecraft client, final Screen parent, final Supplier<Screen> screen) {
        final var presets = this.config.getPresets();
        final var groups = ConfigPreset.groups(presets);
        final var names = groups.stream().map(group -> ConfigPreset.displayGroup(this.config, group)).toList();
        // The widest group name in pixels is given to every row so their buttons line up; with no
        // groups the max is empty and the width is 0.
        final var nameWidth = names.stream().mapToInt(client.font::width).max().orElse(0);
        final var rows = new ArrayList<PresetButtonsEntry>();
        // An index loop, because names runs parallel to groups.
        for (int g = 0; g < groups.size(); g++) {
            final var group = groups.get(g);
            // The choices keep the order of getPresets; screen.get() is called at click time, not
            // while the row is built.
            final var choices = presets.stream()
                    .filter(preset -> preset.group().equals(group))
                    .map(preset -> new PresetButtonsEntry.Choice(
                            Component.literal(preset.displayName(this.config)),
                            new Component[] { Component.literal(preset.displayDescription(this.config)) },
                            () -> this.confirm(client, parent, screen.get(), preset)))
                    .toList();
            // A group with no translated tooltip gets an empty array rather than no row.
            final var tooltip = tooltip(ConfigPreset.groupLanguageKey(this.config, group) + ".tooltip");
            rows.add(new PresetButtonsEntry(Component.literal(names.get(g)), tooltip.orElse(new Component[0]), choices, nameWidth));
        }
        return rows;
    }

    /**
     * Asks before loading the preset, listing what it changes; yes loads it and opens the
     * screen anew, no goes back to the screen.
     */
    private void confirm(final Minecraft client, final Screen parent, final Screen screen, final ConfigPreset preset) {
        // The changes are measured against the current values, before anything is applied, so an
        // empty list means the preset matches what is already set.
        final var changes = preset.changes(this.config);
        final var root = this.config.getTranslationRoot();
        client.setScreen(new PresetConfirmScreen(
                Component.literal(preset.displayName(this.config)),
                Component.translatable(root + (changes.isEmpty() ? ".presets.unchanged" : ".presets.confirm")),
                changes.isEmpty() ? null : describe(changes),
                load -> {
                    if (load) {
                        // applyPreset writes the values, logs what failed and saves; a new screen
                        // is then built because the old one's entries still hold the values from
                        // before.
                        this.config.applyPreset(preset);
                        client.setScreen(this.create(client, parent));
                    } else {
                        // No returns to the screen the button belonged to, without building a new
                        // one.
                        client.setScreen(screen);
                    }
                }));
    }

    /**
     * One line per change, "name: from -> to", with a line break before every line but the first.
     */
    private static Component describe(final List<ConfigPreset.Change> changes) {
        final var text = Component.empty();
        for (int i = 0; i < changes.size(); i++) {
            final var change = changes.get(i);
            text.append(i == 0 ? "" : "\n")
                    .append(Component.translatable(change.property().getTranslationKey()))
                    .append(": ").append(shown(change.from()))
                    .append(" -> ").append(shown(change.to()));
        }
        return text;
    }

    /**
     * Enum values that implement ITranslatedEnum show their translated name; anything else goes
     * through String.valueOf, so null shows as "null".
     */
    private static Component shown(final Object value) {
        return value instanceof final ITranslatedEnum translated
                ? Component.translatable(translated.translationKey())
                : Component.literal(String.valueOf(value));
    }

    private List<AbstractConfigListEntry<?>> entries(final ConfigEntryBuilder entryBuilder, final Collection<ConfigElement<?>> elements, final Object holder) {
        final var list = new ArrayList<AbstractConfigListEntry<?>>();
        for (final var element : elements)
            list.add(this.entry(entryBuilder, element, holder));
        return list;
    }

    /**
     * Each element becomes one entry; a group becomes a sub-category whose children get the
     * group's own instance as holder, so nested fields are read and written on that object.
     */
    private AbstractConfigListEntry<?> entry(final ConfigEntryBuilder entryBuilder, final ConfigElement<?> element, final Object holder) {
        final var name = this.name(element);
        final var tooltip = tooltip(element.getTooltipKey());
        if (element instanceof final ConfigElement.PropertyGroup group)
            return entryBuilder.startSubCategory(name, this.entries(entryBuilder, group.getChildren(), group.getInstance(holder)))
                    .setTooltip(tooltip)
                    .build();

        final var value = (ConfigElement.PropertyValue<?>) element;
        // Either kind of restart marks the entry as needing a restart.
        final var restart = value.isClientRestartRequired() || value.isWorldRestartRequired();
        final var slider = value.getAnnotation(Slider.class);
        final var doubleSlider = value.getAnnotation(DoubleSlider.class);
        // Each guarded case must stay ahead of the unguarded case of the same type, or the slider
        // annotation would never be consulted.
        return switch (value) {
            case final ConfigElement.BooleanValue b -> entryBuilder.startBooleanToggle(name, b.getValue(holder))
                    .setDefaultValue(b.defaultValue()).setTooltip(tooltip).requireRestart(restart)
                    .setSaveConsumer(v -> b.setValue(holder, v))
                    .build();
            case final ConfigElement.IntegerValue i when slider.isPresent() -> entryBuilder.startIntSlider(name, i.getValue(holder), slider.get().min(), slider.get().max())
                    .setDefaultValue(i.defaultValue()).setTooltip(tooltip).requireRestart(restart)
                    .setSaveConsumer(v -> i.setValue(holder, i.clamp(v)))
                    .build();
            // Clamping the two extreme ints yields whatever bounds the element enforces, which
            // become the field's limits; saved values are clamped again.
            case final ConfigElement.IntegerValue i -> entryBuilder.startIntField(name, i.getValue(holder))
                    .setMin(i.clamp(Integer.MIN_VALUE)).setMax(i.clamp(Integer.MAX_VALUE))
                    .setDefaultValue(i.defaultValue()).setTooltip(tooltip).requireRestart(restart)
                    .setSaveConsumer(v -> i.setValue(holder, i.clamp(v)))
                    .build();
            case final ConfigElement.DoubleValue d when doubleSlider.isPresent() -> {
                // Cloth has no slider for decimals: the slider counts steps.
                final var s = doubleSlider.get();
                // For example, with min 0.5, max 2.0 and step 0.25 the slider runs from 0 to 6, a
                // value of 1.0 starts at step 2, and step 3 is shown as "1.25" and saved as 1.25
                // after clamping.
                yield entryBuilder.startIntSlider(name, steps(s, d.getValue(holder)), 0, steps(s, s.max()))
                        .setTextGetter(step -> Component.literal(String.format("%.2f", s.min() + step * s.step())))
                        .setDefaultValue(steps(s, d.defaultValue())).setTooltip(tooltip).requireRestart(restart)
                        .setSaveConsumer(step -> d.setValue(holder, d.clamp(s.min() + step * s.step())))
                        .build();
            }
            // -Double.MAX_VALUE is the most negative finite double; Double.MIN_VALUE would be the
            // smallest positive one.
            case final ConfigElement.DoubleValue d -> entryBuilder.startDoubleField(name, d.getValue(holder))
                    .setMin(d.clamp(-Double.MAX_VALUE)).setMax(d.clamp(Double.MAX_VALUE))
                    .setDefaultValue(d.defaultValue()).setTooltip(tooltip).requireRestart(restart)
                    .setSaveConsumer(v -> d.setValue(holder, d.clamp(v)))
                    .build();
            case final ConfigElement.StringValue s -> entryBuilder.startStrField(name, s.getValue(holder))
                    .setDefaultValue(s.defaultValue()).setTooltip(tooltip).requireRestart(restart)
                    .setSaveConsumer(v -> s.setValue(holder, v))
                    .build();
            case final ConfigElement.EnumValue<?> e -> enumEntry(entryBuilder, e, holder, name, tooltip, restart);
            // Any kind of value without a case here fails when the screen is built, so a new kind
            // of setting needs its own case.
            default -> throw new IllegalStateException("No entry for " + element.getTranslationKey());
        };
    }

    /**
     * A separate generic method binds the wildcard of EnumValue to E, so the selector, its default
     * and its save consumer all share one enum type.
     */
    private static <E extends Enum<E>> AbstractConfigListEntry<E> enumEntry(final ConfigEntryBuilder entryBuilder, final ConfigElement.EnumValue<E> value,
            final Object holder, final Component name, final Optional<Component[]> tooltip, final boolean restart) {
        return entryBuilder.startEnumSelector(name, value.getEnumClass(), value.getValue(holder))
                .setEnumNameProvider(ClothAPIFactory::shown)
                .setDefaultValue(value.defaultValue()).setTooltip(tooltip).requireRestart(restart)
                .setSaveConsumer(v -> value.setValue(holder, v))
                .build();
    }

    /**
     * Rounds to the nearest step, so a value between steps lands on the closest one; with min 0.5
     * and step 0.25, 1.1 gives 2.4 and so step 2.
     */
    private static int steps(final DoubleSlider slider, final double value) {
        return (int) Math.round((value - slider.min()) / slider.step());
    }

    /**
     * Experimental settings get a translated suffix, keyed by the root plus ".experimental", after
     * their name.
     */
    private MutableComponent name(final ConfigElement<?> element) {
        final var name = Component.translatable(element.getTranslationKey());
        return element.getAnnotation(Experimental.class).isPresent()
                ? name.append(Component.translatable(this.config.getTranslationRoot() + ".experimental"))
                : name;
    }

    /**
     * Empty when the key has no translation, which Cloth takes as no tooltip.
     */
    private static Optional<Component[]> tooltip(final String key) {
        return Localization.loadIfPresent(key).map(text -> new Component[] { Component.literal(text) });
    }
}
