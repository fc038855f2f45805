package org.belnedex.dsurround.effects.particles;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.util.Mth;

import org.belnedex.dsurround.effects.MeshDraw;
import org.belnedex.dsurround.effects.RenderFailSafe;
import org.belnedex.dsurround.effects.RenderTimer;
import org.belnedex.dsurround.effects.precipitation.ParticleQuads;
import org.belnedex.dsurround.lib.Library;

/**
 * Draws spark and dripping water-droplet streaks as camera-facing ribbons. Each streak carries its own
 * texture coordinates (a stripe along its length). Streaks queued in the same frame are batched and drawn
 * together.
 */
public final class Streaks {
    public static final RenderTimer RENDER_TIMER = new RenderTimer("Streaks");

    private static final ParticleQuads QUADS = new ParticleQuads();
    private static final MeshDraw DEPTH_DRAW = new MeshDraw("streak depth");
    private static final MeshDraw COLOR_DRAW = new MeshDraw("streaks");

    private static final RenderFailSafe FAIL_SAFE = new RenderFailSafe("spark and droplet streaks", Library.LOGGER);

    private Streaks() {
    }

    /**
     * Set by the first add() of a frame and cleared by draw() or endFrame(), so each frame starts
     * a fresh batch.
     */
    private static boolean begun;

    /**
     * Adds one streak. {@code length} sets how far behind the head the tail trails, as a multiple of the
     * entity's recent per-tick motion; {@code (tu0, tv0)}–{@code (tu1, tv1)} are the atlas texture
     * region the stripe samples, with {@code tv1} at the head and {@code tv0} at the tail.
     */
    static void add(
            Camera camera,
            float partialTicks,
            double prevX,
            double prevY,
            double prevZ,
            double x,
            double y,
            double z,
            float length,
            float width,
            float[] rgb,
            float startAlpha,
            int lightCoords,
            float tu0,
            float tu1,
            float tv0,
            float tv1) {
        if (!begun) {
            // Only the first streak of a frame starts the batch; later ones append to it.
            QUADS.begin(64);
            begun = true;
        }

        final var cameraPos = camera.position();
        // Positions are made relative to the camera, so the vertices stay small enough for float
        // precision. The head is interpolated to the partial tick for smooth motion.
        final float headX = (float) (Mth.lerp(partialTicks, prevX, x) - cameraPos.x);
        final float headY = (float) (Mth.lerp(partialTicks, prevY, y) - cameraPos.y);
        final float headZ = (float) (Mth.lerp(partialTicks, prevZ, z) - cameraPos.z);
        // The tail trails by the whole last tick's motion, not the interpolated motion. For
        // example, a drop that moved 0.5 down with length 2 has its tail 1 block above its head.
        final float tailX = headX - (float) (x - prevX) * length;
        final float tailY = headY - (float) (y - prevY) * length;
        final float tailZ = headZ - (float) (z - prevZ) * length;

        // The streak runs tail -> head; the ribbon width lies across it, facing the camera: u along the
        // streak, v perpendicular to it from the camera's perspective.
        final float uX = headX - tailX, uY = headY - tailY, uZ = headZ - tailZ;
        // The camera sits at the origin, so the head is also the view ray. Crossing the streak
        // with it gives a vector across both, which makes the ribbon face the camera.
        final float vX = uY * headZ - uZ * headY;
        final float vY = uZ * headX - uX * headZ;
        final float vZ = uX * headY - uY * headX;

        float rightX, rightY, rightZ;
        float pLengthSq = vX * vX + vY * vY + vZ * vZ;
        // Compares the squared length, so no square root is needed for the test.
        if (pLengthSq < 1.0E-10f) {
            // The streak runs straight at the camera, so the ribbon has no unique facing. Widen it along
            // the camera's own left rather than collapsing to an invisible sliver.
            final var left = camera.leftVector();
            rightX = left.x();
            rightY = left.y();
            rightZ = left.z();
            // The camera's left vector is unit length, so 1 makes the scaling below leave it at
            // width.
            pLengthSq = 1.0f;
        } else {
            rightX = vX;
            rightY = vY;
            rightZ = vZ;
        }
        // Scales the side vector to length width. The quad spans from -right to +right, so the
        // ribbon is twice width across.
        final float halfWidth = width * Mth.invSqrt(pLengthSq);
        rightX *= halfWidth;
        rightY *= halfWidth;
        rightZ *= halfWidth;

        final int headColor = ParticleQuads.color(rgb[0], rgb[1], rgb[2], startAlpha);
        // The tail is fully transparent, so the streak fades out behind its head.
        final int tailColor = ParticleQuads.color(rgb[0], rgb[1], rgb[2], 0.0f);

        // Winds head, tail, tail, head around the quad. tu0 and tu1 sit on the two sides, tv1 at
        // the head and tv0 at the tail.
        QUADS.vertex(headX + rightX, headY + rightY, headZ + rightZ, tu0, tv1, headColor, lightCoords);
        QUADS.vertex(tailX + rightX, tailY + rightY, tailZ + rightZ, tu0, tv0, tailColor, lightCoords);
        QUADS.vertex(tailX - rightX, tailY - rightY, tailZ - rightZ, tu1, tv0, tailColor, lightCoords);
        QUADS.vertex(headX - rightX, headY - rightY, headZ - rightZ, tu1, tv1, headColor, lightCoords);
    }

    public static void draw(RenderTarget target, GpuBufferSlice transforms) {
        if (!begun) {
            return;
        }
        // Cleared before the empty check, so an empty batch is still restarted by the next add().
        begun = false;
        final int count = QUADS.vertexCount();
        if (count == 0) {
            return;
        }

        // The flame pipeline draws the colour pass; when a matching depth pass exists, it is drawn first
        // over the streaks' footprint.
        final RenderPipeline pipeline = SoftParticles.choosePipeline(SoftParticles.FLAME.pipeline());
        // Null when the pipeline has no depth pass; then only the colour pass is drawn.
        final RenderPipeline depth = SoftParticles.depthPassFor(pipeline);

        final var mc = Minecraft.getInstance();
        final var particlesTexture = mc.getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES);
        // The baked light map, consumed by the particle vertex shader.
        final var lightmapView = mc.gameRenderer.lightTexture().getTextureView();
        final var lightmapSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);

        RENDER_TIMER.begin();
        FAIL_SAFE.run(() -> {
            if (depth != null) {
                // Both passes draw the same vertices, so the depth pass covers exactly the
                // streaks' footprint.
                DEPTH_DRAW.drawQuads(QUADS.vertices(), count, depth, target, transforms,
                        pass -> {
                            pass.bindTexture("Sampler0", particlesTexture.getTextureView(), particlesTexture.getSampler());
                            pass.bindTexture("Sampler2", lightmapView, lightmapSampler);
                            SoftParticles.bind(pass, depth);
                        });
            }
            COLOR_DRAW.drawQuads(QUADS.vertices(), count, pipeline, target, transforms,
                    pass -> {
                        pass.bindTexture("Sampler0", particlesTexture.getTextureView(), particlesTexture.getSampler());
                        pass.bindTexture("Sampler2", lightmapView, lightmapSampler);
                        SoftParticles.bind(pass, pipeline);
                    });
        }, () -> {
        });
        RENDER_TIMER.end();
    }

    /**
     * Discards any queued streaks without drawing them, so streaks queued in a frame that did not draw
     * them are not carried over into a later frame.
     */
    public static void endFrame() {
        // Without this, the next add() would append to the batch a skipped frame left behind.
        begun = false;
    }
}
