// Stand-in for Minecraft (not its code): one resource file.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Resource {
    private final URL url;

    public Resource(final URL url) {
        this.url = url;
    }

    public InputStream open() throws IOException {
        return this.url.openStream();
    }
}
