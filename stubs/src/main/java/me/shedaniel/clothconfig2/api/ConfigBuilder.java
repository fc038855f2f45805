// Stand-in for Cloth Config (not its code): collects the tabs of a config screen and builds it.
package me.shedaniel.clothconfig2.api;

import java.util.LinkedHashMap;
import java.util.Map;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ConfigBuilder {
    private final Map<Component, ConfigCategory> categories = new LinkedHashMap<>();
    private Screen parent;
    private Component title = Component.literal("Config");
    private Runnable savingRunnable = () -> {
    };

    private ConfigBuilder() {
    }

    public static ConfigBuilder create() {
        return new ConfigBuilder();
    }

    public ConfigBuilder setParentScreen(final Screen parent) {
        this.parent = parent;
        return this;
    }

    public ConfigBuilder setTitle(final Component title) {
        this.title = title;
        return this;
    }

    public ConfigBuilder setSavingRunnable(final Runnable savingRunnable) {
        this.savingRunnable = savingRunnable;
        return this;
    }

    public ConfigCategory getOrCreateCategory(final Component name) {
        return this.categories.computeIfAbsent(name, n -> new ConfigCategory());
    }

    public ConfigEntryBuilder entryBuilder() {
        return new ConfigEntryBuilder();
    }

    /**
     * An empty builder still gives a screen here, while Cloth Config throws when no category was
     * created.
     */
    public Screen build() {
        final Map<Component, java.util.List<AbstractConfigListEntry<?>>> entries = new LinkedHashMap<>();
        this.categories.forEach((name, category) -> entries.put(name, category.getEntries()));
        return new ClothConfigScreen(this.parent, this.title, entries, this.savingRunnable);
    }
}
