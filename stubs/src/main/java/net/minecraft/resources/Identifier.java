// Stand-in for Minecraft (not its code): a namespaced id, as the 1.21.11 API names it.
package net.minecraft.resources;

public class Identifier implements Comparable<Identifier> {
    private final String namespace;
    private final String path;

    protected Identifier(final String namespace, final String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * No characters are checked here, whereas the game's factory methods and parse throw on an
     * invalid namespace or path.
     */
    public static Identifier fromNamespaceAndPath(final String namespace, final String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(final String path) {
        return new Identifier("minecraft", path);
    }

    public static Identifier parse(final String id) {
        final int colon = id.indexOf(':');
        return colon < 0 ? withDefaultNamespace(id) : fromNamespaceAndPath(id.substring(0, colon), id.substring(colon + 1));
    }

    public static Identifier tryParse(final String id) {
        return id == null || !id.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+") ? null : parse(id);
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Identifier id && id.namespace.equals(this.namespace) && id.path.equals(this.path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public int compareTo(final Identifier other) {
        // Orders by namespace first here; the game compares paths first, then namespaces.
        return toString().compareTo(other.toString());
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
