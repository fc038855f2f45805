/*
 * Draws a field name with a grid of clickable preset buttons beside it inside a Cloth Config list,
 * wrapping after five per row. The constructor builds one button, tooltip and delay per choice in
 * parallel lists. Render lays the buttons out again every frame, getItemHeight sizes the entry by
 * row count, and getTooltip shows the hovered button's tooltip or the entry's own once the
 * matching delay is ready.
 */
package org.belnedex.dsurround.lib.config.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import me.shedaniel.clothconfig2.gui.entries.TooltipListEntry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

import org.belnedex.dsurround.lib.gui.TooltipDelay;

/**
 * Renders preset buttons on the same line as their associated header.
 * Buttons wrap to a new row after {@link #PER_ROW} buttons.
 */
class PresetButtonsEntry extends TooltipListEntry<Object> {
    private static final int GAP = 2;
    private static final int BUTTON_HEIGHT = 20;
    private static final int PER_ROW = 5;
    private static final int MAX_WIDTH = 120;

    /**
     * One preset: the button label, its tooltip lines, and the action run when the button is
     * pressed.
     */
    record Choice(Component label, Component[] tooltip, Runnable action) {}

    /**
     * These three lists are filled together in the constructor, so index i in each refers to the
     * same choice.
     */
    private final List<Button> buttons = new ArrayList<>();
    private final List<Component[]> buttonTooltips = new ArrayList<>();
    private final List<TooltipDelay> delays = new ArrayList<>();
    private final Component[] tooltip;
    private final TooltipDelay nameDelay = new TooltipDelay();
    /**
     * Minimum space kept for the field name before the buttons start; a wider rendered name pushes
     * them further right.
     */
    private final int nameWidth;

    PresetButtonsEntry(final Component fieldName,
                       final Component[] tooltip,
                       final List<Choice> choices,
                       final int nameWidth) {
        super(fieldName, Optional::empty);
        this.tooltip = tooltip;
        this.nameWidth = nameWidth;
        for (final var choice : choices) {
            // Width starts at 0 because render assigns the real width every frame.
            buttons.add(Button.builder(choice.label(), b -> choice.action().run()).size(0, BUTTON_HEIGHT).build());
            buttonTooltips.add(choice.tooltip());
            delays.add(new TooltipDelay());
        }
    }

    @Override
    public void render(final GuiGraphics graphics,
                       final int index,
                       final int y,
                       final int x,
                       final int entryWidth,
                       final int entryHeight,
                       final int mouseX,
                       final int mouseY,
                       final boolean isHovered,
                       final float delta) {
        super.render(graphics, index, y, x, entryWidth, entryHeight, mouseX, mouseY, isHovered, delta);
        final var font = Minecraft.getInstance().font;
        final var name = getDisplayedFieldName();
        graphics.drawString(font, name, x, y + 6, getPreferredTextColor());

        final var left = x + Math.max(nameWidth, font.width(name)) + 8;
        // Seven buttons give min(7, 5) = 5 columns; with no buttons the floor of 1 keeps the
        // division below from dividing by zero.
        final var columns = Math.max(1, Math.min(buttons.size(), PER_ROW));
        // The space right of the name, minus the gaps, is split evenly and capped at 120. For
        // example, 300 pixels over 5 columns gives (300 - 8) / 5 = 58.
        final var width = Math.min(MAX_WIDTH, (x + entryWidth - left - GAP * (columns - 1)) / columns);
        for (int i = 0; i < buttons.size(); i++) {
            final var button = buttons.get(i);
            button.active = isEditable();
            // Button 6 lands in column 6 % 5 = 1 and row 6 / 5 = 1.
            button.setX(left + i % PER_ROW * (width + GAP));
            button.setY(y + i / PER_ROW * (BUTTON_HEIGHT + GAP));
            button.setWidth(width);
            button.render(graphics, mouseX, mouseY, delta);
        }
    }

    @Override
    public int getItemHeight() {
        // Rounds up, so 7 buttons need (7 + 4) / 5 = 2 rows, giving a height of 2 * 22 + 2 = 46.
        // With no buttons, one row is still reserved, giving 24.
        final var rows = (buttons.size() + PER_ROW - 1) / PER_ROW;
        return Math.max(1, rows) * (BUTTON_HEIGHT + GAP) + GAP;
    }

    @Override
    public Optional<Component[]> getTooltip(final int mouseX, final int mouseY) {
        for (int i = 0; i < buttons.size(); i++) {
            final var delay = delays.get(i);
            if (buttons.get(i).isMouseOver(mouseX, mouseY)) {
                // The first hovered button decides the result. While its delay is not ready, this
                // returns empty and does not fall back to the entry's tooltip.
                return delay.ready() ? Optional.of(buttonTooltips.get(i)) : Optional.empty();
            }
        }
        return nameDelay.ready() ? Optional.of(tooltip) : Optional.empty();
    }

    @Override
    public Object getValue() {
        // The entry stores no value, so it reports null and has no default.
        return null;
    }

    @Override
    public Optional<Object> getDefaultValue() {
        return Optional.empty();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        // Exposing the buttons as children and narratables lets the list pass clicks and narration
        // to them.
        return buttons;
    }

    @Override
    public List<? extends NarratableEntry> narratables() {
        return buttons;
    }

}
