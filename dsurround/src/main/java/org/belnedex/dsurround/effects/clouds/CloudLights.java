package org.belnedex.dsurround.effects.clouds;

/**
 * Up to eight lights lighting the clouds, each a position, a reach and a power. When the set is full, an offered
 * light replaces the weakest kept one if it is stronger.
 */
public final class CloudLights {

    public static final int MAX = 8;
    static final float MIN_POWER = 0.01F;

    /**
     * Four floats per light: x, y, z, reach. Light 2 uses indices 8 to 11.
     */
    private final float[] points = new float[MAX * 4];
    private final float[] powers = new float[MAX];
    private int count;

    /**
     * Only resets the count. Old values stay in the arrays until later adds overwrite them.
     */
    public void clear() {
        this.count = 0;
    }

    /** Keeps an offered light if there is room or it's brighter than the weakest kept one. Lights below {@link #MIN_POWER} or without reach are ignored. */
    public void add(float x, float y, float z, float reach, float power) {
        if (power < CloudLights.MIN_POWER || reach <= 0) {
            return;
        }
        // Below MAX a light takes the next free slot. Once full, the weakest slot is found and
        // reused.
        int slot = this.count;
        if (slot >= CloudLights.MAX) {
            slot = 0;
            for (var i = 1; i < CloudLights.MAX; i++) {
                if (this.powers[i] < this.powers[slot]) {
                    slot = i;
                }
            }
            // A tie with the weakest keeps the existing light, so equal-power offers never churn
            // the set.
            if (this.powers[slot] >= power) {
                return;
            }
        } else {
            this.count++;
        }
        this.points[slot * 4] = x;
        this.points[slot * 4 + 1] = y;
        this.points[slot * 4 + 2] = z;
        this.points[slot * 4 + 3] = reach;
        this.powers[slot] = power;
    }

    public int count() {
        return this.count;
    }

    public float x(int light) {
        return this.points[light * 4];
    }

    public float y(int light) {
        return this.points[light * 4 + 1];
    }

    public float z(int light) {
        return this.points[light * 4 + 2];
    }

    /** The light's reach. */
    public float reach(int light) {
        return this.points[light * 4 + 3];
    }

    public float power(int light) {
        // Slots at or past count report zero power, even after clear.
        return light < this.count ? this.powers[light] : 0;
    }

    /** Offers lights to a {@link CloudLights} set. */
    @FunctionalInterface
    public interface Source {
        void offer(CloudLights lights, float scale, double x, double y, double z);
    }
}
