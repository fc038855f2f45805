package org.belnedex.dsurround.effects.frost;

import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.Camera;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.belnedex.dsurround.effects.ModShader;
import org.belnedex.dsurround.effects.RenderTimer;
import org.belnedex.dsurround.lib.Library;

/**
 * Keeps the frost faces found near the player, moves the frost of each toward what the weather gives it, and draws the
 * faces that show. A patch's texture coordinates run across its edge bounds, so the frost of a window several blocks
 * wide is laid out over the whole window.
 */
public final class FrostRenderer {

    public static final ModShader SHADER = new ModShader(
            "window_frost",
            DefaultVertexFormat.PARTICLE,
            "window frost",
            "windows will not frost over",
            Library.LOGGER
    );

    public static final List<ModShader> SHADERS = List.of(SHADER);

    public static final RenderTimer RENDER_TIMER = new RenderTimer("Window Frost");

    private List<FrostFace> faces = List.of();

    /**
     * Takes the faces of a fresh scan; a face that was there before keeps its frost.
     */
    public void update(final List<FrostFace> scanned) {
        // With duplicate keys in the old list, the first face wins.
        final Long2ObjectOpenHashMap<FrostFace> known = new Long2ObjectOpenHashMap<>(this.faces.size());
        for (final FrostFace face : this.faces)
            known.putIfAbsent(face.key(), face);
        for (final FrostFace face : scanned) {
            final FrostFace was = known.get(face.key());
            // A face found again keeps its target and shown amount, so a rescan does not restart
            // its fade; faces missing from the scan are dropped.
            if (was != null) {
                face.target = was.target;
                face.shown = was.shown;
            }
        }
        this.faces = scanned;
    }

    /**
     * Moves the frost of each face a tick toward its target, or shows the forced amount at once.
     *
     * @param forced the frost every face shows, NaN to follow the weather
     */
    public void tick(final float timeOfDay, final float clearSky, final float forced) {
        for (final FrostFace face : this.faces) {
            // NaN means follow the weather; any other value is shown at once, with no easing.
            if (Float.isNaN(forced)) {
                face.target = FrostConditions.target(face, timeOfDay, clearSky);
                face.shown = FrostConditions.ease(face.shown, face.target);
            } else {
                face.show(forced);
            }
        }
    }

    public List<FrostFace> faces() {
        return this.faces;
    }

    public void clear() {
        this.faces = List.of();
    }

    /**
     * Writes the depth of the faces that show, and no colour, so translucent terrain behind the frost is not drawn
     * through it.
     */
    public void renderDepth(final Camera camera) {
        // Restored in finally, so a failing draw cannot leave colour writes off.
        RenderSystem.colorMask(false, false, false, false);
        try {
            draw(camera);
        } finally {
            RenderSystem.colorMask(true, true, true, true);
        }
    }

    /**
     * Blends the faces that show over the scene.
     */
    public void render(final Camera camera) {
        RENDER_TIMER.begin();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth writes are off while blending and restored afterwards.
        RenderSystem.depthMask(false);
        try {
            RENDER_TIMER.count(draw(camera));
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            RENDER_TIMER.end();
        }
    }

    /** Draws the faces that show; how many it drew. */
    private int draw(final Camera camera) {
        if (!SHADER.isUsable())
            return 0;

        final Tesselator tesselator = Tesselator.getInstance();
        final BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        final Vec3 cam = camera.getPosition();
        int drawn = 0;
        for (final FrostFace face : this.faces) {
            // Faces with no frost add no vertices; drawn counts quads.
            if (face.shown <= 0)
                continue;
            corner(buffer, face, cam, face.u0, face.v0);
            corner(buffer, face, cam, face.u1, face.v0);
            corner(buffer, face, cam, face.u1, face.v1);
            corner(buffer, face, cam, face.u0, face.v1);
            drawn++;
        }

        final MeshData mesh = buffer.build();
        // No mesh means no face showed.
        if (mesh == null)
            return 0;
        // Culling is off so a face shows from either side.
        RenderSystem.disableCull();
        RenderSystem.setShader(SHADER.supplier());
        final boolean done = SHADER.run(() -> BufferUploader.drawWithShader(mesh), tesselator::clear);
        RenderSystem.enableCull();
        // Zero when the shader run did not complete.
        return done ? drawn : 0;
    }

    /** One corner of a face, at u across and v up it. */
    private static void corner(final BufferBuilder buffer, final FrostFace face, final Vec3 cam, final float u, final float v) {
        // u runs along x on a north or south face, along z on an east or west one
        final boolean alongX = face.side.getAxis() == Direction.Axis.Z;
        // plane is the face's fixed coordinate on the axis it faces.
        final float x = alongX ? u : face.plane;
        final float z = alongX ? face.plane : u;
        // Relative to the camera. UVs span the edge bounds, e.g. edges 10 to 13 and u 11 give 1/3;
        // each edge pair must differ, or the division fails.
        buffer.addVertex((float) (x - cam.x), (float) (v - cam.y), (float) (z - cam.z))
                .setUv((u - face.edgeU0) / (face.edgeU1 - face.edgeU0), (v - face.edgeV0) / (face.edgeV1 - face.edgeV0))
                .setColor(1F, 1F, 1F, face.shown)
                .setLight(face.light);
    }
}
