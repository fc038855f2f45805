package org.belnedex.dsurround.config.biome.biometraits;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a biome definition file into the traits which come from what the biome generates:
 * how many trees its features place and whether it is aquatic.
 */
public final class BiomeDefinitions {

    // Guards against malformed or pathological self-referencing definition files.
    private static final int MAX_DEPTH = 4;

    private final IDefinitionFiles files;
    /**
     * Missing or unusable files are cached as empty Optionals, because a ConcurrentHashMap cannot
     * hold null values.
     */
    private final Map<Identifier, Optional<BiomeDefinition>> biomes = new ConcurrentHashMap<>();

    public BiomeDefinitions(final IDefinitionFiles files) {
        this.files = files;
    }

    /**
     * Reads one biome definition, cached whether or not it exists.
     */
    public Optional<BiomeDefinition> read(final Identifier biome) {
        // A biome with no file is read only once. Later calls return the cached empty result.
        return this.biomes.computeIfAbsent(biome, this::readBiome);
    }

    private Optional<BiomeDefinition> readBiome(final Identifier biome) {
        // A file that exists but is not a JSON object is treated as having no definition.
        return this.files.read(biome.getNamespace(), "biome", biome.getPath())
                .filter(JsonElement::isJsonObject)
                .map(file -> define(file.getAsJsonObject()));
    }

    private BiomeDefinition define(final JsonObject biome) {
        // One unreadable tree count turns the sum into NaN for good. For example, 2 + NaN + 3
        // gives NaN, not 5.
        var trees = 0f;
        var aquatic = spawnsWaterCreatures(biome);
        for (var feature : vegetation(biome)) {
            // Seagrass or kelp makes a biome aquatic even when it spawns no water creatures.
            if (feature.getPath().contains("seagrass") || feature.getPath().contains("kelp")) {
                aquatic = true;
            }
            // This is null when the feature has no readable placed feature file. isTree can still
            // match it by its id alone.
            final var placed = object("placed_feature", feature);
            if (isTree(feature, placed, 0)) {
                // Trees placed only underground don't count; an unreadable placed feature
                // makes the count unknown.
                if (placed == null || !underground(placed)) {
                    trees += placed == null ? Float.NaN : BiomeDefinitions.count(placed);
                }
            }
        }
        return new BiomeDefinition(trees, aquatic);
    }

    /**
     * Whether a placed feature has a height range or environment scan placement rule.
     */
    private static boolean underground(final JsonObject placed) {
        final var placement = placed.get("placement");
        if (placement == null || !placement.isJsonArray()) {
            return false;
        }
        for (var element : placement.getAsJsonArray()) {
            if (element.isJsonObject()) {
                final var type = type(element.getAsJsonObject());
                // type() strips the minecraft: prefix, so "minecraft:height_range" matches here
                // too.
                if (type.equals("height_range") || type.equals("environment_scan")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean spawnsWaterCreatures(final JsonObject biome) {
        final var spawners = biome.get("spawners");
        if (spawners == null || !spawners.isJsonObject()) {
            return false;
        }
        final var creatures = spawners.getAsJsonObject().get("water_creature");
        // An empty water_creature list counts as no water creatures.
        return creatures != null && creatures.isJsonArray() && !creatures.getAsJsonArray().isEmpty();
    }

    private static List<Identifier> vegetation(final JsonObject biome) {
        final var result = new ArrayList<Identifier>();
        final var steps = biome.get("features");
        if (steps == null || !steps.isJsonArray()) {
            return result;
        }
        for (var step : steps.getAsJsonArray()) {
            // `features` is a list of steps; a step is either a list of features or a single
            // feature.
            final var entries = step.isJsonArray() ? step.getAsJsonArray().asList() : List.of(step);
            for (var entry : entries) {
                // Tag references and inline objects give no id, so they are left out.
                final var id = id(entry);
                if (id != null) {
                    result.add(id);
                }
            }
        }
        return result;
    }

    /**
     * A feature is a tree when its id names a tree, a placed feature's configured feature
     * names a tree, or (as a fallback) its configuration names a tree. Bushes and shrubs
     * are never trees.
     */
    private boolean isTree(@Nullable final Identifier id, @Nullable final JsonObject placed, final int depth) {
        // The bush check comes first, so a path containing both "bush" and "tree" is not a tree.
        if (id != null && isBush(id)) {
            return false;
        }
        if (id != null && id.getPath().contains("tree")) {
            return true;
        }
        // Depth rises by one at each nested choice, so depths 0 to 4 are searched. Deeper or
        // cyclic references stop here as "not a tree".
        if (placed == null || depth > MAX_DEPTH) {
            return false;
        }
        final var feature = placed.get("feature");
        if (feature == null) {
            return false;
        }
        // known trees
        final var configuredId = id(feature);
        if (configuredId != null && isBush(configuredId)) {
            return false;
        }
        if (configuredId != null && configuredId.getPath().contains("tree")) {
            return true;
        }
        // the placed feature references a configured feature which is determined by its
        // configuration
        final var configured = feature.isJsonObject() ? feature.getAsJsonObject()
                : object("configured_feature", configuredId);
        return configured != null && isTreeConfigured(configured, depth);
    }

    private static boolean isBush(final Identifier id) {
        return id.getPath().contains("bush") || id.getPath().contains("shrub");
    }

    private boolean isTreeConfigured(final JsonObject configured, final int depth) {
        // `type` names a tree (for example `minecraft:tree`)
        final var type = configured.get("type");
        if (type != null && type.isJsonPrimitive() && type.getAsString().contains("tree")) {
            return true;
        }
        // a feature choosing between other features is a tree if any of its branches is one;
        // tag references can't be resolved and are skipped
        final var config = configured.get("config");
        if (config == null || !config.isJsonObject()) {
            return false;
        }
        final var choices = new ArrayList<JsonElement>();
        final var features = config.getAsJsonObject().get("features");
        if (features != null) {
            // Like vegetation steps, features may be a list or a single entry.
            for (var entry : features.isJsonArray() ? features.getAsJsonArray().asList() : List.of(features)) {
                // a weighted branch counts as its feature
                if (entry.isJsonObject() && entry.getAsJsonObject().has("chance")) {
                    entry = entry.getAsJsonObject().get("feature");
                }
                choices.add(entry);
            }
        }
        for (final var branch : List.of("default", "feature_true", "feature_false")) {
            final var entry = config.getAsJsonObject().get(branch);
            if (entry != null) {
                choices.add(entry);
            }
        }
        for (var choice : choices) {
            final var id = id(choice);
            // An inline choice is read as a placed feature. A string id is looked up in
            // placed_feature, and its id still lets isTree match by name.
            final var placed = choice.isJsonObject() ? choice.getAsJsonObject()
                    : object("placed_feature", id);
            if (isTree(id, placed, depth + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The expected number of placements a placed feature's placement modifiers allow. A
     * `count` multiplies them, a `rarity_filter` keeps 1 in `chance`, the noise counts use
     * their configured values, and other modifiers are ignored. `NaN` means a count cannot
     * be read.
     */
    static float count(final JsonObject placed) {
        final var placement = placed.get("placement");
        if (placement == null || !placement.isJsonArray()) {
            // Without placement rules a feature is placed once.
            return 1f;
        }
        var count = 1f;
        for (var element : placement.getAsJsonArray()) {
            if (element.isJsonObject()) {
                final var modifier = element.getAsJsonObject();
                switch (type(modifier)) {
                    case "count", "count_on_every_layer" -> count *= mean(modifier.get("count"));
                    // A chance below 1 or a missing chance leaves the count unchanged. With count
                    // 4 and chance 8, the result is 0.5.
                    case "rarity_filter" -> count /= Math.max(1f, number(modifier, "chance", 1f));
                    // For example, below_noise 2 and above_noise 6 give 4.
                    case "noise_threshold_count" -> count *= (number(modifier, "below_noise", 0f)
                            + number(modifier, "above_noise", 0f)) / 2f;
                    // the noise itself is position-dependent; only offset and ratio are used,
                    // clamped to 0
                    case "noise_based_count" -> count *= Math.max(0f, number(modifier, "noise_offset", 0f)
                            * number(modifier, "noise_to_count_ratio", 0f));
                }
            }
        }
        return count;
    }

    /**
     * The mean of an int provider, or `NaN` where it cannot be read.
     */
    static float mean(@Nullable final JsonElement provider) {
        if (provider == null) {
            return Float.NaN;
        }
        if (provider.isJsonPrimitive()) {
            return provider.getAsJsonPrimitive().isNumber() ? provider.getAsFloat() : Float.NaN;
        }
        if (!provider.isJsonObject()) {
            return Float.NaN;
        }

        final var p = provider.getAsJsonObject();
        // These are read for every provider type, but only the uniform, biased and clamped types
        // use them.
        final var min = number(p, "min_inclusive", Float.NaN);
        final var max = number(p, "max_inclusive", Float.NaN);
        return switch (type(p)) {
            case "constant" -> number(p, "value", Float.NaN);
            case "uniform" -> (min + max) / 2f;
            // With min 0 and max 8, this gives 2.
            case "biased_to_bottom" -> min + (max - min) / 4f;
            // The trapezoid type uses the keys min and max, not min_inclusive and max_inclusive.
            case "trapezoid" -> (number(p, "min", Float.NaN) + number(p, "max", Float.NaN)) / 2f;
            // values outside the bounds are clamped off
            case "clamped" -> clamp(mean(p.get("source")), min, max);
            case "clamped_normal" -> clamp(number(p, "mean", Float.NaN), min, max);
            case "weighted_list" -> weightedMean(p.get("distribution"));
            default -> Float.NaN;
        };
    }

    private static float clamp(final float value, final float min, final float max) {
        // Math.clamp throws when a bound is NaN or min > max. Those cases return NaN instead.
        return Float.isNaN(value) || Float.isNaN(min) || Float.isNaN(max) || min > max
                ? Float.NaN : Math.clamp(value, min, max);
    }

    private static float weightedMean(@Nullable final JsonElement distribution) {
        if (distribution == null || !distribution.isJsonArray()) {
            return Float.NaN;
        }
        var sum = 0f;
        var weights = 0f;
        // A single malformed entry makes the whole mean NaN. An entry with weight 1 and data 2
        // plus one with weight 3 and data 6 gives (2 + 18) / 4 = 5.
        for (var entry : distribution.getAsJsonArray()) {
            if (!entry.isJsonObject()) {
                return Float.NaN;
            }
            final var weight = number(entry.getAsJsonObject(), "weight", Float.NaN);
            sum += mean(entry.getAsJsonObject().get("data")) * weight;
            weights += weight;
        }
        // An empty distribution or a total weight of 0 returns NaN instead of dividing by zero.
        return weights > 0 ? sum / weights : Float.NaN;
    }

    private static String type(final JsonObject object) {
        final var type = object.get("type");
        if (type == null || !type.isJsonPrimitive()) {
            // An empty type matches no case in the switches, so it falls through to the defaults.
            return "";
        }
        final var name = type.getAsString();
        // Only the minecraft namespace is stripped. Types in other namespaces keep their prefix
        // and never match.
        return name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
    }

    private static float number(final JsonObject object, final String key, final float otherwise) {
        final var value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? value.getAsFloat() : otherwise;
    }

    @Nullable
    private static Identifier id(final JsonElement reference) {
        if (reference.isJsonPrimitive() && reference.getAsJsonPrimitive().isString()) {
            final var text = reference.getAsString();
            // A leading # marks a tag, which cannot be resolved. tryParse gives null for text that
            // is not a valid id.
            return text.startsWith("#") ? null : Identifier.tryParse(text);
        }
        return null;
    }

    @Nullable
    private JsonObject object(final String folder, @Nullable final Identifier id) {
        if (id == null) {
            return null;
        }
        return this.files.read(id.getNamespace(), folder, id.getPath())
                .filter(JsonElement::isJsonObject)
                .map(JsonElement::getAsJsonObject)
                .orElse(null);
    }
}
