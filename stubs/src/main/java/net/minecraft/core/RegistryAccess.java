// Stand-in for Minecraft (not its code): a world's data-driven registries (its biomes).
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(final ResourceKey<? extends Registry<? extends T>> key) {
        // An unknown key gets a new empty registry here; Minecraft throws for a missing registry.
        return (Registry<T>) this.registries.computeIfAbsent(key, k -> new Registry<>());
    }

    public <T> Registry<T> registryOrThrow(final ResourceKey<? extends Registry<? extends T>> key) {
        return lookupOrThrow(key);
    }
}
