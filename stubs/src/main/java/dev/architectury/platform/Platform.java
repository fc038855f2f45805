// Stand-in for Architectury (not its code): the loaded mods, read from the mods.toml files on the class path, plus those a test marks installed.
package dev.architectury.platform;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Platform {
    private static final Pattern KEY = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");
    private static List<Mod> mods;

    private Platform() {
    }

    private record Loaded(String id, String version, String name, List<Path> paths) implements Mod {
        public String getModId() {
            return this.id;
        }

        public String getVersion() {
            return this.version;
        }

        public String getName() {
            return this.name;
        }

        public List<Path> getFilePaths() {
            return this.paths;
        }
    }

    public static synchronized Collection<Mod> getMods() {
        if (mods == null) {
            mods = new ArrayList<>();
            try {
                for (final URL toml : Collections.list(Platform.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                    final Path root = toml.openConnection() instanceof JarURLConnection jar
                            ? Path.of(jar.getJarFileURL().toURI())
                            : Path.of(toml.toURI()).getParent().getParent();
                    final String text;
                    try (InputStream in = toml.openStream()) {
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    for (final String table : text.split("\\[\\[")) {
                        if (!table.startsWith("mods]]"))
                            continue;
                        final Map<String, String> keys = new HashMap<>();
                        for (final Matcher m = KEY.matcher(table); m.find();)
                            keys.putIfAbsent(m.group(1), m.group(2));
                        final String id = keys.get("modId");
                        mods.add(new Loaded(id, keys.getOrDefault("version", "0"), keys.getOrDefault("displayName", id), List.of(root)));
                    }
                }
            } catch (final Exception e) {
                throw new IllegalStateException("Unable to read the mods.toml files", e);
            }
        }
        return mods;
    }

    /// Has the mod with this id count as installed, as if its jar were in the mods folder.
    public static synchronized void markInstalled(final String modId) {
        getMods().add(new Loaded(modId, "0", modId, List.of()));
    }

    public static synchronized Optional<Mod> getOptionalMod(final String modId) {
        return getMods().stream().filter(mod -> mod.getModId().equals(modId)).findFirst();
    }

    public static boolean isModLoaded(final String modId) {
        return getOptionalMod(modId).isPresent();
    }

    /// The launcher starts the game as a player's installation does.
    public static boolean isDevelopmentEnvironment() {
        return false;
    }

    public static boolean isFabric() {
        return false;
    }
}
