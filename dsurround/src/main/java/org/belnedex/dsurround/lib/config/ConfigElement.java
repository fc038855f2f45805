package org.belnedex.dsurround.lib.config;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * One entry of a configuration's specification, made from a field marked {@link Property}:
 * a group holding further entries, or a value of one of the kinds below.
 */
public abstract class ConfigElement<T> {

    protected final Field field;
    private final String translationKey;

    ConfigElement(final Field field, final String translationKey) {
        this.field = field;
        this.translationKey = translationKey;
    }

    /**
     * The entries for the fields of the holder's class marked {@link Property}, in the order
     * they are declared. A value's default is the one the holder has now.
     */
    static List<ConfigElement<?>> of(final Object holder, final String keyPrefix) {
        final var elements = new ArrayList<ConfigElement<?>>();
        // Only fields declared on the holder's own class are seen, not inherited ones.
        for (final var field : holder.getClass().getDeclaredFields()) {
            if (!field.isAnnotationPresent(Property.class))
                continue;
            // Lets read and setValue reach private fields.
            field.setAccessible(true);
            final var key = keyPrefix + field.getName();
            final var type = field.getType();
            // The primitive and boxed forms map to the same kind.
            if (type == boolean.class || type == Boolean.class)
                elements.add(new BooleanValue(field, key, holder));
            else if (type == int.class || type == Integer.class)
                elements.add(new IntegerValue(field, key, holder));
            else if (type == double.class || type == Double.class)
                elements.add(new DoubleValue(field, key, holder));
            else if (type == String.class)
                elements.add(new StringValue(field, key, holder));
            else if (type.isEnum())
                elements.add(enumValue(field, key, holder));
            else if (!type.isPrimitive())
                elements.add(new PropertyGroup(field, key, holder));
            else
                throw new IllegalStateException("A property can't be a " + type + ": " + key);
        }
        return elements;
    }

    /**
     * Raw construction, because the enum type is known only at run time from the field.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static EnumValue<?> enumValue(final Field field, final String key, final Object holder) {
        return new EnumValue(field, key, holder);
    }

    public String fieldName() {
        return this.field.getName();
    }

    /**
     * The language key of the entry's name: the translation root and the entry's path.
     */
    public String getTranslationKey() {
        return this.translationKey;
    }

    public String getTooltipKey() {
        return this.translationKey + ".tooltip";
    }

    public <A extends Annotation> Optional<A> getAnnotation(final Class<A> type) {
        return Optional.ofNullable(this.field.getAnnotation(type));
    }

    Object read(final Object holder) {
        try {
            return this.field.get(holder);
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException("Unable to read " + this.translationKey, e);
        }
    }

    /**
     * An object whose fields are entries in turn.
     */
    public static final class PropertyGroup extends ConfigElement<Object> {

        private final List<ConfigElement<?>> children;

        PropertyGroup(final Field field, final String key, final Object holder) {
            super(field, key);
            // Children are read from the object the field holds now, so that field must not be
            // null when the specification is built.
            this.children = of(getInstance(holder), key + ".");
        }

        public Collection<ConfigElement<?>> getChildren() {
            return this.children;
        }

        /**
         * The group's object in the object that holds it.
         */
        public Object getInstance(final Object holder) {
            return read(holder);
        }
    }

    /**
     * A setting: a field holding a value.
     */
    public abstract static class PropertyValue<T> extends ConfigElement<T> {

        private final T defaultValue;

        PropertyValue(final Field field, final String key, final Object holder) {
            super(field, key);
            // The default is captured at construction, so the holder must still hold its defaults
            // when the specification is made.
            this.defaultValue = getValue(holder);
        }

        @SuppressWarnings("unchecked")
        public T getValue(final Object holder) {
            return (T) read(holder);
        }

        public void setValue(final Object holder, final T value) {
            try {
                this.field.set(holder, value);
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException("Unable to set " + getTranslationKey(), e);
            }
        }

        /**
         * The value brought into the property's range; the value itself when it is in range.
         */
        public T clamp(final T value) {
            // Kinds without a range return the value unchanged.
            return value;
        }

        public T defaultValue() {
            return this.defaultValue;
        }

        public boolean isClientRestartRequired() {
            // A RestartRequired marked client means a client restart, and one not marked client
            // means a world restart. With no annotation, neither is needed.
            return getAnnotation(RestartRequired.class).map(RestartRequired::client).orElse(false);
        }

        public boolean isWorldRestartRequired() {
            return getAnnotation(RestartRequired.class).map(r -> !r.client()).orElse(false);
        }
    }

    public static final class BooleanValue extends PropertyValue<Boolean> {
        BooleanValue(final Field field, final String key, final Object holder) {
            super(field, key, holder);
        }
    }

    /**
     * A whole number, kept within its {@link IntegerRange} when it has one.
     */
    public static final class IntegerValue extends PropertyValue<Integer> {
        IntegerValue(final Field field, final String key, final Object holder) {
            super(field, key, holder);
        }

        @Override
        public Integer clamp(final Integer value) {
            // For example, a range of 1 to 10 turns 15 into 10. Math.clamp throws when min is
            // greater than max.
            return getAnnotation(IntegerRange.class).map(r -> Math.clamp(value, r.min(), r.max())).orElse(value);
        }
    }

    /**
     * A number, kept within its {@link DoubleRange} when it has one.
     */
    public static final class DoubleValue extends PropertyValue<Double> {
        DoubleValue(final Field field, final String key, final Object holder) {
            super(field, key, holder);
        }

        @Override
        public Double clamp(final Double value) {
            // For example, a range of 0.0 to 1.0 turns 1.5 into 1.0. Math.clamp throws when min is
            // greater than max.
            return getAnnotation(DoubleRange.class).map(r -> Math.clamp(value, r.min(), r.max())).orElse(value);
        }
    }

    public static final class StringValue extends PropertyValue<String> {
        StringValue(final Field field, final String key, final Object holder) {
            super(field, key, holder);
        }
    }

    public static final class EnumValue<E extends Enum<E>> extends PropertyValue<E> {
        EnumValue(final Field field, final String key, final Object holder) {
            super(field, key, holder);
        }

        @SuppressWarnings("unchecked")
        public Class<E> getEnumClass() {
            // The field's declared type, which of() has already checked is an enum.
            return (Class<E>) this.field.getType();
        }
    }
}
