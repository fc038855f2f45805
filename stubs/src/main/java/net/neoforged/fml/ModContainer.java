// Stand-in for NeoForge (not its code): a loaded mod and the extension points it registered.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ModContainer {
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public <T> void registerExtensionPoint(final Class<T> point, final T extension) {
        this.extensions.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(final Class<T> point) {
        return Optional.ofNullable(point.cast(this.extensions.get(point)));
    }
}
