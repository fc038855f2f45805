// Stand-in for Minecraft (not its code): English texts from each mod's assets/<modid>/lang/en_us.json.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

public class Language {
    private static Language instance;

    private final Map<String, String> texts = new HashMap<>();

    /**
     * Only each mod's en_us file is read, whatever language is selected; the game also loads the
     * chosen language over English.
     */
    private Language() {
        for (final ModContainer mod : ModList.get().getMods()) {
            try (InputStream lang = Language.class.getClassLoader().getResourceAsStream("assets/" + mod.getModId() + "/lang/en_us.json")) {
                if (lang != null)
                    JsonParser.parseReader(new InputStreamReader(lang, StandardCharsets.UTF_8)).getAsJsonObject()
                            .entrySet().forEach(e -> this.texts.put(e.getKey(), e.getValue().getAsString()));
            } catch (final Exception e) {
                throw new IllegalStateException("Unable to read the language file of " + mod.getModId(), e);
            }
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
