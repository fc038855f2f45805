// Stand-in for Minecraft (not its code): entries by id, in the order they were registered.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();

    /**
     * A duplicate id here silently replaces the earlier entry, where Minecraft's mapped registry
     * throws.
     */
    public <V extends T> V register(final ResourceLocation id, final V value) {
        this.byId.put(id, value);
        this.ids.put(value, id);
        return value;
    }

    public ResourceLocation getKey(final T value) {
        return this.ids.get(value);
    }

    public Optional<T> getOptional(final ResourceLocation id) {
        return Optional.ofNullable(this.byId.get(id));
    }

    public Set<ResourceLocation> keySet() {
        return this.byId.keySet();
    }
}
