// Stand-in for NeoForge (not its code): the loaded mods: the game itself (minecraft), one for each
// [[mods]] table of a META-INF/neoforge.mods.toml on the class path, plus those a test adds.
package net.neoforged.fml;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModList {
    private static final Pattern KEY = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");
    private static final String GAME_CLASS = "net/minecraft/client/Minecraft.class";
    private static ModList instance;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
        try {
            // The game, whose own data lies beside its classes
            add(new ModContainer("minecraft", "1.21.1", "Minecraft", List.of(root(ModList.class.getClassLoader().getResource(GAME_CLASS), GAME_CLASS))));
            for (final URL toml : Collections.list(ModList.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                final Path root = root(toml, "META-INF/neoforge.mods.toml");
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
                    add(new ModContainer(id, keys.getOrDefault("version", "0"), keys.getOrDefault("displayName", id), List.of(root)));
                }
            }
        } catch (final Exception e) {
            throw new IllegalStateException("Unable to read the mods' descriptions", e);
        }
    }

    /// The jar, or the folder, that holds the resource `name` found at `url`.
    private static Path root(final URL url, final String name) throws Exception {
        if (url.openConnection() instanceof JarURLConnection jar)
            return Path.of(jar.getJarFileURL().toURI());
        Path root = Path.of(url.toURI());
        for (int i = 0; i < name.split("/").length; i++)
            root = root.getParent();
        return root;
    }

    public static synchronized ModList get() {
        if (instance == null)
            instance = new ModList();
        return instance;
    }

    /// Has a mod count as loaded, as if its jar were in the mods folder.
    public synchronized void add(final ModContainer mod) {
        this.mods.put(mod.getModId(), mod);
    }

    public synchronized Collection<ModContainer> getMods() {
        return List.copyOf(this.mods.values());
    }

    public synchronized boolean isLoaded(final String modId) {
        return this.mods.containsKey(modId);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(final String modId) {
        return Optional.ofNullable(this.mods.get(modId));
    }
}
