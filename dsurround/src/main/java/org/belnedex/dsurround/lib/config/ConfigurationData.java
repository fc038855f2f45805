package org.belnedex.dsurround.lib.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.neoforged.fml.loading.FMLPaths;

import org.belnedex.dsurround.lib.Library;

/**
 * A configuration kept as a JSON file in the game's config folder. The fields of a subclass
 * marked {@link Property} are its settings, described by its specification; the subclass
 * names its file with {@link ConfigPlacement} and the root of its language keys with
 * {@link TranslationRoot}.
 * <p>
 * Its presets come with the mod, in {@code assets/<folder>/presets.json}, and from a
 * {@code presets.json} beside the config file, whose presets replace or hide the mod's.
 */
public abstract class ConfigurationData {

    /**
     * Pretty printing keeps the file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String PRESETS = "presets.json";
    /**
     * One instance per class. It is only touched inside the synchronized getConfig.
     */
    private static final Map<Class<?>, ConfigurationData> LOADED = new HashMap<>();

    private final Path file;
    private final String presetsResource;
    private final String translationRoot;
    private Collection<ConfigElement<?>> specification;
    private List<ConfigPreset> presets = List.of();

    protected ConfigurationData() {
        final var placement = this.getClass().getAnnotation(ConfigPlacement.class);
        // A subclass without ConfigPlacement or TranslationRoot fails here with a
        // NullPointerException. getConfig rethrows it as IllegalStateException.
        this.file = FMLPaths.CONFIGDIR.get().resolve(placement.folderName()).resolve(placement.fileName());
        // The leading slash makes the resource path absolute from the classpath root.
        this.presetsResource = "/assets/" + placement.folderName() + "/" + PRESETS;
        this.translationRoot = this.getClass().getAnnotation(TranslationRoot.class).value();
    }

    /**
     * The configuration of the class, loaded from its file on first use.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends ConfigurationData> T getConfig(final Class<T> type) {
        // load runs once per class, under the lock. If construction throws, nothing is stored, and
        // the next call tries again.
        return (T) LOADED.computeIfAbsent(type, t -> {
            try {
                final var config = type.getConstructor().newInstance();
                config.load();
                return config;
            } catch (final ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to create the configuration " + type.getName(), e);
            }
        });
    }

    /**
     * The settings, as they are declared. Their defaults are the values they had when it was
     * first asked for.
     */
    public Collection<ConfigElement<?>> getSpecification() {
        // Built on first call, so the defaults are the field values at that moment. load reaches
        // this before any value from the file is applied.
        if (this.specification == null)
            this.specification = ConfigElement.of(this, this.translationRoot + ".");
        return this.specification;
    }

    public String getTranslationRoot() {
        return this.translationRoot;
    }

    public List<ConfigPreset> getPresets() {
        return this.presets;
    }

    public Optional<ConfigPreset> getPreset(final String id) {
        return this.presets.stream().filter(p -> p.id().equals(id)).findFirst();
    }

    /**
     * Writes the preset's values to the settings, logs what could not be applied, and saves.
     *
     * @return how many values could not be applied as they were written
     */
    public int applyPreset(final ConfigPreset preset) {
        // Saved even when problems were found, so the file holds the clamped values actually in
        // effect.
        final var problems = preset.apply(this);
        problems.forEach(problem -> Library.LOGGER.warn("Preset %s: %s", preset.id(), problem));
        this.save();
        return problems.size();
    }

    /**
     * Reads the file, carrying values whose properties moved and bringing each into range,
     * then writes it back as it now stands; then reads the presets.
     */
    void load() {
        // Saving only after a successful read means an unreadable file is never overwritten with
        // defaults. A missing file gets written out.
        if (this.read())
            this.save();
        this.presets = this.readPresets();
    }

    /**
     * @return {@code false} when the file is there but can't be read: it is left for the
     *         player to mend, and the defaults stand
     */
    private boolean read() {
        // A missing file counts as read, so load creates it with the defaults.
        if (!Files.exists(this.file))
            return true;
        try {
            // A top level that is not an object throws IllegalStateException, which is caught
            // below.
            final var tree = JsonParser.parseString(Files.readString(this.file)).getAsJsonObject();
            // Moves run on the raw tree before flattening, so carried values are applied at their
            // new paths.
            MovedProperties.apply(tree, this.getSpecification(),
                    (from, to) -> Library.LOGGER.info("%s: %s moved to %s", this.file, from, to));
            final var values = new LinkedHashMap<String, JsonElement>();
            // Nested objects become dotted paths: {"a":{"b":1}} gives "a.b" = 1. An empty object
            // adds nothing.
            flatten(tree, "", values);
            // Applying the file as a preset reuses the same conversion and clamping. Unknown keys
            // are logged, not kept.
            new ConfigPreset(this.file.getFileName().toString(), null, null, false, values).apply(this)
                    .forEach(problem -> Library.LOGGER.warn("%s: %s", this.file, problem));
            return true;
        } catch (final IOException | RuntimeException e) {
            Library.LOGGER.error(e, "Unable to read %s; using the defaults", this.file);
            return false;
        }
    }

    private static void flatten(final JsonObject tree, final String prefix, final Map<String, JsonElement> values) {
        for (final var entry : tree.entrySet()) {
            if (entry.getValue() instanceof final JsonObject child)
                flatten(child, prefix + entry.getKey() + ".", values);
            else
                values.put(prefix + entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes the settings to the file.
     */
    public void save() {
        try {
            Files.createDirectories(this.file.getParent());
            // The file is rebuilt from the specification, so keys that no property holds,
            // including moved-from paths, are dropped.
            Files.writeString(this.file, GSON.toJson(tree(this.getSpecification(), this)));
        } catch (final IOException e) {
            Library.LOGGER.error(e, "Unable to write %s", this.file);
        }
    }

    private static JsonObject tree(final Collection<ConfigElement<?>> elements, final Object holder) {
        final var tree = new JsonObject();
        for (final var element : elements) {
            if (element instanceof final ConfigElement.PropertyGroup group)
                tree.add(element.fieldName(), tree(group.getChildren(), group.getInstance(holder)));
            else if (element instanceof final ConfigElement.PropertyValue<?> value)
                tree.add(element.fieldName(), GSON.toJsonTree(value.getValue(holder)));
        }
        return tree;
    }

    private List<ConfigPreset> readPresets() {
        final Consumer<String> problems = problem -> Library.LOGGER.warn("Presets: %s", problem);
        final var files = new ArrayList<List<ConfigPreset>>();
        // try-with-resources accepts a null stream, so a missing bundled file is simply skipped.
        try (final var shipped = ConfigurationData.class.getResourceAsStream(this.presetsResource)) {
            if (shipped != null)
                files.add(ConfigPreset.parse(JsonParser.parseReader(new InputStreamReader(shipped, StandardCharsets.UTF_8)), problems));
            final var own = this.file.resolveSibling(PRESETS);
            // The player's file is added last, so merge lets its presets replace or hide the
            // bundled ones.
            if (Files.exists(own))
                files.add(ConfigPreset.parse(JsonParser.parseString(Files.readString(own)), problems));
        } catch (final IOException | RuntimeException e) {
            // An error stops reading at that point. An error in the bundled file also skips the
            // player's file, but presets parsed before it are kept.
            Library.LOGGER.error(e, "Unable to read the presets of %s", this.file);
        }
        return ConfigPreset.merge(files);
    }
}
