// Stand-in for Cloth Config (not its code): starts the builders of a config screen's rows.
package me.shedaniel.clothconfig2.api;

import java.util.List;

import me.shedaniel.clothconfig2.impl.builders.FieldBuilder;

import net.minecraft.network.chat.Component;

public class ConfigEntryBuilder {
    /**
     * Cloth Config's ConfigEntryBuilder is an interface got through ConfigBuilder or its static
     * create method; here it is a class built only by ConfigBuilder.
     */
    ConfigEntryBuilder() {
    }

    public FieldBuilder.BooleanToggleBuilder startBooleanToggle(final Component name, final boolean value) {
        return new FieldBuilder.BooleanToggleBuilder(name, value);
    }

    public FieldBuilder.NumberFieldBuilder<Integer> startIntField(final Component name, final int value) {
        return new FieldBuilder.NumberFieldBuilder<>(name, value);
    }

    public FieldBuilder.NumberFieldBuilder<Double> startDoubleField(final Component name, final double value) {
        return new FieldBuilder.NumberFieldBuilder<>(name, value);
    }

    public FieldBuilder.IntSliderBuilder startIntSlider(final Component name, final int value, final int min, final int max) {
        return new FieldBuilder.IntSliderBuilder(name, value, min, max);
    }

    public FieldBuilder.TextFieldBuilder startStrField(final Component name, final String value) {
        return new FieldBuilder.TextFieldBuilder(name, value);
    }

    public <E extends Enum<?>> FieldBuilder.EnumSelectorBuilder<E> startEnumSelector(final Component name, final Class<E> type, final E value) {
        return new FieldBuilder.EnumSelectorBuilder<>(name, type, value);
    }

    public FieldBuilder.SubCategoryBuilder startSubCategory(final Component name, final List<AbstractConfigListEntry<?>> entries) {
        return new FieldBuilder.SubCategoryBuilder(name, entries);
    }
}
