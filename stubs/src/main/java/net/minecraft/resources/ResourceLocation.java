// Stand-in for Minecraft (not its code): the 1.21.1 name of a namespaced id, usable wherever an Identifier is.
package net.minecraft.resources;

public class ResourceLocation extends Identifier {
    private ResourceLocation(final String namespace, final String path) {
        super(namespace, path);
    }

    public static ResourceLocation fromNamespaceAndPath(final String namespace, final String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(final String path) {
        return new ResourceLocation("minecraft", path);
    }

    public static ResourceLocation parse(final String id) {
        final Identifier parsed = Identifier.parse(id);
        return new ResourceLocation(parsed.getNamespace(), parsed.getPath());
    }

    public static ResourceLocation tryParse(final String id) {
        return Identifier.tryParse(id) == null ? null : parse(id);
    }
}
