// Stand-in for Cloth Config (not its code): the config screen, its tabs of rows; saving hands every row's value on.
package me.shedaniel.clothconfig2.gui;

import java.util.List;
import java.util.Map;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ClothConfigScreen extends Screen {
    private final Screen parent;
    private final Map<Component, List<AbstractConfigListEntry<?>>> entries;
    private final Runnable savingRunnable;

    public ClothConfigScreen(final Screen parent, final Component title, final Map<Component, List<AbstractConfigListEntry<?>>> entries, final Runnable savingRunnable) {
        super(title);
        this.parent = parent;
        this.entries = entries;
        this.savingRunnable = savingRunnable;
    }

    public Map<Component, List<AbstractConfigListEntry<?>>> getCategorizedEntries() {
        return this.entries;
    }

    public void saveAll(final boolean openOtherScreens) {
        // openOtherScreens is ignored and no screen opens; Cloth Config goes back to the parent,
        // or to a restart prompt when needed.
        this.entries.values().forEach(rows -> rows.forEach(AbstractConfigListEntry::save));
        this.savingRunnable.run();
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }
}
