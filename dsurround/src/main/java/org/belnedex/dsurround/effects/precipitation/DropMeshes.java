package org.belnedex.dsurround.effects.precipitation;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.belnedex.dsurround.lib.logging.IModLog;

/**
 * Builds the precipitation meshes a frame ahead on a pool thread, and hands
 * them to the render thread when it draws.
 * <p>
 * A build records what it was made from; when the draw arrives with something
 * else in hand, or the build isn't done yet, the kind is built again on the
 * render thread instead.
 */
public final class DropMeshes implements AutoCloseable {
    /**
     * Starting size of each mesh buffer, 64 KiB.
     */
    private static final int INITIAL_BYTES = 65536;
    /** How long {@link #await()} waits for the build. */
    static final long WAIT_NANOS = 2000000L;

    public enum Kind {
        /** Rain and the flying snow, written straight into ParticleQuads. */
        DROPS("the rain and snow", DefaultVertexFormat.PARTICLE),
        /** The dust, written the same way as the drops. */
        DUST("the dust", DefaultVertexFormat.PARTICLE),
        FLECKS("the snow flecks", DefaultVertexFormat.PARTICLE),
        STREAKS("the window streaks", DefaultVertexFormat.PARTICLE),
        SPOTS("the damp spots", DefaultVertexFormat.POSITION_TEX_COLOR);

        final String description;
        final VertexFormat format;

        Kind(String description, VertexFormat format) {
            this.description = description;
            this.format = format;
        }

        /** Whether the kind is written into ParticleQuads rather than built into a mesh. */
        boolean isDirect() {
            return this == DROPS || this == DUST;
        }
    }

    /**
     * The simulations the weather is drawn from.
     */
    public record Sources(PrecipitationField field, SnowFlecks flecks, WindowStreaks streaks, DampSpots spots) {

        /** Whether there is anything of the kind to draw. */
        boolean hasAny(Kind kind) {
            return switch (kind) {
                case DROPS -> PrecipitationRenderer.hasAny(this.field, false);
                case DUST -> PrecipitationRenderer.hasAny(this.field, true);
                case FLECKS -> this.flecks.count() > 0;
                case STREAKS -> this.streaks.count() > 0;
                case SPOTS -> this.spots.count() > 0;
            };
        }

        /** Whether none of the sources has anything in it. */
        public boolean isEmpty() {
            return this.field.count() == 0
                    && this.flecks.count() == 0
                    && this.streaks.count() == 0
                    && this.spots.count() == 0;
        }
    }

    /**
     * What decides a built frame's looks beyond the sources.
     */
    public record Style(
            List<Snowflakes.Flake> snowflakes,
            int largest,
            TextureAtlasSprite[] dust,
            DropScales scales,
            RainColor rainColor,
            TextureAtlasSprite spot,
            boolean darkening) {

        /** Describes what differs from the other style, for the log. */
        List<String> differences(Style that) {
            var changed = new ArrayList<String>();
            // Sprites and flake lists are compared by identity, so a new but equal list or array
            // still counts as a change and forces a rebuild.
            if (this.snowflakes != that.snowflakes) changed.add("snowflakes");
            if (this.largest != that.largest) changed.add("largest flake %d to %d".formatted(this.largest, that.largest));
            if (this.dust != that.dust) changed.add("dust sprites");
            if (!this.scales.equals(that.scales)) changed.add("scales %s to %s".formatted(this.scales, that.scales));
            if (!this.rainColor.equals(that.rainColor))
                changed.add("rain color %s to %s".formatted(this.rainColor, that.rainColor));
            if (this.spot != that.spot) changed.add("damp spot sprite");
            if (this.darkening != that.darkening)
                changed.add("damp spots darkening %s to %s".formatted(this.darkening, that.darkening));
            return changed;
        }
    }

    /** Draws quads already written into a buffer. */
    @FunctionalInterface
    public interface Drawer {
        void draw(ByteBuffer vertices, int vertexCount);
    }

    /** Why a build made ahead had to be built again. */
    enum Behind {
        NOT_BUILT("nothing was built ahead for this frame"),
        DRAWN_TWICE("the weather was drawn a second time this frame"),
        OTHER_SOURCES("they were built from other drops, or other things they left"),
        CAMERA_MOVED("the camera moved after the level began to be drawn"),
        CAMERA_TURNED("the camera turned after the level began to be drawn"),
        PARTIAL_TICK("the partial tick changed after the level began to be drawn"),
        SETTINGS("the drawing settings changed"),
        /**
         * The build matched but wasn't finished in time. Not logged.
         */
        LATE("their build wasn't done in time");

        final String reason;

        Behind(String reason) {
            this.reason = reason;
        }
    }

    /** What seen at drawing differs from what was built ahead, and how. */
    record Mismatch(Behind kind, String detail) {}

    /**
     * What a build was made from, or is being made from: the sources, the
     * camera, the partial tick and the style.
     */
    record Request(Sources sources, PrecipitationRenderer.View view, float partialTick, Style style) {

        /**
         * Whether a build for this request can be drawn in place of one for
         * that, and if not, what differs.
         */
        @Nullable
        Mismatch mismatch(Request that) {
            // The checks run in this order and the first difference found is the one reported.
            if (!this.sources.equals(that.sources))
                return new Mismatch(Behind.OTHER_SOURCES, replaced(this.sources, that.sources));
            if (!this.view.position().equals(that.view.position()))
                return new Mismatch(Behind.CAMERA_MOVED, "from %s to %s".formatted(this.view.position(), that.view.position()));
            if (!this.view.left().equals(that.view.left()) || !this.view.up().equals(that.view.up()) || !this.view.look().equals(that.view.look()))
                return new Mismatch(Behind.CAMERA_TURNED, "look %s to %s, up %s to %s, left %s to %s".formatted(
                        text(this.view.look()), text(that.view.look()),
                        text(this.view.up()), text(that.view.up()),
                        text(this.view.left()), text(that.view.left())));
            // Exact compare: any change in the partial tick, however small, means a rebuild.
            if (this.partialTick != that.partialTick)
                return new Mismatch(Behind.PARTIAL_TICK, "%s to %s".formatted(this.partialTick, that.partialTick));
            var changed = this.style.differences(that.style);
            return changed.isEmpty() ? null : new Mismatch(Behind.SETTINGS, String.join(", ", changed));
        }

        private static String replaced(Sources was, Sources now) {
            var which = new ArrayList<String>();
            if (was.field() != now.field()) which.add("the field");
            if (was.flecks() != now.flecks()) which.add("the snow flecks");
            if (was.streaks() != now.streaks()) which.add("the window streaks");
            if (was.spots() != now.spots()) which.add("the damp spots");
            return String.join(", ", which) + " replaced";
        }

        private static String text(Vector3f v) {
            return "(" + v.x + ", " + v.y + ", " + v.z + ")";
        }
    }

    /**
     * Cached because values() returns a fresh copy on each call.
     */
    private static final Kind[] KINDS = Kind.values();

    private final IModLog logger;
    /** Mismatch kinds already logged; each is logged once. */
    private final EnumSet<Behind> reported = EnumSet.noneOf(Behind.class);
    /** What the drops and dust are built into ahead. */
    private final ParticleQuads drops = new ParticleQuads();
    private final ParticleQuads dust = new ParticleQuads();
    /** Memory for the meshes built ahead, by kind. */
    private final ByteBufferBuilder[] bytes = new ByteBufferBuilder[KINDS.length];
    private final MeshData[] meshes = new MeshData[KINDS.length];
    /**
     * What the drops and dust are built into on the render thread when the
     * build ahead can't be used.
     */
    private final ParticleQuads now = new ParticleQuads();
    /** Memory for meshes built on the render thread. */
    private final ByteBufferBuilder nowBytes = new ByteBufferBuilder(INITIAL_BYTES);
    /** Which kinds the current build no longer serves, by ordinal. */
    private final boolean[] taken = new boolean[KINDS.length];

    /** What the build ahead was made from. */
    @Nullable
    private Request request;
    /** In flight, or newly ended, not yet joined. */
    @Nullable
    private CompletableFuture<Void> pending;
    /** Draws served by the build ahead, and draws rebuilt on the render thread. */
    private int ahead;
    private int behind;

    public DropMeshes(IModLog logger) {
        this.logger = logger;
        for (var kind : KINDS)
            if (!kind.isDirect())
                this.bytes[kind.ordinal()] = new ByteBufferBuilder(INITIAL_BYTES);
    }

    /**
     * Builds what the camera is about to see, on the pool.
     *
     * @param executor the pool to run it
     */
    public void begin(Sources sources, Camera cam, float partialTick, Style style, Executor executor) {
        // Waits for any earlier build to end before starting a new one, so two builds never write
        // the same buffers at once.
        discard();
        // No request is kept, so each draw this frame reports NOT_BUILT and is built on the render
        // thread.
        if (sources.isEmpty()) return;
        var request = new Request(sources, PrecipitationRenderer.View.of(cam), partialTick, style);
        this.request = request;
        // The build uses the local request, not the field, so a later begin() can't change what
        // this build reads.
        this.pending = CompletableFuture.runAsync(() -> build(request), executor);
    }

    /** Runs on the pool: builds every kind for the request. */
    private void build(Request request) {
        // Direct kinds are always written, even when empty, so drops and dust never hold an older
        // frame's quads.
        build(Kind.DROPS, this.drops, request);
        build(Kind.DUST, this.dust, request);
        for (var kind : KINDS) {
            if (kind.isDirect()) continue;
            if (request.sources().hasAny(kind)) {
                // Kinds with nothing to draw keep a null mesh, which draws as 0 quads.
                this.meshes[kind.ordinal()] = build(kind, this.bytes[kind.ordinal()], request);
            }
        }
    }

    /** Writes the drops or the dust of the field into the quads. */
    static void build(Kind kind, ParticleQuads quads, Request request) {
        var style = request.style();
        PrecipitationRenderer.build(
                request.sources().field(), quads, request.view(), request.partialTick(),
                kind == Kind.DUST, style.snowflakes(), style.largest(), style.dust(), style.scales(),
                style.rainColor());
    }

    /** Builds a mesh of the given kind, which must not be a direct one. */
    @Nullable
    static MeshData build(Kind kind, ByteBufferBuilder bytes, Request request) {
        var sources = request.sources();
        var style = request.style();
        var cam = request.view().position();
        var partialTick = request.partialTick();
        var builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, kind.format);
        switch (kind) {
            case FLECKS -> PrecipitationRenderer.build(
                    sources.flecks(), builder, cam, partialTick, style.snowflakes(), style.largest(), style.scales().snow());
            case STREAKS -> PrecipitationRenderer.build(
                    sources.streaks(), builder, cam, partialTick, style.rainColor());
            case SPOTS -> PrecipitationRenderer.build(
                    sources.spots(), builder, cam, partialTick, style.spot(), style.darkening());
            default -> throw new IllegalArgumentException(kind + " is written straight into ParticleQuads");
        }
        // Null when nothing was written.
        return builder.build();
    }

    /**
     * Draws the requested kind, from the build ahead when it still matches,
     * otherwise built again on the render thread.
     *
     * @return how many quads were drawn
     */
    public int draw(Kind kind, Sources sources, Camera cam, float partialTick, Style style, Drawer drawer) {
        if (!sources.hasAny(kind)) return 0;
        var now = new Request(sources, PrecipitationRenderer.View.of(cam), partialTick, style);
        var mismatch = mismatch(kind, now);
        if (mismatch != null) {
            this.behind++;
            report(mismatch);
            // A late build is left to finish; later draws of this kind won't use it.
            if (mismatch.kind() == Behind.LATE) this.taken[kind.ordinal()] = true;
            if (kind.isDirect()) {
                // this.now holds the render-thread quads; the local now is the request.
                build(kind, this.now, now);
                return draw(this.now, drawer);
            }
            // The mesh is drawn and closed at once, before nowBytes is reused by the next rebuild.
            return draw(build(kind, this.nowBytes, now), drawer);
        }
        // No mismatch means the build is absent or done, so this join never blocks.
        join();
        this.ahead++;
        this.taken[kind.ordinal()] = true;
        if (kind.isDirect()) return draw(kind == Kind.DUST ? this.dust : this.drops, drawer);
        var mesh = this.meshes[kind.ordinal()];
        // Cleared here because draw() closes the mesh; otherwise discard() would close it a second
        // time.
        this.meshes[kind.ordinal()] = null;
        return draw(mesh, drawer);
    }

    /**
     * Draws the requested kind with the shader that is set, each batch uploaded as a mesh.
     *
     * @return how many quads were drawn
     */
    public int draw(Kind kind, Sources sources, Tesselator tesselator, Camera cam, float partialTick, Style style) {
        return draw(kind, sources, cam, partialTick, style, (vertices, vertexCount) -> BufferUploader.drawWithShader(new MeshData(
                vertices, new MeshData.DrawState(kind.format, vertexCount, vertexCount / 4 * 6, VertexFormat.Mode.QUADS))));
    }

    /**
     * Why the build ahead can't be drawn for this request, or null if it can.
     */
    @Nullable
    Mismatch mismatch(Kind kind, Request now) {
        var request = this.request;
        if (request == null) return new Mismatch(Behind.NOT_BUILT, kind.description);
        // Checked before the request, so a second draw of a kind is reported as DRAWN_TWICE even
        // if nothing else differs.
        if (this.taken[kind.ordinal()]) return new Mismatch(Behind.DRAWN_TWICE, kind.description);
        var mismatch = request.mismatch(now);
        if (mismatch != null) return mismatch;
        var pending = this.pending;
        // A null pending means it was already joined, and the build is ready to use.
        return pending == null || pending.isDone() ? null : new Mismatch(Behind.LATE, kind.description);
    }

    /**
     * Waits briefly for the build to finish.
     */
    public void await() {
        var pending = this.pending;
        if (pending == null || pending.isDone()) return;
        try {
            // Waits at most WAIT_NANOS; draws after a timeout take the LATE path.
            pending.get(WAIT_NANOS, TimeUnit.NANOSECONDS);
        } catch (TimeoutException | ExecutionException e) {
            // Late, or failed; a failure is thrown by join().
        } catch (InterruptedException e) {
            // Restores the interrupt flag, since the exception cleared it.
            Thread.currentThread().interrupt();
        }
    }

    private static int draw(ParticleQuads quads, Drawer drawer) {
        var vertexCount = quads.vertexCount();
        if (vertexCount > 0) drawer.draw(quads.vertices(), vertexCount);
        // Extra vertices beyond a whole quad are not counted.
        return vertexCount / 4;
    }

    private static int draw(@Nullable MeshData mesh, Drawer drawer) {
        if (mesh == null) return 0;
        try (mesh) {
            var vertexCount = mesh.drawState().vertexCount();
            drawer.draw(mesh.vertexBuffer(), vertexCount);
            return vertexCount / 4;
        }
    }

    /**
     * Logs a mismatch at most once per kind, and never a late build.
     */
    void report(Mismatch mismatch) {
        // EnumSet.add returns false when the kind is already present, which stops repeats.
        if (mismatch.kind() == Behind.LATE || !this.reported.add(mismatch.kind())) return;
        this.logger.info("Rain and snow built ahead were built again on the render thread: %s (%s). If the diagnostics show them seldom built ahead, please report this along with your mod list.",
                mismatch.kind().reason, mismatch.detail());
    }

    /** Takes a finished build - always already finished when this is called. */
    private void join() {
        var pending = this.pending;
        if (pending == null) return;
        this.pending = null;
        try {
            pending.join();
        } catch (CompletionException e) {
            // pending is already null, so discard() won't join again; it only closes the meshes
            // and clears the request.
            discard();
            // Rethrows the build's own failure rather than the wrapper, when it can be rethrown
            // unchecked.
            if (e.getCause() instanceof RuntimeException failure) throw failure;
            if (e.getCause() instanceof Error failure) throw failure;
            throw e;
        }
    }

    /**
     * Gives up whatever is built or in flight.
     */
    public void discard() {
        var pending = this.pending;
        this.pending = null;
        if (pending != null) {
            try {
                // The pool thread may still be writing the meshes, so they are closed only after
                // it ends.
                pending.join();
            } catch (CompletionException e) {
                // About to be discarded, as the meshes are.
            }
        }
        for (var i = 0; i < KINDS.length; i++) {
            if (this.meshes[i] != null) {
                this.meshes[i].close();
                this.meshes[i] = null;
            }
            // Clears taken for every kind, direct ones included, so the next build serves each
            // kind once again.
            this.taken[i] = false;
        }
        this.request = null;
    }

    /**
     * Share of draws since the last call served by the build ahead; NaN when
     * there were none.
     */
    public float aheadShare() {
        var uses = this.ahead + this.behind;
        // For example, 3 draws served ahead and 1 rebuilt give 0.75. The counters restart after
        // each call.
        var share = uses == 0 ? Float.NaN : (float) this.ahead / uses;
        this.ahead = 0;
        this.behind = 0;
        return share;
    }

    @Override
    public void close() {
        // Discards first, so an in-flight build ends before the buffers it writes into are closed.
        discard();
        this.drops.close();
        this.dust.close();
        this.now.close();
        for (var bytes : this.bytes) if (bytes != null) bytes.close();
        this.nowBytes.close();
    }
}
