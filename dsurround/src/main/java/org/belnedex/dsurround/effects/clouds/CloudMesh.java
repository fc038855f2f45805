package org.belnedex.dsurround.effects.clouds;

/**
 * The faces of the field's cells, four vertices a quad: each bar is a box {@link CloudField#CELL} blocks across, less
 * the side faces a neighbour's settled bar hides. A cell that is {@linkplain CloudField#isFading fading} splits its
 * bars into the span its previous and current bars share, which is settled, and the spans only one of them has, which
 * go to the changing sink fading in or out from the cell's change tick.
 */
public final class CloudMesh {

    /** Face shades, lit from above as vanilla's clouds are. */
    static final float TOP_SHADE = 1.0F;
    static final float BOTTOM_SHADE = 0.7F;
    static final float X_SHADE = 0.9F;
    static final float Z_SHADE = 0.8F;

    /** Opacity of a low slab and of a cirrus bar. */
    static final float LOW_ALPHA = 0.8F;
    static final float HIGH_ALPHA = 0.5F;

    /** The {@code direction} of settled vertices, and of vertices fading in or out. */
    static final float SETTLED = 0;
    static final float FADE_IN = 1;
    static final float FADE_OUT = -1;

    private static final int X = 0;
    private static final int Y = 1;
    private static final int Z = 2;

    private CloudMesh() {
    }

    /** Receives the vertices; {@code start} is the tick the fade began, relative to the field's tick. */
    @FunctionalInterface
    public interface Sink {
        void vertex(float x, float y, float z, float shade, float alpha, float start, float direction);
    }

    /** The spans one bar of a cell is drawn in, reused from bar to bar. */
    public static final class Parts {
        /**
         * Five spans at most: one settled, plus one below and one above it fading in, and the same
         * fading out.
         */
        private final int[] bottom = new int[5];
        private final int[] top = new int[5];
        private final float[] direction = new float[5];
        // The face that touches the settled span is left out.
        private final boolean[] openTop = new boolean[5];
        private final boolean[] openBottom = new boolean[5];
        private int count;

        void split(CloudField field, CloudField.Layer layer, int gx, int gz) {
            this.count = 0;
            final var base = field.base(layer, gx, gz);
            final var top = field.top(layer, gx, gz);
            // A steady cell is a single settled span covering its whole bar.
            if (!field.isFading(gx, gz)) {
                this.add(base, top, CloudMesh.SETTLED, false, false);
                return;
            }
            final var settledBase = field.settledBase(layer, gx, gz);
            final var settledTop = field.settledTop(layer, gx, gz);
            // The settled span goes first; rest() then cuts the current bar around it to fade in
            // and the previous bar to fade out.
            this.add(settledBase, settledTop, CloudMesh.SETTLED, false, false);
            this.rest(base, top, settledBase, settledTop, CloudMesh.FADE_IN);
            this.rest(field.previousBase(layer, gx, gz), field.previousTop(layer, gx, gz), settledBase, settledTop, CloudMesh.FADE_OUT);
        }

        /** The spans of a bar outside the settled span. */
        private void rest(int base, int top, int settledBase, int settledTop, float direction) {
            // With no shared span the whole bar fades, all faces closed.
            if (settledTop <= settledBase) {
                this.add(base, top, direction, false, false);
                return;
            }
            // The part below the settled span has its top face against it and the part above has
            // its bottom face against it, so those faces are left open; either part is dropped
            // when empty.
            this.add(base, Math.min(top, settledBase), direction, true, false);
            this.add(Math.max(base, settledTop), top, direction, false, true);
        }

        private void add(int bottom, int top, float direction, boolean openTop, boolean openBottom) {
            // Empty or inverted spans add nothing, which keeps count within the five slots.
            if (top <= bottom) {
                return;
            }
            this.bottom[this.count] = bottom;
            this.top[this.count] = top;
            this.direction[this.count] = direction;
            this.openTop[this.count] = openTop;
            this.openBottom[this.count] = openBottom;
            this.count++;
        }
    }

    /**
     * Emits the faces of the grid cells {@code [i0, i1) x [j0, j1)} (cells outside the grid have none), at
     * {@code offsetX, offsetZ} cells from the grid origin.
     */
    public static void build(CloudField field, int i0, int j0, int i1, int j1, int offsetX, int offsetZ, Sink settled, Sink changing, Parts parts) {
        // Clamped to the grid, so callers may pass a window reaching past it.
        for (var gz = Math.max(j0, 0); gz < Math.min(j1, field.size()); gz++) {
            for (var gx = Math.max(i0, 0); gx < Math.min(i1, field.size()); gx++) {
                // Ticks from now to the cell's change, so usually zero or negative: a change at
                // tick 100 seen at tick 130 gives -30. Steady cells get 0.
                final var start = field.isFading(gx, gz) ? (float) (field.changeTick(gx, gz) - field.tick()) : 0F;
                final var x0 = (float) ((gx + offsetX) * CloudField.CELL);
                final var z0 = (float) ((gz + offsetZ) * CloudField.CELL);
                for (final var layer : CloudField.Layer.values()) {
                    final var alpha = layer == CloudField.Layer.LOW ? CloudMesh.LOW_ALPHA : CloudMesh.HIGH_ALPHA;
                    parts.split(field, layer, gx, gz);
                    for (var p = 0; p < parts.count; p++) {
                        final var direction = parts.direction[p];
                        final var sink = direction == CloudMesh.SETTLED ? settled : changing;
                        // Settled faces never fade, so their start is zero whatever the cell's
                        // change tick.
                        final var face = new Face(sink, alpha, direction == CloudMesh.SETTLED ? 0F : start, direction);
                        CloudMesh.box(field, layer, gx, gz, x0, z0, parts.bottom[p], parts.top[p], parts.openTop[p], parts.openBottom[p], face);
                    }
                }
            }
        }
    }

    private static void box(CloudField field, CloudField.Layer layer, int gx, int gz, float x0, float z0, int bottom, int top, boolean openTop, boolean openBottom, Face face) {
        final var x1 = x0 + CloudField.CELL;
        final var z1 = z0 + CloudField.CELL;
        if (!openTop) {
            face.quad(CloudMesh.Y, top, x0, x1, z0, z1, CloudMesh.TOP_SHADE);
        }
        if (!openBottom) {
            face.quad(CloudMesh.Y, bottom, x0, x1, z0, z1, CloudMesh.BOTTOM_SHADE);
        }
        // Sides are trimmed only against each neighbour's settled bar, so a face beside a
        // neighbour's fading span stays drawn.
        CloudMesh.side(field, layer, gx - 1, gz, CloudMesh.X, x0, z0, z1, bottom, top, CloudMesh.X_SHADE, face);
        CloudMesh.side(field, layer, gx + 1, gz, CloudMesh.X, x1, z0, z1, bottom, top, CloudMesh.X_SHADE, face);
        CloudMesh.side(field, layer, gx, gz - 1, CloudMesh.Z, z0, x0, x1, bottom, top, CloudMesh.Z_SHADE, face);
        CloudMesh.side(field, layer, gx, gz + 1, CloudMesh.Z, z1, x0, x1, bottom, top, CloudMesh.Z_SHADE, face);
    }

    /** A side face toward the neighbour cell, less the span of the neighbour's settled bar. */
    private static void side(CloudField field, CloudField.Layer layer, int nx, int nz, int axis, float at, float from, float to, int bottom, int top, float shade, Face face) {
        final var hiddenBase = field.settledBase(layer, nx, nz);
        final var hiddenTop = field.settledTop(layer, nx, nz);
        // Without overlap the whole face shows; otherwise only the parts below and above the
        // hidden span do. For example, a face from 4 to 10 beside a settled bar from 6 to 8 gives
        // quads 4..6 and 8..10.
        if (hiddenTop <= hiddenBase || hiddenTop <= bottom || hiddenBase >= top) {
            face.quad(axis, at, bottom, top, from, to, shade);
            return;
        }
        if (hiddenBase > bottom) {
            face.quad(axis, at, bottom, hiddenBase, from, to, shade);
        }
        if (hiddenTop < top) {
            face.quad(axis, at, hiddenTop, top, from, to, shade);
        }
    }

    /** Where one span's quads go and how they look. */
    private record Face(Sink sink, float alpha, float start, float direction) {

        /** A quad across {@code axis} at {@code at}, spanning {@code [a0, a1]} (height on the sides) by {@code [b0, b1]}. */
        void quad(int axis, float at, float a0, float a1, float b0, float b1, float shade) {
            // The corners run in order around the quad's edge, as quad mode takes them.
            this.vertex(axis, at, a0, b0, shade);
            this.vertex(axis, at, a1, b0, shade);
            this.vertex(axis, at, a1, b1, shade);
            this.vertex(axis, at, a0, b1, shade);
        }

        private void vertex(int axis, float at, float a, float b, float shade) {
            // On sides, a is height and b the horizontal axis along the face; on tops and bottoms,
            // a is x and b is z.
            switch (axis) {
                case CloudMesh.X -> this.sink.vertex(at, a, b, shade, this.alpha, this.start, this.direction);
                case CloudMesh.Y -> this.sink.vertex(a, at, b, shade, this.alpha, this.start, this.direction);
                default -> this.sink.vertex(b, a, at, shade, this.alpha, this.start, this.direction);
            }
        }
    }
}
