/*
 * Estimates how many screen pixels a set of world-space quads covers. A caller calls start with a
 * clip-space matrix, passes each quad to quad, then reads pixels; area keeps adding up across
 * quads until the next start. Each quad is split into two triangles. Their corners are moved to
 * clip space, clipped against the near plane and the four side planes, divided by w, and measured
 * with the shoelace formula. Overlapping quads add their areas separately.
 */
package org.belnedex.dsurround.effects.aurora;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

/**
 * CPU screen-space estimate of the projected onscreen pixels of one aurora enclosure.
 * Quads are clipped against conservative clip bounds before perspective division.
 */
public final class AuroraCoverage {

    /**
     * Smallest w a corner may keep, so the later division by w stays positive and never divides by
     * zero.
     */
    private static final float NEAR_W = 1.0e-4F;
    /**
     * Each clip plane adds at most one corner to a convex polygon, so a triangle after five planes
     * has at most 3 + 5 = 8 corners.
     */
    private static final int MOST_CORNERS = 8;

    /** Clip-space transform supplied to start */
    private final Matrix4f clip = new Matrix4f();
    private final Vector4f corner = new Vector4f();

    private final float[] xs = new float[MOST_CORNERS];
    private final float[] ys = new float[MOST_CORNERS];
    private final float[] ws = new float[MOST_CORNERS];
    /**
     * Scratch output of cut, copied back into xs, ys and ws after each plane.
     */
    private final float[] cutX = new float[MOST_CORNERS];
    private final float[] cutY = new float[MOST_CORNERS];
    private final float[] cutW = new float[MOST_CORNERS];

    /**
     * Sum of clipped NDC areas since start; the full view spans 2 by 2 units, so covering it once
     * adds 4.
     */
    private double area;

    public void start(final Matrix4fc clip) {
        this.clip.set(clip);
        this.area = 0.0D;
    }

    /** Accumulates the conservatively clipped NDC area of one quad. */
    public void quad(final float x0, final float y0, final float z0,
            final float x1, final float y1, final float z1,
            final float x2, final float y2, final float z2,
            final float x3, final float y3, final float z3) {
        triangle(x0, y0, z0, x1, y1, z1, x2, y2, z2);
        triangle(x2, y2, z2, x3, y3, z3, x0, y0, z0);
    }

    /**
     * @return the estimated onscreen pixels
     */
    public double pixels(final int width, final int height) {
        // An NDC area of 4 maps to width * height pixels; for example, area 1 on a 100 by 50
        // screen gives 1 * 100 * 50 / 4 = 1250.
        return this.area * width * height / 4.0D;
    }

    private void triangle(final float x0, final float y0, final float z0,
            final float x1, final float y1, final float z1,
            final float x2, final float y2, final float z2) {
        load(0, x0, y0, z0);
        load(1, x1, y1, z1);
        load(2, x2, y2, z2);

        int n = 3;
        // The near plane w >= NEAR_W is clipped first, then x >= -w, x <= w, y >= -w and y <= w.
        n = cut(n, 0.0F, 0.0F, 1.0F, NEAR_W);
        n = cut(n, 1.0F, 0.0F, 1.0F, 0.0F);
        n = cut(n, -1.0F, 0.0F, 1.0F, 0.0F);
        n = cut(n, 0.0F, 1.0F, 1.0F, 0.0F);
        n = cut(n, 0.0F, -1.0F, 1.0F, 0.0F);
        // With fewer than three corners left, the triangle is outside the view or degenerate and
        // adds nothing.
        if (n < 3) return;

        double twice = 0.0D;
        for (int i = 0; i < n; i++) {
            final int j = (i + 1) % n;
            final double xi = this.xs[i] / this.ws[i];
            final double yi = this.ys[i] / this.ws[i];
            final double xj = this.xs[j] / this.ws[j];
            final double yj = this.ys[j] / this.ws[j];
            twice += xi * yj - xj * yi;
        }
        // Taking the absolute value makes either winding count the same.
        this.area += Math.abs(twice) / 2.0D;
    }

    private void load(final int i, final float x, final float y, final float z) {
        // Clip-space z is dropped, because only x, y and w affect the screen area.
        this.clip.transform(this.corner.set(x, y, z, 1.0f));
        this.xs[i] = this.corner.x;
        this.ys[i] = this.corner.y;
        this.ws[i] = this.corner.w;
    }

    /** Clips with the plane a*x + b*y + c*w >= offset, keeping the satisfied side. */
    private int cut(final int n, final float a, final float b, final float c, final float offset) {
        int m = 0;
        for (int i = 0; i < n; i++) {
            final int j = (i + 1) % n;
            final float di = a * this.xs[i] + b * this.ys[i] + c * this.ws[i] - offset;
            final float dj = a * this.xs[j] + b * this.ys[j] + c * this.ws[j] - offset;
            // Corners on the kept side are copied in order. An edge that crosses the plane also
            // adds its crossing point, which replaces the dropped corners.
            if (di >= 0.0f) {
                this.cutX[m] = this.xs[i];
                this.cutY[m] = this.ys[i];
                this.cutW[m] = this.ws[i];
                m++;
            }
            if ((di >= 0.0f) != (dj >= 0.0f)) {
                // t is the fraction along i to j where the distance reaches zero; for example, di
                // = 2 and dj = -1 give t = 2/3.
                final float t = di / (di - dj);
                this.cutX[m] = this.xs[i] + t * (this.xs[j] - this.xs[i]);
                this.cutY[m] = this.ys[i] + t * (this.ys[j] - this.ys[i]);
                this.cutW[m] = this.ws[i] + t * (this.ws[j] - this.ws[i]);
                m++;
            }
        }
        // Copying back lets the next cut read xs, ys and ws. If nothing survives, m is 0 and the
        // later loops do nothing.
        System.arraycopy(this.cutX, 0, this.xs, 0, m);
        System.arraycopy(this.cutY, 0, this.ys, 0, m);
        System.arraycopy(this.cutW, 0, this.ws, 0, m);
        return m;
    }
}
