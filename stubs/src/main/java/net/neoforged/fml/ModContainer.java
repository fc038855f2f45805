// Stand-in for NeoForge (not its code): a loaded mod, as its mods.toml describes it, and the extension points it registered.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ModContainer {
    private final String modId;
    private final String version;
    private final String displayName;
    private final List<Path> paths;
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public ModContainer(final String modId, final String version, final String displayName, final List<Path> paths) {
        this.modId = modId;
        this.version = version;
        this.displayName = displayName;
        this.paths = paths;
    }

    public String getModId() {
        return this.modId;
    }

    public String getVersion() {
        return this.version;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /// The folder or jar the mod was loaded from.
    public List<Path> getFilePaths() {
        return this.paths;
    }

    public <T> void registerExtensionPoint(final Class<T> point, final T extension) {
        this.extensions.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(final Class<T> point) {
        return Optional.ofNullable(point.cast(this.extensions.get(point)));
    }
}
