package org.belnedex.dsurround.effects.clouds;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The cloud field split into 4x4 cell sections, each with its own vertex buffers. Only sections that are new,
 * dirty, or on the border of a moved field are rebuilt on an update; the per-section buffers are then laid out
 * into one settled and one changing vertex buffer.
 *
 * Positions are relative to an anchor near the field center and start times are relative to an epoch tick, so
 * both stay small floats. The grid is re-anchored when the field drifts too far from the anchor or the epoch
 * grows too old.
 */
public final class CloudSections {

    /** Section side in cells (4x4). */
    public static final int SECTION = 4;

    /** Interleaved vertex layout: position(3f) + start(f) + direction(f) + color(4ub) = 24 bytes. */
    public static final int VERTEX_BYTES = 24;

    /** Re-anchor the section grid this many cells from the current anchor. */
    private static final int REANCHOR_CELLS = 1000;

    /** And at least this often, in ticks, keeping start times small floats. */
    private static final long REEPOCH_TICKS = 1_000_000L;

    /** Key -> section. */
    private final Long2ObjectOpenHashMap<Section> sections = new Long2ObjectOpenHashMap<>();

    /** Reused section-local writers, one for settled geometry and one for changing geometry. */
    private final Writer settledWriter = new Writer(true);
    private final Writer changingWriter = new Writer(false);
    private final CloudMesh.Parts parts = new CloudMesh.Parts();

    /** The section grid is aligned to absolute cells, so section membership is a pure function of position. */
    private boolean anchored;
    private int anchorX;
    private int anchorZ;
    /** Tick the grid was anchored at (the start-delta epoch). */
    private long epoch;

    /**
     * Both this and fieldVersion start at Integer.MIN_VALUE, so the first update goes ahead unless
     * the field reports exactly that pair.
     */
    private int generation = Integer.MIN_VALUE;
    private int fieldVersion = Integer.MIN_VALUE;
    private int originX;
    private int originZ;

    /**
     * -1 makes the first update count as moved.
     */
    private int size = -1;

    /** Current vertex buffers, rebuilt from the section buffers. */
    private ByteBuffer settled = allocate(64 * 1024);
    private ByteBuffer changing = allocate(4 * 1024);
    private int settledVertices;
    private int changingVertices;
    private int version;

    /** Sections rebuilt by the last update. */
    private int built;

    /**
     * Brings the sections up to date.
     * @param field the current field ({@link CloudField#clearDirty()} is called at the end)
     * @return true when the vertex buffers changed
     */
    public boolean update(final CloudField field) {
        // Nothing is rebuilt and the field's dirty flags are left set when neither the version nor
        // the generation changed.
        if (field.version() == this.fieldVersion && field.generation() == this.generation)
            return false;

        this.built = 0;

        final int size = field.size();

        // A new generation always re-anchors, which drops every section and rebuilds the whole
        // field.
        final boolean reanchor = field.generation() != this.generation
                || !this.anchored
                || Math.abs(field.originX() - this.anchorX) > REANCHOR_CELLS
                || Math.abs(field.originZ() - this.anchorZ) > REANCHOR_CELLS
                || field.tick() - this.epoch > REEPOCH_TICKS
                // a field time-jumped backwards can never line up with any old section
                || field.tick() < this.epoch;

        if (reanchor) {
            this.sections.clear();
            this.anchored = true;
            // Anchor at the field centre, e.g. origin 100 with size 64 gives anchor 132.
            this.anchorX = field.originX() + size / 2;
            this.anchorZ = field.originZ() + size / 2;
            this.epoch = field.tick();
        }

        // Compared before the fields below are overwritten; swapping the order would make moved
        // always false.
        final boolean moved =
                field.originX() != this.originX
                        || field.originZ() != this.originZ
                        || size != this.size;

        this.generation = field.generation();
        this.fieldVersion = field.version();
        this.originX = field.originX();
        this.originZ = field.originZ();
        this.size = size;

        // Range of sections overlapping the field.
        final int sx0 = Math.floorDiv(this.originX, SECTION);
        // size - 1 is the last cell; floorDiv keeps negative cells in the right section, e.g.
        // origin -5, size 8 gives sx0 -2 and sx1 0.
        final int sx1 = Math.floorDiv(this.originX + size - 1, SECTION);
        final int sz0 = Math.floorDiv(this.originZ, SECTION);
        final int sz1 = Math.floorDiv(this.originZ + size - 1, SECTION);

        // When the field moves, sections that no longer overlap it are dropped.
        if (moved)
            this.sections.long2ObjectEntrySet().removeIf(e -> {
                final int sx = sectionX(e.getLongKey());
                final int sz = sectionZ(e.getLongKey());

                return sx < sx0 || sx > sx1 || sz < sz0 || sz > sz1;
            });

        for (int sz = sz0; sz <= sz1; ++sz)
            for (int sx = sx0; sx <= sx1; ++sx) {
                final long key = key(sx, sz);
                Section section = this.sections.get(key);

                // Sections touching the field's edge are only partially covered and change when the field moves.
                final boolean border = sx * SECTION <= this.originX || (sx + 1) * SECTION >= this.originX + size
                        || sz * SECTION <= this.originZ || (sz + 1) * SECTION >= this.originZ + size;

                // A section flush with the field edge also counts as border, e.g. origin 8 and sx
                // 2 (cells 8..11), because of the <= test.
                if (section == null || reanchor || (moved && border) || isDirty(field, sx, sz)) {

                    if (section == null) {
                        section = new Section();
                        this.sections.put(key, section);
                    }

                    build(field, section, sx, sz);
                    ++this.built;
                }
            }

        // Cleared only after every section has been checked, since isDirty reads these flags for
        // each one.
        field.clearDirty();

        layOut();

        ++this.version;

        return true;
    }

    /** Does this section, or the cells around it, contain a dirty cell? */
    private boolean isDirty(final CloudField field, final int sx, final int sz) {
        // The section plus one cell of margin on both sides.
        final int i0 = sx * SECTION - this.originX - 1;
        final int i1 = i0 + SECTION + 2;
        final int j0 = sz * SECTION - this.originZ - 1;
        final int j1 = j0 + SECTION + 2;

        // Indices run one cell past the section on each side and may fall below 0 or past size -
        // 1, so field.isDirty has to accept them.
        for (int j = j0; j < j1; ++j)
            for (int i = i0; i < i1; ++i)
                if (field.isDirty(i, j))
                    return true;

        return false;
    }

    /**
     * Builds one section into its own buffers, positions relative to the anchor. Changing geometry is kept in a
     * second buffer, separate from the settled part.
     */
    @SuppressWarnings({"SuspiciousNameCombination", "ArithmeticCanBeSimplified"})
    private void build(final CloudField field, final Section section, final int sx, final int sz) {
        // The buffers keep their storage across rebuilds (clear resets only the fill cursors).
        section.settled.clear();
        section.changing.clear();
        section.settledVertices = 0;
        section.changingVertices = 0;

        // Field-relative index of the section's first cell; negative for a section that starts
        // before the field origin.
        final int i0 = sx * SECTION - this.originX;
        final int j0 = sz * SECTION - this.originZ;

        // Start times are written relative to the epoch.
        final float start0 = field.tick() - this.epoch;

        this.settledWriter.section = section;
        this.changingWriter.section = section;
        // The float stays exact because re-epoching keeps it at most 1,000,000, below 2^24.
        this.changingWriter.start0 = start0;

        // The writers are shared; their section must be set above or vertices land in the
        // previously built one.
        CloudMesh.build(
                field,
                i0,
                j0,
                i0 + SECTION,
                j0 + SECTION,
                this.originX - this.anchorX,
                this.originZ - this.anchorZ,
                this.settledWriter,
                this.changingWriter,
                this.parts);

    }

    /** Lays the per-section buffers out into the current ones, in map iteration order. */
    private void layOut() {
        // Totals first, so each output buffer is sized once before copying.
        int settledVertices = 0;
        int changingVertices = 0;

        for (final Section section : this.sections.values()) {
            settledVertices += section.settledVertices;
            changingVertices += section.changingVertices;
        }

        // room may hand back a fresh buffer with nothing copied; everything is rewritten below
        // anyway.
        this.settled = room(this.settled, settledVertices * VERTEX_BYTES);
        this.changing = room(this.changing, changingVertices * VERTEX_BYTES);

        this.settled.clear();
        this.changing.clear();

        int settledAt = 0;
        int changingAt = 0;

        for (final Section section : this.sections.values()) {
            final int settledBytes = section.settledVertices * VERTEX_BYTES;
            final int changingBytes = section.changingVertices * VERTEX_BYTES;

            // Absolute bulk put moves neither position, and the section buffers' positions are
            // ignored; only the vertex counts say how much is copied.
            this.settled.put(settledAt, section.settled, 0, settledBytes);
            this.changing.put(changingAt, section.changing, 0, changingBytes);

            settledAt += settledBytes;
            changingAt += changingBytes;
        }

        // Position 0 and limit at the written end, ready to be read.
        this.settled.clear().limit(settledAt);
        this.changing.clear().limit(changingAt);

        this.settledVertices = settledVertices;
        this.changingVertices = changingVertices;
    }

    /** Appends one vertex, growing the buffer when needed. */
    private static ByteBuffer put(
            final ByteBuffer buffer,
            final float x,
            final float y,
            final float z,
            final float u,
            final float v,
            final float shade,
            final float alpha) {
        ByteBuffer out = buffer;

        // Doubles the capacity; callers must keep the returned buffer, as the Writer does.
        if (out.remaining() < VERTEX_BYTES)
            out = grow(out, out.capacity() * 2);

        // Expects shade and alpha in 0..1; 0.5 gives 127.
        final int gray = (int)(shade * 255F) & 0xFF;

        // 3 floats position, then u (start), v (direction), then 4 colour bytes: 5 × 4 + 4 = 24
        // bytes, matching VERTEX_BYTES.
        out.putFloat(x)
                .putFloat(y)
                .putFloat(z)
                .putFloat(u)
                .putFloat(v)
                .put((byte)gray)
                .put((byte)gray)
                .put((byte)gray)
                .put((byte)((int)(alpha * 255F) & 0xFF));

        return out;
    }

    private static ByteBuffer room(final ByteBuffer buffer, final int bytes) {
        // Contents are not copied. E.g. capacity 64 KiB and need 100 KiB gives max(150, 128) = 150
        // KiB.
        return buffer.capacity() >= bytes ? buffer : allocate(Math.max(bytes + bytes / 2, buffer.capacity() * 2));
    }

    private static ByteBuffer grow(final ByteBuffer buffer, final int capacity) {
        final ByteBuffer bigger = allocate(capacity);
        // flip turns the written bytes into the source; the old buffer is left flipped and
        // dropped.
        bigger.put(buffer.flip());

        return bigger;
    }

    private static ByteBuffer allocate(final int capacity) {
        // Native byte order, so the floats read in place match the platform.
        return ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }

    private static long key(final int sx, final int sz) {
        // sz is masked so a negative sz does not fill the upper half, e.g. sx 1, sz -1 gives
        // 0x00000001_FFFFFFFF.
        return ((long)sx << 32) | (sz & 0xFFFFFFFFL);
    }

    private static int sectionX(final long key) {
        // Arithmetic shift brings a negative sx back.
        return (int)(key >> 32);
    }

    private static int sectionZ(final long key) {
        return (int)key;
    }

    public ByteBuffer settled() {
        return this.settled;
    }

    public ByteBuffer changing() {
        return this.changing;
    }

    /** Vertices in the settled buffer. */
    public int settledVertices() {
        return this.settledVertices;
    }

    /** Vertices in the changing buffer. */
    public int changingVertices() {
        return this.changingVertices;
    }

    public int version() {
        return this.version;
    }

    public int anchorX() {
        return this.anchorX;
    }

    public int anchorZ() {
        return this.anchorZ;
    }

    public long epoch() {
        return this.epoch;
    }

    /** Sections rebuilt by the last update; diagnostics. */
    public int built() {
        return this.built;
    }

    /** Sections alive. */
    public int sections() {
        return this.sections.size();
    }

    public void clear() {
        this.sections.clear();
        // Clearing the anchor and the versions makes the next update re-anchor and rebuild even
        // for an unchanged field.
        this.anchored = false;
        this.generation = Integer.MIN_VALUE;
        this.fieldVersion = Integer.MIN_VALUE;
        this.settledVertices = 0;
        this.changingVertices = 0;
        // clear then flip leaves limit 0, so readers see empty buffers.
        this.settled.clear().flip();
        this.changing.clear().flip();
    }

    /**
     * Writes mesh vertices into the current section's settled or changing buffer and counts them.
     */
    private static final class Writer implements CloudMesh.Sink {
        private final boolean settledPart;
        Section section;

        float start0;

        Writer(final boolean settledPart) {
            this.settledPart = settledPart;
        }

        @Override
        public void vertex(
                final float x,
                final float y,
                final float z,
                final float shade,
                final float alpha,
                final float start,
                final float direction) {
            final Section section = this.section;

            if (this.settledPart) {
                // Settled vertices always get start 0; only changing geometry carries a start
                // time.
                section.settled = CloudSections.put(section.settled, x, y, z, 0F, direction, shade, alpha);
                ++section.settledVertices;
            } else {
                // Start is shifted by the section's epoch offset; the buffer is reassigned because
                // put may grow it.
                section.changing = CloudSections.put(section.changing, x, y, z, start + this.start0, direction, shade, alpha);
                ++section.changingVertices;
            }
        }

    }

    private static final class Section {
        ByteBuffer settled = allocate(4 * 1024);
        ByteBuffer changing = allocate(256);
        int settledVertices;
        int changingVertices;
    }

}
