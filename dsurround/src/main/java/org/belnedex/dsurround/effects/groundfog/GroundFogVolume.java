package org.belnedex.dsurround.effects.groundfog;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.belnedex.dsurround.config.GroundFogQuality;
import org.belnedex.dsurround.effects.ModShader;
import org.belnedex.dsurround.effects.NoiseTexture;
import org.belnedex.dsurround.effects.RenderTimer;
import org.belnedex.dsurround.effects.particles.SoftParticles;
import org.belnedex.dsurround.lib.Library;

/**
 * Draws a GroundFogField as raymarched mist in three passes. The grid is marched into a reduced
 * target, smoothed with depth awareness into a second one, then composited over the scene. All
 * state is static and shared by every call.
 */
public final class GroundFogVolume {

    public static final ModShader SHADER = new ModShader(
            "ground_fog_volume",
            DefaultVertexFormat.POSITION,
            "ground fog",
            "there will be no ground fog",
            Library.LOGGER
    );

    public static final ModShader SMOOTH = new ModShader(
            "ground_fog_smooth",
            DefaultVertexFormat.POSITION,
            "ground fog",
            "there will be no ground fog",
            Library.LOGGER
    );

    public static final ModShader COMPOSITE = new ModShader(
            "ground_fog_composite",
            DefaultVertexFormat.POSITION,
            "ground fog",
            "there will be no ground fog",
            Library.LOGGER
    );

    public static final List<ModShader> SHADERS = List.of(SHADER, SMOOTH, COMPOSITE);

    public static final RenderTimer RENDER_TIMER = new RenderTimer("Ground Fog");
    public static final RenderTimer MARCH_TIMER = new RenderTimer("- March");
    public static final RenderTimer SMOOTH_TIMER = new RenderTimer("- Smooth");
    public static final RenderTimer COMPOSITE_TIMER = new RenderTimer("- Composite");

    // The mist slab thickness above the highest fog-bearing column.
    static final float MIST_DEPTH = 1.8F;
    // The mist thickness at full strength; scaled by the effect strength.
    static final float THICKNESS = 0.5F;
    // How many levels below the lowest sampled column the grid starts.
    private static final int HEIGHT_BASE_MARGIN = 2;
    // The world-space wrap period of the noise origin; a multiple of the noise
    // texture size (60).
    public static final int NOISE_WRAP = 4620;
    /**
     * NOISE_WRAP is 77 times this size, so a noise origin wrapped by it lands on the same texel
     * alignment while its value stays below 4620.
     */
    public static final int NOISE_SIZE = 60;

    // The packed grid texture (R height integer, G density, B packed light,
    // A height fraction) and its CPU image, reused while the size is unchanged.
    private static @Nullable DynamicTexture grid;
    private static @Nullable NativeImage gridPixels;
    private static @Nullable DynamicTexture noise;
    private static int gridSize;
    private static int gridVersion;
    /**
     * The height origin the grid's texels are measured from. It is set only when the grid is
     * uploaded, so the texture and the BaseY uniform always agree.
     */
    private static int gridBaseY;
    private static float gridHighest;

    // The reduced-resolution intermediates: the marched mist and its smoothed
    // version awaiting composite.
    private static @Nullable TextureTarget marched;
    private static @Nullable TextureTarget smoothed;

    private GroundFogVolume() {}

    /** All programs must be usable; the volume chain consumes each result. */
    public static boolean isUsable() {
        return SHADER.isUsable() && SMOOTH.isUsable() && COMPOSITE.isUsable();
    }

    /**
     * Draw the field as fullscreen raymarched mist composited over {@code target}.
     * Returns true without drawing when the field is empty or a program is unusable.
     */
    public static boolean render(GroundFogField field,
                                 Camera camera,
                                 RenderTarget target,
                                 boolean fabulous,
                                 GroundFogQuality quality,
                                 float blend,
                                 float windX,
                                 float windZ,
                                 float time) {
        final ShaderInstance shader = SHADER.get();
        final ShaderInstance smooth = SMOOTH.get();
        final ShaderInstance compositeProgram = COMPOSITE.get();
        // true here means nothing failed, not that anything was drawn.
        if (field.isEmpty() || shader == null || smooth == null || compositeProgram == null || !isUsable()) {
            return true; // nothing to show
        }

        final Vec3 cam = camera.getPosition();

        // Re-upload only when the field changed; the grid's height origin sits
        // below the current lowest column.
        if (grid == null || gridSize != field.size() || gridVersion != field.version()) {
            // A lowest smoothed height of 62.4 gives a base of 62 - 2 = 60.
            gridBaseY = Mth.floor(lowestGround(field)) - HEIGHT_BASE_MARGIN;
            gridHighest = upload(field, gridBaseY);
            gridVersion = field.version();
        }
        final int baseY = gridBaseY;
        // The field is not empty, so at least one cell has density and gridHighest is finite.
        final float top = gridHighest + MIST_DEPTH; // cells above this are mist-free

        final Matrix4f vp = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
        final Matrix4f invVp = new Matrix4f(vp).invert();

        // Ensure the reduced intermediates exist at the current scale and size.
        final int scale = quality.scale();
        // Both targets are resized only when the frame size or quality scale changes.
        marched = reducedFor(marched, target, scale);
        smoothed = reducedFor(smoothed, target, scale);
        final TextureTarget reduced = marched;
        final TextureTarget smoothedReduced = smoothed;

        final Matrix4f invProj = new Matrix4f(RenderSystem.getProjectionMatrix()).invert();
        final Tesselator tesselator = Tesselator.getInstance();

        // The quad is drawn with no culling whatever its winding. The finally block turns culling
        // back on.
        RenderSystem.disableCull();

        try {
            return SHADER.run(() -> {
                RENDER_TIMER.begin();

                // The scene depth copy is timed as part of the march.
                MARCH_TIMER.begin();
                // The scene depth is copied before the reduced target is bound, because both
                // passes after it sample the copy.
                final int sceneDepth = SoftParticles.copySceneDepth(SoftParticles.sceneDepthTarget(), target);

                // Raymarch the fog grid into the reduced target.
                reduced.clear(Minecraft.ON_OSX);
                reduced.bindWrite(true);

                RenderSystem.disableBlend();
                RenderSystem.enableDepthTest();
                // ALWAYS with depth writes on: every marched pixel writes its depth, which the
                // smooth pass samples as MistDepthSampler.
                RenderSystem.depthFunc(GL11.GL_ALWAYS);
                RenderSystem.depthMask(true);

                shader.setSampler("DepthSampler", sceneDepth);
                shader.safeGetUniform("FullSize").set(target.width, target.height);
                shader.safeGetUniform("Scale").set(scale);
                shader.safeGetUniform("MaxSteps").set(quality.maxSteps());
                shader.safeGetUniform("ViewProj").set(vp);
                shader.setSampler("FogGrid", grid.getId());
                shader.setSampler("NoiseSampler", noiseTexture().getId());
                shader.safeGetUniform("InvViewProj").set(invVp);
                // The camera relative to the grid's corner, cellX(0), baseY and cellZ(0), so the
                // shader works in grid cells.
                shader.safeGetUniform("CameraLocal").set(
                        (float) (cam.x - field.cellX(0)),
                        (float) (cam.y - baseY),
                        (float) (cam.z - field.cellZ(0))
                );
                // floorMod keeps the origin in 0..4619 for negative coordinates too.
                shader.safeGetUniform("NoiseOrigin").set(
                        Math.floorMod(field.cellX(0), NOISE_WRAP),
                        Math.floorMod(field.cellZ(0), NOISE_WRAP)
                );
                shader.safeGetUniform("Drift").set(windX, windZ, time);
                shader.safeGetUniform("BaseY").set(baseY);
                shader.safeGetUniform("GridSize").set(gridSize);
                // Fade the mist out across the outer band of the field.
                final float fadeWidth = field.radius() * GroundFogField.EDGE_FADE;
                // For radius 40 the mist reaches out to 39 cells and fades over the last 12.
                shader.safeGetUniform("EdgeFade").set(field.radius() - 1.0F, fadeWidth);
                shader.safeGetUniform("MistTop").set(top - baseY);
                shader.safeGetUniform("MistDepth").set(MIST_DEPTH);
                // Thickness scales with blend, so a blend of 0 gives no mist.
                shader.safeGetUniform("Thickness").set(THICKNESS * blend);

                RenderSystem.setShader(SHADER.supplier());
                drawScreenQuad(tesselator);
                MARCH_TIMER.end();

                SMOOTH_TIMER.begin();
                // Depth-aware smoothing of the marched mist into the second
                // reduced target.
                smoothedReduced.clear(Minecraft.ON_OSX);
                smoothedReduced.bindWrite(true);

                smooth.setSampler("MistSampler", reduced.getColorTextureId());
                smooth.setSampler("MistDepthSampler", reduced.getDepthTextureId());
                smooth.setSampler("DepthSampler", sceneDepth);
                // Rows of the inverse projection, used to linearize depth.
                smooth.safeGetUniform("DepthRowZ").set(
                        invProj.m02(), invProj.m12(), invProj.m22(), invProj.m32());
                smooth.safeGetUniform("DepthRowW").set(
                        invProj.m03(), invProj.m13(), invProj.m23(), invProj.m33());
                smooth.safeGetUniform("FullSize").set(target.width, target.height);
                smooth.safeGetUniform("Scale").set(scale);

                RenderSystem.setShader(SMOOTH.supplier());
                drawScreenQuad(tesselator);
                SMOOTH_TIMER.end();

                // Goes back to the full-size scene target before compositing. The smooth pass left
                // the reduced target bound.
                target.bindWrite(true);

                // Composite the mist over the scene (ONE, ONE_MINUS_SRC_ALPHA: a
                // clear mist leaves the scene as it was). Fabulous targets test
                // and write depth; others draw without depth.
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                if (fabulous) {
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthFunc(GL11.GL_LEQUAL);
                    RenderSystem.depthMask(true);
                } else {
                    RenderSystem.disableDepthTest();
                    RenderSystem.depthMask(false);
                }

                COMPOSITE_TIMER.begin();
                compositeProgram.setSampler("MistSampler", smoothedReduced.getColorTextureId());
                compositeProgram.setSampler("MistDepthSampler", smoothedReduced.getDepthTextureId());
                compositeProgram.setSampler("DepthSampler", sceneDepth);
                compositeProgram.safeGetUniform("DepthRowZ").set(
                        invProj.m02(), invProj.m12(), invProj.m22(), invProj.m32());
                compositeProgram.safeGetUniform("DepthRowW").set(
                        invProj.m03(), invProj.m13(), invProj.m23(), invProj.m33());
                compositeProgram.safeGetUniform("FullSize").set(target.width, target.height);
                compositeProgram.safeGetUniform("Scale").set(scale);
                compositeProgram.safeGetUniform("WriteDepth").set(fabulous ? 1.0F : 0.0F);

                RenderSystem.setShader(COMPOSITE.supplier());
                drawScreenQuad(tesselator);
                COMPOSITE_TIMER.end();

                RENDER_TIMER.end();
            }, () -> {
                // Close all timers so measurements stay balanced when a draw fails.
                MARCH_TIMER.end();
                SMOOTH_TIMER.end();
                COMPOSITE_TIMER.end();
                RENDER_TIMER.end();
                tesselator.clear();
                // Leave the full-res scene target bound.
                target.bindWrite(true);
            });
        } finally {
            // Runs on success and failure alike, leaving culling, depth testing, depth writes and
            // the default blend as the rest of the frame expects.
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
        }
    }

    /**
     * One quad in clip space corner to corner, with no transform, covering the whole bound target.
     */
    private static void drawScreenQuad(Tesselator tesselator) {
        final BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        buffer.addVertex(-1.0F, -1.0F, 0.0F);
        buffer.addVertex(1.0F, -1.0F, 0.0F);
        buffer.addVertex(1.0F, 1.0F, 0.0F);
        buffer.addVertex(-1.0F, 1.0F, 0.0F);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    /** Return a target covering the full frame divided down by {@code scale}, creating
     *  or resizing it only when the size changed. Color and depth: depth is
     *  sampled by the following pass. */
    private static TextureTarget reducedFor(@Nullable TextureTarget existing, RenderTarget target, int scale) {
        // Rounds up so the reduced target covers the frame. A width of 1921 at scale 2 gives 961.
        final int width = (target.width + scale - 1) / scale;
        final int height = (target.height + scale - 1) / scale;
        if (existing == null) {
            // Made with a depth buffer, because the next pass samples the depth written here.
            existing = new TextureTarget(width, height, true, Minecraft.ON_OSX);
            existing.setClearColor(0, 0, 0, 0);
        } else if (existing.width != width || existing.height != height) {
            existing.resize(width, height, Minecraft.ON_OSX);
        }
        return existing;
    }

    /** The lowest smoothed column height in the field. */
    private static float lowestGround(GroundFogField field) {
        // Uses the smoothed height, which can lie up to SMOOTH_BELOW under the ground, the same
        // height that is packed into the grid.
        final int size = field.size();
        float lowest = Float.POSITIVE_INFINITY;
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                lowest = Math.min(lowest, field.smoothHeight(x, z));
            }
        }
        return lowest;
    }

    /** Pack the field into the grid texture and upload; returns the highest
     *  smoothed height among columns with density. */
    private static float upload(GroundFogField field, int baseY) {
        final int size = field.size();
        NativeImage pixels = gridPixels;
        // A new texture is made only on the first upload or a size change. Otherwise the same
        // image is overwritten in place.
        if (grid == null || pixels == null || gridSize != size) {
            if (grid != null) {
                grid.close();
            }
            pixels = new NativeImage(size, size, true);
            grid = new DynamicTexture(pixels);
            gridPixels = pixels;
            gridSize = size;
        }

        float highest = Float.NEGATIVE_INFINITY;
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                final float density = field.density(x, z);
                final float height = field.smoothHeight(x, z);
                if (density > 0F) {
                    highest = Math.max(highest, height);
                }

                // Clamped so the whole part fits one byte. Heights more than 255 above baseY
                // saturate. A height of 64.25 over a base of 60 gives R = 4 and A = round(0.25 *
                // 255) = 64.
                final float rel = Mth.clamp(height - baseY, 0F, 255.99F);
                final int hInt = Mth.floor(rel);
                final int hFrac = Mth.clamp(Math.round((rel - hInt) * 255F), 0, 255);
                // A density of 0.5 gives round(127.5) = 128.
                final int densityByte = Mth.clamp(Math.round(density * 255F), 0, 255);
                // Pack light into one byte: block light in the high nibble, sky
                // light in the low.
                final int light = field.light(x, z);
                // Block light 12 and sky light 15 pack to 0xCF.
                final int blockSky = ((light >> 4) & 0xF) << 4 | ((light >> 20) & 0xF);

                // setPixelRGBA takes the bytes with red lowest, so hInt is R, density G, light B
                // and the fraction A.
                pixels.setPixelRGBA(x, z, (hFrac << 24) | (blockSky << 16) | (densityByte << 8) | hInt);
            }
        }
        grid.upload();
        // Linear filtering, no mipmaps.
        grid.setFilter(true, false);
        return highest;
    }

    private static DynamicTexture noiseTexture() {
        if (noise == null) {
            // Made once, on first use, and kept for every later frame.
            noise = NoiseTexture.create(GroundFogVolume.NOISE_SIZE, 1835627380L);
        }
        return noise;
    }
}
