package org.belnedex.dsurround.lib.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collection;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.Nullable;

/**
 * Carries values in a configuration tree from the paths named by {@link MovedFrom}
 * to where the property now lives.
 */
final class MovedProperties {

    private MovedProperties() {
    }

    /**
     * Moves values through the specification, for each property carrying a
     * {@link MovedFrom}.
     *
     * @param onMove called for each value carried, with its old path and its new
     * @return how many values were carried
     */
    static int apply(final JsonObject root, final Collection<ConfigElement<?>> specification, final BiConsumer<String, String> onMove) {
        // root is changed in place. The old paths are left in it.
        return apply(root, specification, "", onMove);
    }

    private static int apply(final JsonObject root, final Collection<ConfigElement<?>> specification, final String prefix, final BiConsumer<String, String> onMove) {
        int moved = 0;
        for (final var element : specification) {
            final var path = prefix + element.fieldName();
            final var moves = element.getAnnotation(MovedFrom.class);
            // Without replaces, an existing value at the new path wins and the old paths are not
            // read. With replaces, a found old value overwrites it.
            if (moves.isPresent() && (moves.get().replaces() || get(root, path) == null)) {
                // Old paths are tried in the order declared.
                for (final var from : moves.get().value()) {
                    final var value = get(root, from);
                    if (value == null)
                        continue;

                    // Without rules the value carries as it is; with them, a value no
                    // rule names is set aside.
                    final var carried = convert(value, moves.get().values());
                    // set fails when a non-object sits on the path. The value is then not counted
                    // as moved.
                    if (carried != null && set(root, path, carried)) {
                        onMove.accept(from, path);
                        moved++;
                    }
                    break; // the first value found ends the search, carried or not
                }
            }

            // Children are visited after the group's own move, so their moves see any values the
            // group carried.
            if (element instanceof final ConfigElement.PropertyGroup group)
                moved += apply(root, group.getChildren(), path + ".", onMove);
        }

        return moved;
    }

    /**
     * The value's new meaning, read through the first rule naming it; without rules,
     * a copy of the value.
     *
     * @return {@code null} when no rule names the old value
     */
    static @Nullable JsonElement convert(final JsonElement old, final String[] values) {
        // deepCopy keeps one element from sitting in two places in the tree.
        if (values.length == 0)
            return old.deepCopy();

        if (!old.isJsonPrimitive())
            return null;

        // A number or boolean is compared by its text. The result is always a string, so rule
        // "1=2" maps 1 to "2".
        final var written = old.getAsString();
        for (final var rule : values) {
            final var equals = rule.indexOf('=');
            // equals > 0 means a rule with an empty left side never matches.
            if (equals > 0 && rule.substring(0, equals).equals(written))
                return new JsonPrimitive(rule.substring(equals + 1));
        }

        return null;
    }

    static @Nullable JsonElement get(final JsonObject root, final String path) {
        JsonElement current = root;
        // Any missing step, a non-object in the way, or an explicit JSON null all count as absent.
        for (final var key : path.split("\\.")) {
            if (!(current instanceof final JsonObject object))
                return null;
            current = object.get(key);
            if (current == null || current.isJsonNull())
                return null;
        }

        return current;
    }

    static boolean set(final JsonObject root, final String path, final JsonElement value) {
        final var keys = path.split("\\.");
        JsonObject current = root;
        // Missing parents are created. Setting "a.b.c" on {} gives {"a":{"b":{"c":v}}}.
        for (int i = 0; i < keys.length - 1; i++) {
            final var child = current.get(keys[i]);
            if (child == null || child.isJsonNull()) {
                final var made = new JsonObject();
                current.add(keys[i], made);
                current = made;
            } else if (child instanceof final JsonObject object)
                current = object;
            else
                return false; // something in the way; never clobbers a value
        }

        // The last key is overwritten whatever it held.
        current.add(keys[keys.length - 1], value);
        return true;
    }
}
