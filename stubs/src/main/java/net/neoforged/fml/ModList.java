// Stand-in for NeoForge (not its code): the mods on the class path, one for each modId that a META-INF/neoforge.mods.toml names.
package net.neoforged.fml;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModList {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static ModList instance;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
        try {
            final var tomls = ModList.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                final Matcher m;
                try (InputStream in = tomls.nextElement().openStream()) {
                    m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                while (m.find())
                    this.mods.put(m.group(1), new ModContainer());
            }
        } catch (final Exception e) {
            throw new IllegalStateException("Unable to read the mods' descriptions", e);
        }
    }

    public static synchronized ModList get() {
        if (instance == null)
            instance = new ModList();
        return instance;
    }

    public boolean isLoaded(final String modId) {
        return this.mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(final String modId) {
        return Optional.ofNullable(this.mods.get(modId));
    }
}
