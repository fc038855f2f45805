// Stand-in for Minecraft (not its code): the attributes a biome sets, each replacing the value it is applied to.
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;

public final class EnvironmentAttributeMap {
    public static final EnvironmentAttributeMap EMPTY = new EnvironmentAttributeMap();

    private final Map<EnvironmentAttribute<?>, Object> values = new HashMap<>();

    public <T> EnvironmentAttributeMap with(final EnvironmentAttribute<T> attribute, final T value) {
        final EnvironmentAttributeMap copy = new EnvironmentAttributeMap();
        copy.values.putAll(this.values);
        copy.values.put(attribute, value);
        return copy;
    }

    public boolean contains(final EnvironmentAttribute<?> attribute) {
        return this.values.containsKey(attribute);
    }

    @SuppressWarnings("unchecked")
    public <T> T applyModifier(final EnvironmentAttribute<T> attribute, final T base) {
        return this.values.containsKey(attribute) ? (T) this.values.get(attribute) : base;
    }
}
