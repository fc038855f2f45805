package org.belnedex.dsurround.effects.precipitation;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.util.ARGB;

import org.lwjgl.system.MemoryUtil;

/**
 * Builds particle quad vertices into a native buffer laid out exactly like the
 * particle vertex format - position, uv, colour and light in 28 bytes, with the
 * colour already swizzled from ARGB to the buffer's ABGR.
 *
 * <p>Vertices are written straight into native memory with {@link MemoryUtil};
 * {@link #vertices()} exposes the built batch.</p>
 */
public final class ParticleQuads implements AutoCloseable {

    /** Position, uv, colour, light. */
    static final int VERTEX_SIZE = 28;

    /** The texture coordinates follow the vec3 position. */
    private static final int UV_OFFSET = 3 * Float.BYTES;

    /** The colour follows the uv. */
    private static final int COLOR_OFFSET = UV_OFFSET + 2 * Float.BYTES;

    /** The light follows the colour. */
    private static final int LIGHT_OFFSET = COLOR_OFFSET + Integer.BYTES;

    /**
     * The packed light is written as a single int, which is only correct in
     * little-endian byte order; a big-endian JVM writes it as two shorts instead.
     */
    private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

    private ByteBuffer buffer;
    private long address;
    private int capacity;
    private int vertices;

    public ParticleQuads() {
        // The offsets below are hard-coded, so a changed format fails here, not as garbled
        // vertices.
        if (DefaultVertexFormat.PARTICLE.getVertexSize() != VERTEX_SIZE)
            throw new IllegalStateException("The particle vertex format is no longer " + VERTEX_SIZE + " bytes");
    }

    /** Start a batch with room for {@code quads}, reusing the previous allocation. */
    public void begin(final int quads) {
        // Four vertices per quad; zero quads still reserves room for one.
        final var needed = Math.max(1, quads) * 4;
        if (this.buffer == null) {
            this.buffer = MemoryUtil.memAlloc(needed * VERTEX_SIZE);
            this.capacity = needed;
        } else if (this.capacity < needed) {
            // Grow by half at least, so needing 120 vertices with room for 100 gives 150.
            final var grown = Math.max(needed, this.capacity + this.capacity / 2);
            this.buffer = MemoryUtil.memRealloc(this.buffer, grown * VERTEX_SIZE);
            this.capacity = grown;
        }
        // The address is read again because a realloc may move the memory.
        this.address = MemoryUtil.memAddress(this.buffer);
        this.vertices = 0;
    }

    /**
     * Append one vertex.
     */
    public void vertex(final float x, final float y, final float z, final float u, final float v, final int color, final int light) {
        if (this.vertices == this.capacity) {
            // Grow rather than write past the buffer - native memory has no
            // index check to catch that.
            final var grown = Math.max(4, this.capacity + this.capacity / 2);
            this.buffer = MemoryUtil.memRealloc(this.buffer, grown * VERTEX_SIZE);
            this.address = MemoryUtil.memAddress(this.buffer);
            this.capacity = grown;
        }

        // The cast to long keeps the offset from overflowing int before it is added to the
        // address.
        final long pos = this.address + (long) this.vertices * VERTEX_SIZE;

        MemoryUtil.memPutFloat(pos, x);
        MemoryUtil.memPutFloat(pos + Float.BYTES, y);
        MemoryUtil.memPutFloat(pos + 2 * Float.BYTES, z);

        MemoryUtil.memPutFloat(pos + UV_OFFSET, u);
        MemoryUtil.memPutFloat(pos + UV_OFFSET + Float.BYTES, v);

        MemoryUtil.memPutInt(pos + COLOR_OFFSET, color);

        if (LITTLE_ENDIAN) {
            MemoryUtil.memPutInt(pos + LIGHT_OFFSET, light);
        } else {
            // The low half is written first, so the bytes land in the same order as one
            // little-endian int.
            MemoryUtil.memPutShort(pos + LIGHT_OFFSET, (short) (light & 0xFFFF));
            MemoryUtil.memPutShort(pos + LIGHT_OFFSET + Short.BYTES, (short) ((light >> 16) & 0xFFFF));
        }

        this.vertices++;
    }

    /** Pack a normalised RGBA colour into a single int in the buffer's byte order. */
    public static int color(final float red, final float green, final float blue, final float alpha) {
        // colorFromFloat returns ARGB; the particle buffer wants ABGR.
        final int abgr = ARGB.toABGR(ARGB.colorFromFloat(alpha, red, green, blue));

        // On big-endian, the bytes are reversed so a native int write lays them out as on
        // little-endian.
        return LITTLE_ENDIAN ? abgr : Integer.reverseBytes(abgr);
    }

    public int vertexCount() {
        return this.vertices;
    }

    /** The built vertices. Only valid until the next {@link #begin}. */
    public ByteBuffer vertices() {
        // This is a view over the native memory, not a copy; begin or close can move or free it.
        return MemoryUtil.memByteBuffer(this.address, this.vertices * VERTEX_SIZE);
    }

    @Override
    public void close() {
        // A second close does nothing, since the buffer is already null.
        if (this.buffer != null) {
            MemoryUtil.memFree(this.buffer);
            this.buffer = null;
            this.capacity = 0;
            this.vertices = 0;
        }
    }
}
