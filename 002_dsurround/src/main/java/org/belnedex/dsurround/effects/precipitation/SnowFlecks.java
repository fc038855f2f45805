package org.belnedex.dsurround.effects.precipitation;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Settled snow as short-lived flecks on the top or side faces of blocks. Each
 * fleck stays whole for part of its life, then shrinks as it melts away. The
 * flecks are stored as parallel arrays and removed by swapping in the last one.
 */
public final class SnowFlecks {

    /** Face a fleck rests on, stored per fleck in place of a normal vector. */
    public static final byte FACE_TOP = 0;
    public static final byte FACE_WEST = 1;
    public static final byte FACE_EAST = 2;
    public static final byte FACE_NORTH = 3;
    public static final byte FACE_SOUTH = 4;

    /** Fleck lifetimes, in ticks: a floor plus a random range above it. */
    static final int MIN_LIFETIME = 30;
    static final int LIFETIME_RANGE = 40;

    /** Fraction of its lifetime a fleck is whole; it shrinks towards {@link #MELTED_SIZE} after. */
    static final float WHOLE_SHARE = 0.40F;

    /** Melted size relative to whole. */
    static final float MELTED_SIZE = 0.5F;

    /** Lift off the surface along the face's normal. */
    static final float LIFT = 0.006F;

    /** Random extra lift added to {@link #LIFT}. */
    static final float LIFT_RANGE = 0.004F;

    private final int capacity;

    final double[] x;
    final float[] y;
    final double[] z;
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
        this.x = new double[capacity];
        this.y = new float[capacity];
        this.z = new double[capacity];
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

    /** Seeds a fleck on top of a surface. */
    public void add(final double x, final double surfaceY, final double z, final float whole,
            final float variant, final int light, final RandomSource random) {
        this.add(x, surfaceY, z, FACE_TOP, whole, variant, light, random);
    }

    /**
     * Seeds a fleck at a point on a block face, with a random turn and lifetime.
     * When the buffer is full the fleck is dropped.
     */
    public void add(final double x, final double y, final double z, final byte face, final float whole,
            final float variant, final int light, final RandomSource random) {
        // A full buffer drops the new fleck silently rather than replacing an older one.
        if (this.count == this.capacity) {
            return;
        }
        var i = this.count++;
        var spin = random.nextFloat() * Mth.TWO_PI;
        // Lift falls between 0.006 and 0.010, which keeps the quad just off the surface it rests
        // on.
        var lift = LIFT + random.nextFloat() * LIFT_RANGE;
        this.x[i] = x + normalX(face) * lift;
        // Only top flecks are lifted in y; side flecks are lifted along x or z by the face
        // normals, which are both 0 for FACE_TOP.
        this.y[i] = (float) y + (face == FACE_TOP ? lift : 0.0F);
        this.z[i] = z + normalZ(face) * lift;
        this.face[i] = face;
        this.turnCos[i] = Mth.cos(spin);
        this.turnSin[i] = Mth.sin(spin);
        this.size[i] = whole;
        this.variant[i] = variant;
        this.age[i] = 0;
        // nextInt(40) gives 0 to 39, so lifetimes run from 30 to 69 ticks.
        this.lifetime[i] = MIN_LIFETIME + random.nextInt(LIFETIME_RANGE);
        this.light[i] = light;
    }

    /** Ages the flecks and swap-removes the melted away. */
    public void tick() {
        var i = 0;
        while (i < this.count) {
            // The age is increased before the test. A removed slot is refilled with the last fleck
            // and i is not advanced, so that fleck is aged this same tick. Order is not kept.
            if (++this.age[i] >= this.lifetime[i]) {
                var last = --this.count;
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
                continue;
            }
            i++;
        }
    }

    /** X component of a face's outward normal. */
    static int normalX(byte face) {
        return face == FACE_WEST ? -1 : face == FACE_EAST ? 1 : 0;
    }

    /** Z component of a face's outward normal. */
    static int normalZ(byte face) {
        return face == FACE_NORTH ? -1 : face == FACE_SOUTH ? 1 : 0;
    }

    /** How much of a fleck remains at the given partial tick. */
    float remaining(final int i, final float partialTick) {
        // The partial tick lets the melt run smoothly between ticks.
        return remainingForAge(this.age[i] + partialTick, this.lifetime[i]);
    }

    /** How much of a fleck remains, 1 while whole down to 0 at the end of its lifetime. */
    static float remainingForAge(final float age, final int lifetime) {
        if (age >= lifetime) {
            return 0.0F;
        }
        // Below 40% of the lifetime this is negative and clamps to whole. At age 49 of 70: (0.7 -
        // 0.4) / 0.6 = 0.5 melted, so 0.5 remains.
        var melting = (age / lifetime - WHOLE_SHARE) / (1.0F - WHOLE_SHARE);
        return 1.0F - Mth.clamp(melting, 0.0F, 1.0F);
    }

    /** Quad size for a given remaining. */
    static float sizeFor(final float remaining) {
        // A remaining of 1 gives full size and 0 gives half size; 0.5 gives 0.75.
        return Mth.lerp(remaining, MELTED_SIZE, 1.0F);
    }
}
