// Stand-in for Cloth Config (not its code): a tab of a config screen and its rows.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;

public class ConfigCategory {
    private final List<AbstractConfigListEntry<?>> entries = new ArrayList<>();

    public ConfigCategory addEntry(final AbstractConfigListEntry<?> entry) {
        this.entries.add(entry);
        return this;
    }

    public List<AbstractConfigListEntry<?>> getEntries() {
        return this.entries;
    }
}
