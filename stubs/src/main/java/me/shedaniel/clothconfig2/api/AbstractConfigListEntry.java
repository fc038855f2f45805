// Stand-in for Cloth Config (not its code): one row of a config screen; it draws nothing.
package me.shedaniel.clothconfig2.api;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class AbstractConfigListEntry<T> {
    private final Component fieldName;
    private boolean requiresRestart;

    protected AbstractConfigListEntry(final Component fieldName, final boolean requiresRestart) {
        this.fieldName = fieldName;
        this.requiresRestart = requiresRestart;
    }

    public Component getFieldName() {
        return this.fieldName;
    }

    public Component getDisplayedFieldName() {
        return this.fieldName;
    }

    public void setRequiresRestart(final boolean requiresRestart) {
        this.requiresRestart = requiresRestart;
    }

    /**
     * Always true in this stub; Cloth Config entries can be made read-only, so callers here never
     * see the grey text colour.
     */
    public boolean isEditable() {
        return true;
    }

    public int getPreferredTextColor() {
        return isEditable() ? 0xFFFFFF : 0xA0A0A0;
    }

    public int getItemHeight() {
        return 24;
    }

    /**
     * Draws nothing in this stub, where Cloth Config's entries draw their row and field.
     */
    public void render(final GuiGraphics graphics, final int index, final int y, final int x, final int entryWidth,
            final int entryHeight, final int mouseX, final int mouseY, final boolean isHovered, final float delta) {
    }

    /// Hands the entry's value to where it is kept.
    public void save() {
    }

    public abstract T getValue();

    public abstract Optional<T> getDefaultValue();

    public abstract List<? extends GuiEventListener> children();

    public abstract List<? extends NarratableEntry> narratables();
}
