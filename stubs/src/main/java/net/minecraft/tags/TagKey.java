// Stand-in for Minecraft (not its code): a tag of a registry; its members come from the tag files on the class path.
package net.minecraft.tags;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<String, Set<ResourceLocation>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(final ResourceKey<? extends Registry<T>> registry, final ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /// Whether the entry of this id is in the tag: `data/<ns>/tags/<registry>/<path>.json`
    /// of every class path root, `#tag` values taken in turn.
    public boolean contains(final ResourceLocation id) {
        return members(this.registry.location().getPath(), this.location).contains(id);
    }

    private static Set<ResourceLocation> members(final String folder, final ResourceLocation tag) {
        final String file = "data/" + tag.getNamespace() + "/tags/" + folder + "/" + tag.getPath() + ".json";
        final Set<ResourceLocation> cached = MEMBERS.get(file);
        if (cached != null)
            return cached;
        final Set<ResourceLocation> members = new HashSet<>();
        MEMBERS.put(file, members);
        try {
            // Every file of this name is merged and any replace flag is ignored here, unlike the
            // game, where replace set to true drops the entries of earlier packs.
            for (final URL url : Collections.list(TagKey.class.getClassLoader().getResources(file))) {
                try (InputStream in = url.openStream()) {
                    for (final JsonElement value : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject().getAsJsonArray("values")) {
                        final String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        if (id.startsWith("#"))
                            members.addAll(members(folder, ResourceLocation.parse(id.substring(1))));
                        else
                            members.add(ResourceLocation.parse(id));
                    }
                }
            }
        } catch (final Exception e) {
            throw new IllegalStateException("Unable to read tag " + file, e);
        }
        return members;
    }
}
