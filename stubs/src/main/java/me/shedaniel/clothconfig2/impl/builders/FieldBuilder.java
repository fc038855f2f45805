// Stand-in for Cloth Config (not its code): builds one row of a config screen; the row keeps its value and hands it to the save consumer on save.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.gui.entries.TooltipListEntry;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class FieldBuilder<T, SELF extends FieldBuilder<T, SELF>> {
    protected final Component fieldName;
    protected final T value;
    protected T defaultValue;
    protected Optional<Component[]> tooltip = Optional.empty();
    protected Consumer<T> saveConsumer = v -> {
    };
    protected boolean requireRestart;

    protected FieldBuilder(final Component fieldName, final T value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    private SELF self() {
        return (SELF) this;
    }

    public SELF setDefaultValue(final T defaultValue) {
        this.defaultValue = defaultValue;
        return self();
    }

    public SELF setTooltip(final Optional<Component[]> tooltip) {
        this.tooltip = tooltip;
        return self();
    }

    public SELF setSaveConsumer(final Consumer<T> saveConsumer) {
        this.saveConsumer = saveConsumer;
        return self();
    }

    public SELF requireRestart(final boolean requireRestart) {
        this.requireRestart = requireRestart;
        return self();
    }

    public AbstractConfigListEntry<T> build() {
        final Entry<T> entry = new Entry<>(this);
        entry.setRequiresRestart(this.requireRestart);
        return entry;
    }

    /// A row holding a value.
    public static class Entry<T> extends TooltipListEntry<T> {
        /**
         * The value is fixed at build, so save always hands on the builder's value; Cloth Config's
         * rows hand on whatever the user has since entered.
         */
        private final T value;
        private final T defaultValue;
        private final Consumer<T> saveConsumer;

        Entry(final FieldBuilder<T, ?> builder) {
            super(builder.fieldName, () -> builder.tooltip);
            this.value = builder.value;
            this.defaultValue = builder.defaultValue;
            this.saveConsumer = builder.saveConsumer;
        }

        @Override
        public T getValue() {
            return this.value;
        }

        @Override
        public Optional<T> getDefaultValue() {
            return Optional.ofNullable(this.defaultValue);
        }

        @Override
        public void save() {
            this.saveConsumer.accept(this.value);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of();
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of();
        }
    }

    public static class BooleanToggleBuilder extends FieldBuilder<Boolean, BooleanToggleBuilder> {
        public BooleanToggleBuilder(final Component fieldName, final boolean value) {
            super(fieldName, value);
        }
    }

    public static class TextFieldBuilder extends FieldBuilder<String, TextFieldBuilder> {
        public TextFieldBuilder(final Component fieldName, final String value) {
            super(fieldName, value);
        }
    }

    /// A number typed in, kept between a least and a most.
    public static class NumberFieldBuilder<N extends Number> extends FieldBuilder<N, NumberFieldBuilder<N>> {
        protected N min;
        protected N max;

        public NumberFieldBuilder(final Component fieldName, final N value) {
            super(fieldName, value);
        }

        public NumberFieldBuilder<N> setMin(final N min) {
            // The bounds are only stored; no row checks a value against them, while Cloth Config's
            // number fields flag one outside them as an error.
            this.min = min;
            return this;
        }

        public NumberFieldBuilder<N> setMax(final N max) {
            this.max = max;
            return this;
        }
    }

    public static class IntSliderBuilder extends FieldBuilder<Integer, IntSliderBuilder> {
        protected final int min;
        protected final int max;
        protected Function<Integer, Component> textGetter;

        public IntSliderBuilder(final Component fieldName, final int value, final int min, final int max) {
            super(fieldName, value);
            this.min = min;
            this.max = max;
        }

        /**
         * Never read, so no slider text comes from it, unlike Cloth Config, which labels the
         * slider with it.
         */
        public IntSliderBuilder setTextGetter(final Function<Integer, Component> textGetter) {
            this.textGetter = textGetter;
            return this;
        }
    }

    public static class EnumSelectorBuilder<E extends Enum<?>> extends FieldBuilder<E, EnumSelectorBuilder<E>> {
        protected final Class<E> type;
        protected Function<Enum<?>, Component> nameProvider;

        public EnumSelectorBuilder(final Component fieldName, final Class<E> type, final E value) {
            super(fieldName, value);
            this.type = type;
        }

        /**
         * Never read, so no names come from it, unlike Cloth Config, which names each choice with
         * it.
         */
        public EnumSelectorBuilder<E> setEnumNameProvider(final Function<Enum<?>, Component> nameProvider) {
            this.nameProvider = nameProvider;
            return this;
        }
    }

    /// A folding group of rows, its value; saving it saves each of them.
    public static class SubCategoryBuilder extends FieldBuilder<List<AbstractConfigListEntry<?>>, SubCategoryBuilder> {
        public SubCategoryBuilder(final Component fieldName, final List<AbstractConfigListEntry<?>> entries) {
            super(fieldName, entries);
        }

        @Override
        public AbstractConfigListEntry<List<AbstractConfigListEntry<?>>> build() {
            return new Entry<>(this) {
                @Override
                public void save() {
                    getValue().forEach(AbstractConfigListEntry::save);
                }
            };
        }
    }
}
