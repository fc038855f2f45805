// Stand-in for Minecraft (not its code): an atlas of the sprites whose textures are on the class path
// (assets/<ns>/textures/<kind>/<path>.png), laid out sixteen to a row in the order they are asked for.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    private static final int PER_ROW = 16;

    private final String kind;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private final TextureAtlasSprite missing = new TextureAtlasSprite(ResourceLocation.withDefaultNamespace("missingno"), 0, 0, 0, 0);

    public TextureAtlas(final String kind) {
        this.kind = kind;
    }

    public synchronized TextureAtlasSprite getSprite(final ResourceLocation name) {
        final TextureAtlasSprite known = this.sprites.get(name);
        if (known != null)
            return known;
        final String file = "assets/" + name.getNamespace() + "/textures/" + this.kind + "/" + name.getPath() + ".png";
        if (TextureAtlas.class.getClassLoader().getResource(file) == null)
            return this.missing;
        final int index = this.sprites.size();
        final float size = 1F / PER_ROW;
        final float u = index % PER_ROW * size, v = index / PER_ROW * size;
        final TextureAtlasSprite sprite = new TextureAtlasSprite(name, u, v, u + size, v + size);
        this.sprites.put(name, sprite);
        return sprite;
    }
}
