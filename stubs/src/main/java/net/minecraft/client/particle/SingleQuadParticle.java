// Stand-in for Minecraft (not its code): a particle drawn as one textured quad, in a layer of
// the particle render state (1.21.11) or into a vertex consumer (1.21.1).
package net.minecraft.client.particle;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(final ClientLevel level, final double x, final double y, final double z) {
        super(level, x, y, z);
    }

    protected SingleQuadParticle(final ClientLevel level, final double x, final double y, final double z, final TextureAtlasSprite sprite) {
        this(level, x, y, z);
        this.sprite = sprite;
    }

    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    public void extract(final QuadParticleRenderState state, final Camera camera, final float partialTick) {
        // Only the layer reaches the state here; the game's extract also hands over the quad's
        // position relative to the camera, its size, roll, UVs, color and light.
        state.add(getLayer());
    }

    public void render(final VertexConsumer buffer, final Camera camera, final float partialTick) {
        final Vec3 eye = camera.getPosition();
        final float x = (float) (Mth.lerp(partialTick, this.xo, this.x) - eye.x);
        final float y = (float) (Mth.lerp(partialTick, this.yo, this.y) - eye.y);
        final float z = (float) (Mth.lerp(partialTick, this.zo, this.z) - eye.z);
        final float size = getQuadSize(partialTick);
        final int light = getLightColor(partialTick);
        // The quad lies flat in the XY plane and is never turned, whereas the game turns each
        // particle quad to face the camera and by its roll.
        for (int corner = 0; corner < 4; corner++) {
            final boolean right = corner >= 2, top = corner == 1 || corner == 2;
            buffer.addVertex(x + (right ? size : -size), y + (top ? size : -size), z)
                    .setUv(right ? getU0() : getU1(), top ? getV0() : getV1())
                    .setColor(this.rCol, this.gCol, this.bCol, this.alpha)
                    .setLight(light);
        }
    }

    public float getQuadSize(final float partialTick) {
        return this.quadSize;
    }

    protected void setSprite(final TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    protected float getU0() {
        return this.sprite.getU0();
    }

    protected float getU1() {
        return this.sprite.getU1();
    }

    protected float getV0() {
        return this.sprite.getV0();
    }

    protected float getV1() {
        return this.sprite.getV1();
    }

    /// A group of particle quads drawn together: from one atlas, with one pipeline.
    public record Layer(boolean translucent, Identifier textureAtlasLocation, RenderPipeline pipeline) {
        public static final Layer TRANSLUCENT = new Layer(true, TextureAtlas.LOCATION_PARTICLES, RenderPipeline.builder()
                .withLocation(Identifier.withDefaultNamespace("pipeline/translucent_particle"))
                .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                .withFragmentShader(Identifier.withDefaultNamespace("core/particle"))
                .withVertexFormat(DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS)
                .build());
    }
}
