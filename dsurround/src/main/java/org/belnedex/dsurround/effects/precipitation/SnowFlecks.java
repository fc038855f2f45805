package org.belnedex.dsurround.effects.precipitation;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Snow flecks that landed on a block face: short-lived flat quads that melt away, killed by their
 * age.
 */
public final class SnowFlecks {

    /** Which block side the flake lies on, and therefore which plane it lies flat in. */
    public static final byte FACE_TOP = 0;

    public static final byte FACE_WEST = 1; // the x−1 side
    public static final byte FACE_EAST = 2; // the x+1 side
    public static final byte FACE_NORTH = 3; // the z−1 side
    public static final byte FACE_SOUTH = 4; // the z+1 side

    /** Lifetime of a fleck, in ticks. */
    static final int MIN_LIFETIME = 30;

    /**
     * Lifetimes are MIN_LIFETIME plus 0..LIFETIME_RANGE-1, so 30 to 69 ticks.
     */
    static final int LIFETIME_RANGE = 40;

    /** Share of the lifetime kept whole before melting starts. */
    static final float WHOLE_SHARE = 0.4F;

    /** Size factor of a fully melted fleck. */
    static final float MELTED_SIZE = 0.5F;

    /** Clearance off the face plane, so the fleck does not sit inside the block. */
    static final float LIFT = 0.006F;
    /** Random spread of the clearance off the face. */
    static final float LIFT_RANGE = 0.004F;

    private final int capacity;

    /**
     * Parallel arrays: index i in every array is one fleck, and only the first count entries are
     * live.
     */
    final float[] x;
    final float[] y;
    final float[] z;
    final float[] turnCos;
    final float[] turnSin;
    final float[] size;
    final float[] variant;
    final int[] age;
    final int[] lifetime;
    final int[] light;
    final byte[] face;

    int count;

    public SnowFlecks(final int capacity) {
        this.capacity = capacity;
        this.x = new float[capacity];
        this.y = new float[capacity];
        this.z = new float[capacity];
        this.turnCos = new float[capacity];
        this.turnSin = new float[capacity];
        this.size = new float[capacity];
        this.variant = new float[capacity];
        this.age = new int[capacity];
        this.lifetime = new int[capacity];
        this.light = new int[capacity];
        this.face = new byte[capacity];
    }

    public int count() {
        return this.count;
    }

    public void clear() {
        this.count = 0;
    }

    public void add(final double x,
                    final double surfaceY,
                    final double z,
                    final float size,
                    final float variant,
                    final int light,
                    final RandomSource random) {
        add(x, surfaceY, z, FACE_TOP, size, variant, light, random);
    }

    public void add(final double x,
                    final double y,
                    final double z,
                    final byte face,
                    final float size,
                    final float variant,
                    final int light,
                    final RandomSource random) {
        // When full, a new fleck is dropped and no existing one is replaced.
        if (this.count == this.capacity)
            return;

        final int i = this.count++;
        final float angle = random.nextFloat() * Mth.TWO_PI;
        final float lift = LIFT + random.nextFloat() * LIFT_RANGE;

        // Push the fleck off the face along its outward normal.
        this.x[i] = (float) x + normalX(face) * lift;
        // Only top flecks are lifted in y. Side flecks move along x or z and keep the given
        // height.
        this.y[i] = (float) y + (face == FACE_TOP ? lift : 0F);
        this.z[i] = (float) z + normalZ(face) * lift;
        this.face[i] = face;
        this.turnCos[i] = Mth.cos(angle);
        this.turnSin[i] = Mth.sin(angle);
        this.size[i] = size;
        this.variant[i] = variant;
        this.age[i] = 0;
        this.lifetime[i] = MIN_LIFETIME + random.nextInt(LIFETIME_RANGE);
        this.light[i] = light;
    }

    public void tick() {
        int i = 0;
        // Swap-remove: the last fleck moves into slot i and i is not advanced, so the moved fleck
        // is aged in this same pass. Fleck order is not kept.
        while (i < this.count) {
            this.age[i]++;
            if (this.age[i] >= this.lifetime[i]) {
                final int last = --this.count;

                this.x[i] = this.x[last];
                this.y[i] = this.y[last];
                this.z[i] = this.z[last];
                this.turnCos[i] = this.turnCos[last];
                this.turnSin[i] = this.turnSin[last];
                this.size[i] = this.size[last];
                this.variant[i] = this.variant[last];
                this.age[i] = this.age[last];
                this.lifetime[i] = this.lifetime[last];
                this.light[i] = this.light[last];
                this.face[i] = this.face[last];
            } else {
                i++;
            }
        }
    }

    /** Outward normal of a face, in block units: the direction the flake is pushed off it. */
    static int normalX(final byte face) {
        // Any code other than west or east, FACE_TOP included, gets no push along x.
        return face == FACE_WEST ? -1 : face == FACE_EAST ? 1 : 0;
    }

    static int normalZ(final byte face) {
        return face == FACE_NORTH ? -1 : face == FACE_SOUTH ? 1 : 0;
    }

    /** Opacity left in a fleck at this partial tick. */
    float remaining(final int i, final float partialTick) {
        return remainingForAge(this.age[i] + partialTick, this.lifetime[i]);
    }

    /** Opacity left at {@code age} on a fleck of {@code lifetime} ticks. */
    static float remainingForAge(final float age, final int lifetime) {
        if (age >= lifetime)
            return 0F;
        // Opacity stays at 1 for the first 40% of the lifetime, then falls linearly to 0. Lifetime
        // 50, age 35: (0.7 - 0.4) / 0.6 = 0.5 melted, so 0.5 remains.
        final float melting = (age / lifetime - WHOLE_SHARE) / (1F - WHOLE_SHARE);
        return 1F - Mth.clamp(melting, 0F, 1F);
    }

    /** Size factor for the opacity left. */
    static float sizeFor(final float remaining) {
        // Full opacity keeps full size and none leaves half size. Remaining 0.5 gives 0.75.
        return Mth.lerp(remaining, MELTED_SIZE, 1F);
    }
}
