package org.belnedex.dsurround.effects.clouds;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.belnedex.dsurround.effects.ModShader;
import org.belnedex.dsurround.effects.RenderTimer;
import org.belnedex.dsurround.lib.Library;

/**
 * Draws the {@link CloudSections} with the cloud shader. The settled and the changing vertices each live in a vertex
 * buffer that is uploaded again when the sections change; both are drawn shifted by the anchor's offset from the
 * camera, with the shader fading the changing ones by their start time and direction.
 */
public final class CloudRenderer {

    /** Time spent drawing the clouds. */
    public static final RenderTimer RENDER_TIMER = new RenderTimer("Clouds");
    /** Time spent updating the cloud field, once a tick. */
    public static final RenderTimer FIELD_TIMER = new RenderTimer("Cloud field", true);

    private static final ModShader SHADER = new ModShader(
            "clouds",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            "dynamic clouds",
            "vanilla's clouds will be drawn instead",
            Library.LOGGER
    );

    public static final List<ModShader> SHADERS = List.of(SHADER);

    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    /**
     * Four floats per light: x, y, z, then reach.
     */
    private static final float[] LIGHTS = new float[CloudLights.MAX * 4];
    private static final float[] POWERS = new float[CloudLights.MAX];

    @Nullable
    private static VertexBuffer settled;
    @Nullable
    private static VertexBuffer changing;
    @Nullable
    private static CloudSections uploaded;
    private static int uploadedVersion;

    private CloudRenderer() {
    }

    /** Whether there is a shader to draw with. */
    public static boolean isUsable() {
        return SHADER.isUsable();
    }

    /**
     * Draws the sections, whose positions are relative to {@code offX, offY, offZ} from the camera, tinted by
     * {@code r, g, b}, thinned out toward the field's edge and the cloud distance, and lit by {@code lights}.
     * Returns whether the clouds were drawn.
     */
    public static boolean render(CloudSections sections, Matrix4f modelView, Matrix4f projection,
                                 float offX, float offY, float offZ, float r, float g, float b, float timeTicks,
                                 int fieldRadiusBlocks, int cloudBlocks, CloudLights lights) {
        final ShaderInstance shader = SHADER.get();
        if (shader == null)
            return false;

        return SHADER.run(() -> {
            // A different sections object or a changed version re-uploads both buffers together.
            if (sections != uploaded || sections.version() != uploadedVersion) {
                settled = upload(settled, sections.settled(), sections.settledVertices());
                changing = upload(changing, sections.changing(), sections.changingVertices());
                uploaded = sections;
                uploadedVersion = sections.version();
            }

            shader.safeGetUniform("CloudColor").set(r, g, b);
            shader.safeGetUniform("Time").set(timeTicks);
            shader.safeGetUniform("FadeTicks").set((float) CloudField.FADE_TICKS);
            shader.safeGetUniform("FieldRadius").set((float) fieldRadiusBlocks);
            shader.safeGetUniform("CloudDistance").set((float) cloudBlocks);
            // lights.count() must not exceed CloudLights.MAX or these arrays overflow. Slots past
            // the count keep older values; LightCount tells the shader how many to read.
            for (int light = 0; light < lights.count(); ++light) {
                LIGHTS[light * 4] = lights.x(light);
                LIGHTS[light * 4 + 1] = lights.y(light);
                LIGHTS[light * 4 + 2] = lights.z(light);
                LIGHTS[light * 4 + 3] = lights.reach(light);
                POWERS[light] = lights.power(light);
            }
            shader.safeGetUniform("LightCount").set(lights.count());
            shader.safeGetUniform("Lights").set(LIGHTS);
            shader.safeGetUniform("LightPowers").set(POWERS);

            // One reused matrix, the model view shifted by the anchor's offset, serves both draws.
            MODEL_VIEW.set(modelView).translate(offX, offY, offZ);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            // Seen from inside and below as well.
            RenderSystem.disableCull();
            RENDER_TIMER.begin();
            // The finally ends the timer and restores state even if a draw throws; run is also
            // handed restore.
            try {
                draw(settled, projection, shader);
                draw(changing, projection, shader);
            } finally {
                RENDER_TIMER.end();
                restore();
            }
        }, CloudRenderer::restore);
    }

    /** Copies the vertices into the buffer; an empty set closes it. */
    @Nullable
    private static VertexBuffer upload(@Nullable VertexBuffer buffer, ByteBuffer vertices, int count) {
        final BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int vertex = 0; vertex < count; ++vertex) {
            // Each vertex holds position floats at 0, 4 and 8, texture floats at 12 and 16, and
            // colour bytes at 20 to 23.
            final int at = vertex * CloudSections.VERTEX_BYTES;
            builder.addVertex(vertices.getFloat(at), vertices.getFloat(at + 4), vertices.getFloat(at + 8))
                    .setUv(vertices.getFloat(at + 12), vertices.getFloat(at + 16))
                    .setColor(vertices.get(at + 20) & 0xFF, vertices.get(at + 21) & 0xFF, vertices.get(at + 22) & 0xFF, vertices.get(at + 23) & 0xFF);
        }
        final MeshData mesh = builder.build();
        // With no vertices there is no mesh: the old buffer is closed and null is returned, which
        // draw() skips.
        if (mesh == null) {
            if (buffer != null)
                buffer.close();
            return null;
        }
        // An existing buffer is reused rather than allocated anew on every change.
        final VertexBuffer target = buffer != null ? buffer : new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        // The upload goes to the bound buffer, so it is bound first.
        target.bind();
        target.upload(mesh);
        return target;
    }

    private static void draw(@Nullable VertexBuffer buffer, Matrix4f projection, ShaderInstance shader) {
        if (buffer == null)
            return;
        buffer.bind();
        buffer.drawWithShader(MODEL_VIEW, projection, shader);
    }

    private static void restore() {
        // Undoes render(): cull back on and blend off; the depth test is left on.
        VertexBuffer.unbind();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** Frees the vertex buffers; the next draw uploads the sections again. */
    public static void release() {
        if (settled != null)
            settled.close();
        if (changing != null)
            changing.close();
        settled = null;
        changing = null;
        // Clearing uploaded makes the next render upload, whatever the version.
        uploaded = null;
    }
}
