// Stand-in for Minecraft (not its code): the client's resources, read from assets/<namespace>/<path> on the class path.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceProvider {
    default Optional<Resource> getResource(final Identifier id) {
        // Packs cannot add or override a file here, unlike Minecraft's resource packs.
        final URL url = ResourceProvider.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }

    default InputStream open(final Identifier id) throws IOException {
        final Optional<Resource> resource = getResource(id);
        if (resource.isEmpty())
            throw new FileNotFoundException(id.toString());
        return resource.get().open();
    }
}
