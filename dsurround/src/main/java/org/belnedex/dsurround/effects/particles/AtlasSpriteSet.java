/*
 * Holds an ordered list of particle sprite ids and looks each one up in the particle texture atlas
 * on every call, so the results follow whatever atlas the texture manager currently holds. One get
 * picks a sprite by how far a particle is through its life, the other picks one at random, and
 * sprites() returns all of them as an array that is reused between calls.
 */
package org.belnedex.dsurround.effects.particles;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.Constants;
import org.belnedex.dsurround.lib.GameUtils;

public final class AtlasSpriteSet implements SpriteSet {
    /**
     * Order matters, because the age-based get maps the start of a particle's life to the first id
     * and the end to the last.
     */
    private final List<ResourceLocation> ids;
    @Nullable
    private TextureAtlasSprite[] cached;

    private AtlasSpriteSet(final List<ResourceLocation> ids) {
        this.ids = ids;
    }

    public static AtlasSpriteSet of(final String... names) {
        return new AtlasSpriteSet(Arrays.stream(names)
                .map(Constants::asId)
                .toList());
    }

    public List<ResourceLocation> ids() {
        return this.ids;
    }

    public @NotNull TextureAtlasSprite get(final int age, final int lifetime) {
        // Integer division maps age 0 to index 0 and age == lifetime to the last index. For
        // example, with 4 ids, lifetime 20 and age 10, the index is 10*3/20 = 1. The caller must
        // keep age within 0..lifetime and lifetime above zero.
        return sprite(this.ids.get(age * (this.ids.size() - 1) / lifetime));
    }

    // The cache is rebuilt when the first sprite no longer matches, e.g. after the atlas was reloaded.
    public TextureAtlasSprite[] sprites() {
        // The ids list must not be empty. The cache check compares sprite references, not ids.
        final TextureAtlasSprite first = sprite(this.ids.getFirst());
        final TextureAtlasSprite[] current = this.cached;
        if (current != null && current[0] == first) {
            return current;
        }

        final TextureAtlasSprite[] result = new TextureAtlasSprite[this.ids.size()];
        result[0] = first;
        for (int i = 1; i < result.length; i++) {
            result[i] = sprite(this.ids.get(i));
        }
        this.cached = result;
        return result;
    }

    @Override
    public @NotNull TextureAtlasSprite get(final RandomSource random) {
        // nextInt(size) is uniform over 0..size-1, so each id is equally likely.
        return sprite(this.ids.get(random.nextInt(this.ids.size())));
    }

    private static TextureAtlasSprite sprite(final ResourceLocation id) {
        final TextureAtlas atlas = (TextureAtlas) GameUtils.getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES);
        return atlas.getSprite(id);
    }
}
