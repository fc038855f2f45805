// Stand-in for Minecraft (not its code): a sprite's place in its atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation name;
    private final float u0;
    private final float v0;
    private final float u1;
    private final float v1;

    public TextureAtlasSprite(final ResourceLocation name, final float u0, final float v0, final float u1, final float v1) {
        this.name = name;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    /**
     * Gives the sprite's name, unlike Minecraft, where contents() gives a SpriteContents.
     */
    public ResourceLocation contents() {
        return this.name;
    }

    public float getU0() {
        return this.u0;
    }

    public float getU1() {
        return this.u1;
    }

    public float getV0() {
        return this.v0;
    }

    public float getV1() {
        return this.v1;
    }
}
