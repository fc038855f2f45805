// Stand-in for Minecraft (not its code): English texts from each mod's assets/<modid>/lang/en_us.json.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonParser;

public class Language {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static Language instance;

    private final Map<String, String> texts = new HashMap<>();

    private Language() {
        final ClassLoader loader = Language.class.getClassLoader();
        try {
            final var tomls = loader.getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                final Matcher m;
                try (InputStream in = tomls.nextElement().openStream()) {
                    m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                while (m.find()) {
                    try (InputStream lang = loader.getResourceAsStream("assets/" + m.group(1) + "/lang/en_us.json")) {
                        if (lang != null)
                            JsonParser.parseReader(new InputStreamReader(lang, StandardCharsets.UTF_8)).getAsJsonObject()
                                    .entrySet().forEach(e -> this.texts.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        } catch (final Exception e) {
            throw new IllegalStateException("Unable to read the language files", e);
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null)
            instance = new Language();
        return instance;
    }

    public String getOrDefault(final String key) {
        return this.texts.getOrDefault(key, key);
    }

    public boolean has(final String key) {
        return this.texts.containsKey(key);
    }
}
