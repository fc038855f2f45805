// Stand-in for Minecraft (not its code): the registered textures, starting with the particle atlas.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public TextureManager() {
        this.textures.put(TextureAtlas.LOCATION_PARTICLES, new TextureAtlas("particle"));
    }

    public AbstractTexture getTexture(final Identifier id) {
        return this.textures.get(id);
    }

    public void register(final Identifier id, final AbstractTexture texture) {
        this.textures.put(id, texture);
    }
}
