package org.belnedex.dsurround.lib.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.lib.text.Localization;

/**
 * A named bunch of property values.
 * <p>
 * A preset names the property it sets by its dotted path through the specification.
 * A value addressing a property that does not exist is reported as a problem rather
 * than applied.
 * <p>
 * The {@code group} is a free string naming the group a preset is listed under;
 * presets sharing an id replace one another when merged.
 */
public record ConfigPreset(String id, @Nullable String name, @Nullable String description, String group, boolean hidden, Map<String, JsonElement> values) {

    /** The default group. */
    public static final String FEATURES = "features";

    /**
     * Copying into a LinkedHashMap keeps the values in the order given, which apply and current
     * follow. The unmodifiable wrapper means a built preset never changes. Every derived preset
     * passes through here too.
     */
    public ConfigPreset {
        values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public ConfigPreset(String id, @Nullable String name, @Nullable String description, boolean hidden, Map<String, JsonElement> values) {
        // A preset built without a group is listed under FEATURES.
        this(id, name, description, FEATURES, hidden, values);
    }

    /**
     * Parses a preset file. A malformed entry is passed to {@code problems} and is the
     * only thing lost; the rest of the file still applies.
     */
    public static List<ConfigPreset> parse(@Nullable final JsonElement tree, final Consumer<String> problems) {
        // A null tree means no presets and is not reported as a problem.
        if (tree == null)
            return List.of();
        if (!tree.isJsonArray()) {
            problems.accept("a presets file is an array of presets");
            return List.of();
        }
        final var presets = new ArrayList<ConfigPreset>();
        for (final var element : tree.getAsJsonArray()) {
            // A JSON null element fails this test as well and is reported.
            if (!(element instanceof JsonObject object)) {
                problems.accept("a preset is an object, not " + element);
                continue;
            }

            final var id = string(object, "id");
            // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII ones.
            // The id becomes the tail of a language key.
            if (id == null || id.isEmpty() || !id.chars().allMatch(ConfigPreset::isIdCharacter)) {
                problems.accept("a preset needs an id of letters, digits and _: " + object);
                continue;
            }
            // An absent group is the default group.
            var group = string(object, "group");
            if (group == null)
                group = ConfigPreset.FEATURES;
            // A group that is present but not a string reads as absent and falls into FEATURES
            // without a problem being reported.
            if (group.isEmpty() || !group.chars().allMatch(ConfigPreset::isIdCharacter)) {
                problems.accept("preset '" + id + "' needs a group of letters, digits and _: " + group);
                continue;
            }
            // Only the JSON boolean true hides a preset. A string "true" or a number counts as
            // false.
            final var hidden = object.get("hidden") instanceof JsonPrimitive p && p.isBoolean() && p.getAsBoolean();
            final var values = new LinkedHashMap<String, JsonElement>();
            // The values are not checked here. validated and apply check them later against the
            // configuration.
            if (object.get("values") instanceof JsonObject v) {
                for (final var entry : v.entrySet())
                    values.put(entry.getKey(), entry.getValue());
            } else if (!hidden) {
                // A hide-only preset carries no values; anything else does.
                problems.accept("preset '" + id + "' needs an object of values");
                continue;
            }

            // A name or description that is not a string becomes null and falls back to the
            // language key.
            presets.add(new ConfigPreset(id, string(object, "name"), string(object, "description"), group, hidden, values));
        }

        return presets;
    }

    /**
     * Letters, digits and underscore.
     */
    private static boolean isIdCharacter(final int c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static @Nullable String string(final JsonObject object, final String member) {
        return object.get(member) instanceof JsonPrimitive p && p.isString() ? p.getAsString() : null;
    }

    /**
     * Merges the presets of several files by id, a later preset replacing an earlier
     * one with the same id and a hidden preset removing it. Order is kept: a preset new
     * to the list goes on the end, and a replaced preset keeps its place.
     */
    public static List<ConfigPreset> merge(final List<List<ConfigPreset>> files) {
        // LinkedHashMap.put on an existing key keeps its place, and remove followed by put moves
        // the key to the end. For example, [[a,b],[b']] gives [a,b'], and [[a,b],[hidden a],[a']]
        // gives [b,a'].
        final var merged = new LinkedHashMap<String, ConfigPreset>();
        for (final var file : files)
            for (final var preset : file)
                if (preset.hidden)
                    merged.remove(preset.id);
                else
                    merged.put(preset.id, preset);

        return List.copyOf(merged.values());
    }

    /**
     * A copy with only the values the config knows, able to change, and in range. Each
     * dropped value is passed to {@code problems}.
     */
    public ConfigPreset validated(final ConfigurationData config, final Predicate<String> allowed, final Consumer<String> problems) {
        final var kept = new LinkedHashMap<String, JsonElement>();
        for (final var entry : values.entrySet()) {
            final var path = entry.getKey();
            final var target = resolve(config.getSpecification(), config, path);
            // The checks run in order, so only the first failing reason is reported for each
            // value.
            final var value = target == null ? null : convert(target.property(), entry.getValue());
            String problem = null;
            if (target == null)
                problem = "no such property";
            else if (value == null)
                problem = entry.getValue() + " isn't a value it can have";
            else if (!target.inRange(value))
                problem = entry.getValue() + " is outside its range";
            else if (target.property.isClientRestartRequired() || target.property.isWorldRestartRequired())
                problem = "it needs a restart";
            else if (!allowed.test(path))
                problem = "presets can't change it";

            // The original JSON is kept rather than the converted value, so apply converts it
            // again later.
            if (problem == null)
                kept.put(path, entry.getValue());
            else
                problems.accept("preset '" + id + "', " + path + ": " + problem);
        }

        return new ConfigPreset(id, name, description, group, hidden, kept);
    }

    /**
     * The groups of some presets, in the order they first appear.
     */
    public static List<String> groups(final Collection<ConfigPreset> presets) {
        // distinct keeps the first occurrence, so groups x,y,x give [x,y].
        return presets.stream().map(ConfigPreset::group).distinct().toList();
    }

    /**
     * The language key a group's display name is looked up under.
     */
    public static String groupLanguageKey(final ConfigurationData config, final String group) {
        return config.getTranslationRoot() + ".presets.group." + group;
    }

    /**
     * The name of a group: its language key's translation, else the group itself.
     */
    public static String displayGroup(final ConfigurationData config, final String group) {
        return Localization.loadIfPresent(groupLanguageKey(config, group)).orElse(group);
    }

    /**
     * The language key the preset's name is looked up under.
     */
    public String languageKey(final ConfigurationData config) {
        return config.getTranslationRoot() + ".preset." + this.id;
    }

    /**
     * The name of the preset: what it asked for, else its language key's translation,
     * else its id.
     */
    public String displayName(final ConfigurationData config) {
        // Only a null name falls through. An empty name counts as given.
        return Optional.ofNullable(this.name)
                .or(() -> Localization.loadIfPresent(this.languageKey(config)))
                .orElse(this.id);
    }

    /**
     * The description of the preset: what it asked for, else its language key's
     * tooltip, else nothing.
     */
    public String displayDescription(final ConfigurationData config) {
        // Only a null description falls through to the tooltip key.
        return Optional.ofNullable(this.description)
                .or(() -> Localization.loadIfPresent(this.languageKey(config) + ".tooltip"))
                .orElse("");
    }

    /**
     * Writes the values to the configuration. Returns the values that could not be
     * applied as they were written.
     */
    public List<String> apply(final ConfigurationData config) {
        final var problems = new ArrayList<String>();
        // One failing value does not stop the others. Each is applied in the preset's order.
        for (final var entry : this.values.entrySet()) {
            final var path = entry.getKey();
            final var target = resolve(config.getSpecification(), config, path);
            if (target == null) {
                problems.add(path + ": no such property");
                continue;
            }

            // An unconvertible value leaves the setting untouched. An out-of-range value is still
            // written, clamped.
            final var value = convert(target.property(), entry.getValue());
            if (value == null) {
                problems.add(path + ": " + entry.getValue() + " isn't a value it can have");
            } else if (!target.set(value)) {
                // Clamped to the range.
                problems.add(path + ": " + entry.getValue() + " is outside its range");
            }
        }

        return problems;
    }

    /**
     * The same preset with each of its values as it stands now, keeping its name and
     * description. A value whose property no longer exists is dropped.
     */
    public ConfigPreset current(final ConfigurationData config) {
        final var values = new LinkedHashMap<String, JsonElement>();
        for (final var path : this.values.keySet()) {
            final var target = resolve(config.getSpecification(), config, path);
            if (target == null)
                continue;

            final var value = target.property().getValue(target.holder);
            // Booleans and numbers stay typed, and enums are stored by name, so convert reads each
            // back as the same value.
            values.put(path, switch (value) {
                case final Boolean b -> new JsonPrimitive(b);
                case final Number n -> new JsonPrimitive(n);
                case final Enum<?> e -> new JsonPrimitive(e.name());
                default -> new JsonPrimitive(value.toString());
            });
        }

        // The snapshot is never hidden, even when this preset is, so merge would not drop it.
        return new ConfigPreset(this.id, this.name, this.description, this.group, false, values);
    }

    /**
     * What applying the preset would change, from each current value to the clamped
     * value written. A value that cannot be converted is left out.
     */
    public List<Change> changes(final ConfigurationData config) {
        final var changes = new ArrayList<Change>();
        for (final var entry : this.values.entrySet()) {
            final var target = resolve(config.getSpecification(), config, entry.getKey());
            // Unlike apply, unknown paths and unconvertible values are skipped silently here.
            final var value = target == null ? null : convert(target.property(), entry.getValue());
            if (value == null)
                continue;

            @SuppressWarnings("unchecked") final var property = (ConfigElement.PropertyValue<Object>) target.property();
            final var from = property.getValue(target.holder);
            // to is what set would write, so an out-of-range value shows as its clamped result. A
            // value equal to the current one is not listed.
            final var to = property.clamp(value);
            if (!to.equals(from))
                changes.add(new Change(target.group, property, from, to));
        }

        return changes;
    }

    /**
     * A property a preset sets and the value it goes to.
     *
     * @param group the group that holds the property, {@code null} when it sits at the
     *              top
     */
    public record Change(@Nullable ConfigElement.PropertyGroup group, ConfigElement.PropertyValue<?> property, Object from, Object to) {
    }

    /**
     * holder is the object whose field the property reads and writes. group is the nearest
     * enclosing group, or null at the top.
     */
    record Target(@Nullable ConfigElement.PropertyGroup group, ConfigElement.PropertyValue<?> property, Object holder) {

        @SuppressWarnings("unchecked")
        boolean inRange(final Object value) {
            // clamp returns the value unchanged when it is in range.
            return ((ConfigElement.PropertyValue<Object>) this.property).clamp(value).equals(value);
        }

        /**
         * Clamps the value to the property's range and writes it.
         *
         * @return {@code false} when the value was outside the range
         */
        boolean set(final Object value) {
            // The clamped value is written even when it differs, so a preset out of range still
            // moves the setting to the nearest limit.
            @SuppressWarnings("unchecked") final var property = (ConfigElement.PropertyValue<Object>) this.property;
            final var limited = property.clamp(value);
            property.setValue(this.holder, limited);
            return limited.equals(value);
        }
    }

    /**
     * Walks the dotted path through the specification to the property it names.
     */
    static @Nullable Target resolve(final Collection<ConfigElement<?>> specification, final Object holder, final String path) {
        return resolve(null, specification, holder, path);
    }

    private static @Nullable Target resolve(@Nullable final ConfigElement.PropertyGroup parent, final Collection<ConfigElement<?>> specification, final Object holder, final String path) {
        // Only the first segment is matched at this level, and the rest is passed down. For
        // example, "sound.volume" finds "sound" here and "volume" among its children.
        final var dot = path.indexOf('.');
        final var name = dot < 0 ? path : path.substring(0, dot);
        // The first element with the name decides. A path that ends at a group, or runs on through
        // a value, resolves to null.
        for (final var element : specification) {
            if (!element.fieldName().equals(name))
                continue;

            if (dot < 0)
                return element instanceof final ConfigElement.PropertyValue<?> property
                        ? new Target(parent, property, holder)
                        : null;

            // The holder becomes the group's instance, so the child is read from that object.
            if (element instanceof final ConfigElement.PropertyGroup group)
                return resolve(
                        group,
                        group.getChildren(),
                        group.getInstance(holder),
                        path.substring(dot + 1));

            return null;
        }

        return null;
    }

    /**
     * Reads a JSON value as the type the property holds.
     */
    static @Nullable Object convert(final ConfigElement.PropertyValue<?> property, final JsonElement element) {
        // JSON null, arrays and objects never convert.
        if (!(element instanceof final JsonPrimitive primitive))
            return null;

        return switch (property) {
            case ConfigElement.BooleanValue ignored -> primitive.isBoolean() ? primitive.getAsBoolean() : null;
            case ConfigElement.IntegerValue ignored -> {
                if (!primitive.isNumber())
                    yield null;
                // Reading through double accepts 3.0 as 3. It rejects 3.5 and 2147483648.
                final var d = primitive.getAsDouble();
                yield d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE
                        ? (int) d
                        : null;
            }
            // An integer JSON number is accepted and widened to double.
            case ConfigElement.DoubleValue ignored -> primitive.isNumber()
                    ? primitive.getAsDouble()
                    : null;
            case ConfigElement.StringValue ignored -> primitive.isString()
                    ? primitive.getAsString()
                    : null;
            case ConfigElement.EnumValue e -> {
                if (!primitive.isString())
                    yield null;
                // Names must match exactly, including case, as they are written by save.
                for (final Enum<?> choice : (Enum<?>[]) e.getEnumClass().getEnumConstants())
                    if (choice.name().equals(primitive.getAsString()))
                        yield choice;
                yield null;
            }
            // Property kinds not listed here can never be set from JSON.
            default -> null;
        };
    }
}
