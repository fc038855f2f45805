// Stand-in for Cloth Config (not its code): a config screen row with a tooltip.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.Optional;
import java.util.function.Supplier;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;

import net.minecraft.network.chat.Component;

public abstract class TooltipListEntry<T> extends AbstractConfigListEntry<T> {
    private final Supplier<Optional<Component[]>> tooltipSupplier;

    protected TooltipListEntry(final Component fieldName, final Supplier<Optional<Component[]>> tooltipSupplier) {
        // Never marks a restart as needed; Cloth Config's entry takes that flag here.
        super(fieldName, false);
        this.tooltipSupplier = tooltipSupplier;
    }

    public Optional<Component[]> getTooltip(final int mouseX, final int mouseY) {
        return this.tooltipSupplier.get();
    }
}
