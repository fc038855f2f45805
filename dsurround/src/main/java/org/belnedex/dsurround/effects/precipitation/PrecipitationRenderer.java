package org.belnedex.dsurround.effects.precipitation;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Turns the precipitation's simulation state into the camera-relative vertices of its particles.
 *
 * <p>All of this is static: the callers pass in their data and colours, this holds no state.
 */
final class PrecipitationRenderer {

    /** The rain's length grows with its size. */
    static final float RAIN_MIN_LENGTH = 0.35F;
    /**
     * Length runs from 0.35 at size 0 to 1.0 at size 1, before the rain scale.
     */
    static final float RAIN_LENGTH_RANGE = 0.65F;
    /** The rain's thickness grows with its size. */
    static final float RAIN_MIN_HALF_WIDTH = 0.015F;
    /**
     * Half width runs from 0.015 to 0.03.
     */
    static final float RAIN_HALF_WIDTH_RANGE = 0.015F;
    /** The rain's alpha grows with its size. */
    static final float RAIN_MIN_ALPHA = 0.25F;
    /**
     * Alpha runs from 0.25 to 0.5, before fading.
     */
    static final float RAIN_ALPHA_RANGE = 0.25F;

    static final float SNOW_MIN_HALF_SIZE = 0.05F;
    /**
     * Snow half size runs from 0.05 to 0.12, before the snow scale.
     */
    static final float SNOW_HALF_SIZE_RANGE = 0.07F;
    static final float SNOW_ALPHA = 0.9F;

    static final float SNOW_SPIN = 0.25F;

    static final float DUST_MIN_HALF_SIZE = 0.5F;
    /**
     * Dust half size runs from 0.5 to 1.1; the drop scales do not apply.
     */
    static final float DUST_HALF_SIZE_RANGE = 0.6F;
    static final float DUST_ALPHA = 0.22F;
    /**
     * Dust colour is moved a quarter of the way toward white.
     */
    static final float DUST_PALENESS = 0.25F;
    static final float DUST_SPIN = 0.1F;
    /** Dust this close to the eye is hidden, then fades in over the next stretch. */
    static final float DUST_NEAR_HIDDEN = 2.0F;
    /**
     * Dust is hidden within 2 blocks of the eye and fully shown from 3.5.
     */
    static final float DUST_NEAR_FADE = 1.5F;

    /** Extra margin added when culling drops behind the camera. */
    static final float BEHIND_SPARE = 0.9F;

    /** Share of the radius within which all drops are drawn. */
    static final float THIN_FROM_SHARE = 1.0F / 3.0F;
    /** The share of the rain drawn at the very edge of the range. */
    static final float THIN_KEEP_AT_EDGE = 0.2F;
    /** The share over which a thinned drop fades in or out. */
    static final float THIN_FADE = 0.1F;

    /** Texture coordinate used for untextured vertices. */
    static final float NO_TEXTURE = -1.0F;

    /** The drops fade across this distance inside the field's radius. */
    static final float EDGE_FADE = 2.0F;

    static final float STREAK_BEAD_MIN_HALF_SIZE = 0.018F;
    /**
     * Bead half size runs from 0.018 to 0.035.
     */
    static final float STREAK_BEAD_HALF_SIZE_RANGE = 0.017F;
    static final float STREAK_BEAD_ALPHA = 0.6F;
    /** The trail's width and alpha relative to its bead. */
    static final float STREAK_TRAIL_WIDTH = 0.45F;
    static final float STREAK_TRAIL_ALPHA = 0.5F;

    static final float DAMP_RED = 0.08F;
    static final float DAMP_GREEN = 0.08F;
    static final float DAMP_BLUE = 0.1F;

    private PrecipitationRenderer() {}

    /**
     * The camera's position and its left, up and look vectors.
     */
    record View(Vec3 position, Vector3f left, Vector3f up, Vector3f look) {
        /**
         * Before rotation the camera looks along -z, with up along +y and left along -x.
         */
        private static final Vector3fc FORWARDS = new Vector3f(0F, 0F, -1F);
        private static final Vector3fc UP = new Vector3f(0F, 1F, 0F);
        private static final Vector3fc LEFT = new Vector3f(-1F, 0F, 0F);

        /**
         * rotate writes into the new vector, so the shared constants stay unchanged.
         */
        static View of(final Camera camera) {
            final Quaternionf rotation = camera.rotation();
            return new View(
                    camera.position(),
                    LEFT.rotate(rotation, new Vector3f()),
                    UP.rotate(rotation, new Vector3f()),
                    FORWARDS.rotate(rotation, new Vector3f()));
        }
    }

    /** @return whether the field has any drops of the kind being drawn. */
    static boolean hasAny(final PrecipitationField field, final boolean drawingDust) {
        final var d = field.drops();
        // Dust is counted apart from the rest, so count minus dustCount is the rain and snow.
        return d.count > 0 && (drawingDust ? d.dustCount > 0 : d.dustCount < d.count);
    }

    /**
     * Writes the quads for either the dust or the other drops, never both in one pass,
     * camera-relative and interpolated by partialTick.
     */
    static void build(
            final PrecipitationField field,
            final ParticleQuads quads,
            final View view,
            final float partialTick,
            final boolean drawingDust,
            final List<Snowflakes.Flake> snowSprites,
            final int snowSpriteSize,
            final TextureAtlasSprite[] dustSprites,
            final DropScales scale,
            final RainColor rainColor) {
        final var d = field.drops();
        // begin is called before the early return, with the number of drops of the kind drawn in
        // this pass. It is therefore called even when there are none.
        quads.begin(drawingDust ? d.dustCount : d.count - d.dustCount);
        if (!hasAny(field, drawingDust)) {
            return;
        }

        final Vec3 cam = view.position();
        final Vector3fc worldLeft = view.left();
        final Vector3fc worldUp = view.up();
        final Vector3fc look = view.look();
        final float radius = field.radius();
        // How far behind the eye's plane a drop may sit and still reach into view.
        final float behind = behindMargin(scale);

        // The extra spin for the partial tick.
        final float spin = partialTick * PrecipitationField.SNOW_SWAY_RATE * SNOW_SPIN;
        // Computed once per frame, and applied to every flake's stored spin.
        final float snowSpinCos = Mth.cos(spin);
        final float snowSpinSin = Mth.sin(spin);
        final float dustSpin = partialTick * PrecipitationField.DUST_TURBULENCE_RATE * DUST_SPIN;
        final float dustSpinCos = Mth.cos(dustSpin);
        final float dustSpinSin = Mth.sin(dustSpin);

        // The tail of a rain streak is the rain's colour, fully transparent.
        final float colR = rainColor.red();
        final float colG = rainColor.green();
        final float colB = rainColor.blue();
        final int rainTail = ParticleQuads.color(colR, colG, colB, 0F);

        for (int i = 0; i < d.count; i++) {
            if ((d.kind[i] == PrecipitationField.DUST) != drawingDust) {
                continue;
            }
            // Positions are interpolated between ticks and made camera-relative before narrowing
            // to float, which keeps precision far from the world origin.
            final float dx = (float) (Mth.lerp(partialTick, d.prevX[i], d.x[i]) - cam.x);
            final float dy = (float) (Mth.lerp(partialTick, d.prevY[i], d.y[i]) - cam.y);
            final float dz = (float) (Mth.lerp(partialTick, d.prevZ[i], d.z[i]) - cam.z);
            // Behind the camera, so it cannot be seen.
            if (isBehind(dx, dy, dz, look, behind)) {
                continue;
            }
            final float flat = Mth.sqrt(dx * dx + dz * dz);
            // Example: with radius 32, a drop 31 blocks out horizontally gets an edge factor of
            // (32 - 31) / 2 = 0.5.
            float fade = field.fade(i, partialTick) * Mth.clamp((radius - flat) / EDGE_FADE, 0F, 1F);
            if (!drawingDust) {
                // Rain and snow thin out with distance; dust fades near the eye instead.
                fade *= thinned(d.thinning[i], flat, radius);
            } else {
                fade *= dustNearFade(dx, dy, dz);
            }
            if (fade <= 0F) {
                continue;
            }
            final int light = d.light[i];

            if (d.kind[i] == PrecipitationField.DUST) {
                final TextureAtlasSprite tex = dustSprites[field.variant(i, dustSprites.length)];
                final float size = DUST_MIN_HALF_SIZE + DUST_HALF_SIZE_RANGE * field.dustSize(i);
                // Angle sum: the stored spin turned by this frame's spin. The trigonometry is done
                // once per frame rather than once per drop.
                final float cos = d.spinCos[i] * dustSpinCos - d.spinSin[i] * dustSpinSin;
                final float sin = d.spinSin[i] * dustSpinCos + d.spinCos[i] * dustSpinSin;
                // Pale the dust's colour toward white.
                final int argb = d.color[i];
                // Example: a red channel of 128 (0.502) becomes 0.502 + 0.25 * (1 - 0.502), about
                // 0.63.
                final float r = Mth.lerp(DUST_PALENESS, (argb >> 16 & 0xFF) / 255F, 1F);
                final float g = Mth.lerp(DUST_PALENESS, (argb >> 8 & 0xFF) / 255F, 1F);
                final float b = Mth.lerp(DUST_PALENESS, (argb & 0xFF) / 255F, 1F);
                billboard(
                        quads,
                        dx, dy, dz,
                        worldLeft, worldUp,
                        cos, sin,
                        size,
                        tex.getU0(), tex.getV0(), tex.getU1(), tex.getV1(),
                        ParticleQuads.color(r, g, b, DUST_ALPHA * fade),
                        light);
            } else if (d.kind[i] == PrecipitationField.SNOW) {
                final float alpha = SNOW_ALPHA * fade;
                final float cos = d.spinCos[i] * snowSpinCos - d.spinSin[i] * snowSpinSin;
                final float sin = d.spinSin[i] * snowSpinCos + d.spinCos[i] * snowSpinSin;
                final float size =
                        (SNOW_MIN_HALF_SIZE + SNOW_HALF_SIZE_RANGE * field.snowSize(i)) * scale.snow();
                // With no sprites the flake is drawn as an untextured white square.
                if (snowSprites.isEmpty()) {
                    billboard(
                            quads,
                            dx, dy, dz,
                            worldLeft, worldUp,
                            cos, sin,
                            size,
                            NO_TEXTURE, NO_TEXTURE,
                            NO_TEXTURE, NO_TEXTURE,
                            ParticleQuads.color(1F, 1F, 1F, alpha),
                            light);
                } else {
                    final Snowflakes.Flake flake = snowSprites.get(field.variant(i, snowSprites.size()));
                    billboard(
                            quads,
                            dx, dy, dz,
                            worldLeft, worldUp,
                            cos, sin,
                            size * ((float) flake.size() / snowSpriteSize),
                            flake.u0(), flake.v0(), flake.u1(), flake.v1(),
                            ParticleQuads.color(1F, 1F, 1F, alpha),
                            light);
                }
            } else {
                final float dropSize = field.rainSize(i);
                final float length = rainLength(dropSize, scale.rain());
                final float width = rainHalfWidth(dropSize, scale.rain());
                // Unit along the fall, which the wind has tilted; drawn back up it from the head.
                float fallX = d.windX[i];
                float fallY = -d.speed[i];
                float fallZ = d.windZ[i];
                final float invFall = Mth.invSqrt(fallX * fallX + fallY * fallY + fallZ * fallZ);
                fallX *= invFall;
                fallY *= invFall;
                fallZ *= invFall;

                // The sideways axis, across both the view and the fall for the thickness.
                float sideX = fallY * dz - fallZ * dy;
                float sideY = fallZ * dx - fallX * dz;
                float sideZ = fallX * dy - fallY * dx;
                final float sideLength = sideX * sideX + sideY * sideY + sideZ * sideZ;
                // A drop along the eye line has no defined thickness, so it faces the view instead.
                if (sideLength > 1.0E-6F) {
                    final float scaling = width * Mth.invSqrt(sideLength);
                    sideX *= scaling;
                    sideY *= scaling;
                    sideZ *= scaling;
                } else {
                    sideX = worldLeft.x() * width;
                    sideY = worldLeft.y() * width;
                    sideZ = worldLeft.z() * width;
                }

                // fallY is negative, so subtracting the fall puts the tail above the head and back
                // against the wind.
                final float tailX = dx - fallX * length;
                final float tailY = dy - fallY * length;
                final float tailZ = dz - fallZ * length;
                final float alpha = (RAIN_MIN_ALPHA + RAIN_ALPHA_RANGE * dropSize) * fade;
                // The head carries the alpha and the tail fades out.
                final int head = ParticleQuads.color(colR, colG, colB, alpha);
                // Head left, tail left, tail right, head right: the corners in order round the
                // quad's edge.
                quads.vertex(dx - sideX, dy - sideY, dz - sideZ, NO_TEXTURE, NO_TEXTURE, head, light);
                quads.vertex(tailX - sideX, tailY - sideY, tailZ - sideZ, NO_TEXTURE, NO_TEXTURE, rainTail, light);
                quads.vertex(tailX + sideX, tailY + sideY, tailZ + sideZ, NO_TEXTURE, NO_TEXTURE, rainTail, light);
                quads.vertex(dx + sideX, dy + sideY, dz + sideZ, NO_TEXTURE, NO_TEXTURE, head, light);
            }
        }
    }

    /**
     * The share of the drops still drawn at a distance: all of them up to a third of the radius,
     * falling to {@link #THIN_KEEP_AT_EDGE} at the radius.
     */
    static float shareDrawn(final float distance, final float radius) {
        // Example: radius 30 starts thinning at 10. At 20 blocks, across is 0.5 and the share is
        // 0.6.
        final float from = radius * THIN_FROM_SHARE;
        final float across = (distance - from) / (radius - from);
        return Mth.lerp(Mth.clamp(across, 0F, 1F), 1F, THIN_KEEP_AT_EDGE);
    }

    /**
     * The visibility of a drop with the given thinning value at a distance, fading over
     * {@link #THIN_FADE} rather than cutting off.
     */
    static float thinned(final float thinning, final float distance, final float radius) {
        // A drop is fully drawn while its thinning value is at most the share, and is gone once it
        // is THIN_FADE above the share. Example: a share of 0.6 gives 1 for thinning 0.6, 0.5 for
        // 0.65 and 0 for 0.7.
        return Mth.clamp((shareDrawn(distance, radius) - thinning) / THIN_FADE + 1F, 0F, 1F);
    }

    /**
     * Hides dust within {@link #DUST_NEAR_HIDDEN} of the eye and fades it in over
     * {@link #DUST_NEAR_FADE} beyond that.
     */
    static float dustNearFade(final float dx, final float dy, final float dz) {
        // Example: dust 2.75 blocks from the eye gets (2.75 - 2) / 1.5 = 0.5.
        return Mth.clamp((Mth.sqrt(dx * dx + dy * dy + dz * dz) - DUST_NEAR_HIDDEN) / DUST_NEAR_FADE, 0F, 1F);
    }

    /** Length scales with the drop's size and the rain scale. */
    static float rainLength(final float dropSize, final float rainScale) {
        // Example: at scale 1, a drop of size 0 is 0.35 long and a drop of size 1 is 1.0 long.
        return (RAIN_MIN_LENGTH + RAIN_LENGTH_RANGE * dropSize) * rainScale;
    }

    /** Width grows with the square root of the scale, never below 1. */
    static float rainHalfWidth(final float dropSize, final float rainScale) {
        // Example: scale 4 doubles the width, while scale 0.5 leaves it as at scale 1. Small
        // scales shorten drops but never thin them.
        return (RAIN_MIN_HALF_WIDTH + RAIN_HALF_WIDTH_RANGE * dropSize) * Mth.sqrt(Math.max(rainScale, 1F));
    }

    /**
     * How far behind the eye's plane a drop's centre may sit and still reach into view: the largest
     * extent of a dust puff, a rain streak or a snowflake, plus {@link #BEHIND_SPARE}.
     */
    static float behindMargin(final DropScales scale) {
        // Dust takes no scale. Example: with both scales at 1 this gives max(1.1, 1.0, 0.12) + 0.9
        // = 2.0.
        final float rain = rainLength(1F, scale.rain());
        final float dust = DUST_MIN_HALF_SIZE + DUST_HALF_SIZE_RANGE;
        final float snow = (SNOW_MIN_HALF_SIZE + SNOW_HALF_SIZE_RANGE) * scale.snow();
        return Math.max(dust, Math.max(rain, snow)) + BEHIND_SPARE;
    }

    /** Whether a point sits this far behind the eye's plane, and so off the screen. */
    static boolean isBehind(final float x, final float y, final float z, final Vector3fc look, final float margin) {
        // The dot product with look is the signed distance ahead of the eye's plane, since look is
        // a rotated unit vector.
        return x * look.x() + y * look.y() + z * look.z() < -margin;
    }

    /** A screen-facing quad: the view spun by the angle, and given the size. */
    private static void billboard(
            final ParticleQuads quads,
            final float x,
            final float y,
            final float z,
            final Vector3fc worldLeft,
            final Vector3fc worldUp,
            final float spinCos,
            final float spinSin,
            final float size,
            final float u0,
            final float v0,
            final float u1,
            final float v1,
            final int color,
            final int light) {
        // The screen's left and up axes, rotated by the spin and scaled to the half size.
        final float aX = (spinCos * size) * worldLeft.x() + (spinSin * size) * worldUp.x();
        final float aY = (spinCos * size) * worldLeft.y() + (spinSin * size) * worldUp.y();
        final float aZ = (spinCos * size) * worldLeft.z() + (spinSin * size) * worldUp.z();

        final float bX = (spinCos * size) * worldUp.x() - (spinSin * size) * worldLeft.x();
        final float bY = (spinCos * size) * worldUp.y() - (spinSin * size) * worldLeft.y();
        final float bZ = (spinCos * size) * worldUp.z() - (spinSin * size) * worldLeft.z();

        quads.vertex(x - aX - bX, y - aY - bY, z - aZ - bZ, u1, v1, color, light);
        quads.vertex(x - aX + bX, y - aY + bY, z - aZ + bZ, u1, v0, color, light);
        quads.vertex(x + aX + bX, y + aY + bY, z + aZ + bZ, u0, v0, color, light);
        quads.vertex(x + aX - bX, y + aY - bY, z + aZ - bZ, u0, v1, color, light);
    }

    /**
     * Writes the resting snow flecks as quads lying in the plane of the face they settled on.
     */
    static void build(
            final SnowFlecks flecks,
            final BufferBuilder buffer,
            final Vec3 cam,
            final float partialTick,
            final List<Snowflakes.Flake> snowSprites,
            final int snowSpriteSize,
            final float scaling) {

        for (int i = 0; i < flecks.count; i++) {
            final float appear = flecks.remaining(i, partialTick);
            if (appear <= 0F) {
                continue;
            }
            final float x = (float) (flecks.x[i] - cam.x);
            final float y = (float) (flecks.y[i] - cam.y);
            final float z = (float) (flecks.z[i] - cam.z);
            // The size follows how much of the fleck's life remains.
            float size =
                    (SNOW_MIN_HALF_SIZE + SNOW_HALF_SIZE_RANGE * flecks.size[i])
                            * scaling
                            * SnowFlecks.sizeFor(appear);

            // Minus one in all four marks an untextured fleck, the same value as NO_TEXTURE.
            float u0 = -1F;
            float v0 = -1F;
            float u1 = -1F;
            float v1 = -1F;
            if (!snowSprites.isEmpty()) {
                final int count = snowSprites.size();
                // The clamp keeps a variant of 1.0 or more, or below 0, inside the list. Example:
                // variant 0.99 over 4 sprites picks index 3.
                final int index = Mth.clamp((int) (flecks.variant[i] * count), 0, count - 1);
                final Snowflakes.Flake flake = snowSprites.get(index);
                size *= (float) flake.size() / snowSpriteSize;
                u0 = flake.u0();
                v0 = flake.v0();
                u1 = flake.u1();
                v1 = flake.v1();
            }
            final float alpha = SNOW_ALPHA * appear;
            final int light = flecks.light[i];

            // The corners lie on the diagonals of the square, turned by the fleck's angle.
            final float reach = size * Mth.SQRT_OF_TWO;
            final float cu = flecks.turnCos[i] * reach;
            final float cv = flecks.turnSin[i] * reach;

            final byte face = flecks.face[i];
            corner(buffer, face, x, y, z, cu, cv, u0, v0, alpha, light);
            corner(buffer, face, x, y, z, -cv, cu, u0, v1, alpha, light);
            corner(buffer, face, x, y, z, -cu, -cv, u1, v1, alpha, light);
            corner(buffer, face, x, y, z, cv, -cu, u1, v0, alpha, light);
        }
    }

    /**
     * Writes the window streaks: a bead for each drop and, when there is room above it, a narrower
     * trail fading out toward its top.
     */
    static void build(
            final WindowStreaks streaks,
            final BufferBuilder buffer,
            final Vec3 cam,
            final float partialTick,
            final RainColor rainColor) {

        for (int i = 0; i < streaks.count; i++) {
            final float fade = streaks.fade(i, partialTick);
            if (fade <= 0F) {
                continue;
            }
            final float x = (float) (streaks.x[i] - cam.x);
            // Only y is interpolated; x and z are used as stored.
            final float y = (float) (Mth.lerp(partialTick, streaks.prevY[i], streaks.y[i]) - cam.y);
            final float z = (float) (streaks.z[i] - cam.z);
            // The trail's top is interpolated like the drop.
            final float top =
                    (float) (Mth.lerp(partialTick, streaks.prevTrailTop[i], streaks.trailTop[i]) - cam.y);
            final byte face = streaks.face[i];
            final int light = streaks.light[i];
            final float size = streaks.size[i];

            final float beadHalf = STREAK_BEAD_MIN_HALF_SIZE + STREAK_BEAD_HALF_SIZE_RANGE * size;
            final float beadAlpha = STREAK_BEAD_ALPHA * fade;
            cornerTinted(buffer, face, x, y, z, -beadHalf, -beadHalf, NO_TEXTURE, NO_TEXTURE, rainColor.red(), rainColor.green(), rainColor.blue(), beadAlpha, light);
            cornerTinted(buffer, face, x, y, z, beadHalf, -beadHalf, NO_TEXTURE, NO_TEXTURE, rainColor.red(), rainColor.green(), rainColor.blue(), beadAlpha, light);
            cornerTinted(buffer, face, x, y, z, beadHalf, beadHalf, NO_TEXTURE, NO_TEXTURE, rainColor.red(), rainColor.green(), rainColor.blue(), beadAlpha, light);
            cornerTinted(buffer, face, x, y, z, -beadHalf, beadHalf, NO_TEXTURE, NO_TEXTURE, rainColor.red(), rainColor.green(), rainColor.blue(), beadAlpha, light);

            // The trail needs room between the bead's top edge and the trail top. The negated test
            // also skips a NaN length.
            final float length = top - y - beadHalf;
            if (!(length > 0F)) {
                continue;
            }
            // A narrower ribbon above the bead, fading out toward its top.
            final float trailAlpha = beadAlpha * STREAK_TRAIL_ALPHA;
            final float outer = beadHalf * STREAK_TRAIL_WIDTH;
            cornerTinted(buffer, face, x, y, z, -outer, beadHalf, NO_TEXTURE, NO_TEXTURE, rainColor.red(), rainColor.green(), rainColor.blue(), trailAlpha, light);
            cornerTinted(buffer, face, x, y, z, outer, beadHalf, NO_TEXTURE, NO_TEXTURE, rainColor.red(), rainColor.green(), rainColor.blue(), trailAlpha, light);
            // The far end has alpha zero, so the trail fades out toward its top.
            cornerTinted(buffer, face, x, y, z, outer, beadHalf + length, NO_TEXTURE, NO_TEXTURE, rainColor.red(), rainColor.green(), rainColor.blue(), 0F, light);
            cornerTinted(buffer, face, x, y, z, -outer, beadHalf + length, NO_TEXTURE, NO_TEXTURE, rainColor.red(), rainColor.green(), rainColor.blue(), 0F, light);
        }
    }

    /**
     * One corner of a quad in its face's plane: faces 1 and 2 lie across x, faces 3 and 4 across z,
     * and the rest lie flat.
     */
    private static VertexConsumer cornerTinted(
            final BufferBuilder buffer,
            final byte face,
            final float baseX,
            final float baseY,
            final float baseZ,
            final float u,
            final float v,
            final float tu,
            final float tv,
            final float red,
            final float green,
            final float blue,
            final float alpha,
            final int light) {
        // The face numbers come from Landings.face. Faces 1 and 2 (west, east) lie in a plane of
        // fixed x with u along z. Faces 3 and 4 (north, south) lie in a plane of fixed z with u
        // along x. Any other value lies flat, with v along z.
        return switch (face) {
            case 1, 2 -> buffer.addVertex(baseX, baseY + v, baseZ + u)
                    .setUv(tu, tv)
                    .setColor(red, green, blue, alpha)
                    .setLight(light);
            case 3, 4 -> buffer.addVertex(baseX + u, baseY + v, baseZ)
                    .setUv(tu, tv)
                    .setColor(red, green, blue, alpha)
                    .setLight(light);
            default -> buffer.addVertex(baseX + u, baseY, baseZ + v)
                    .setUv(tu, tv)
                    .setColor(red, green, blue, alpha)
                    .setLight(light);
        };
    }

    private static VertexConsumer corner(
            final BufferBuilder buffer,
            final byte face,
            final float baseX,
            final float baseY,
            final float baseZ,
            final float u,
            final float v,
            final float tu,
            final float tv,
            final float alpha,
            final int light) {
        return cornerTinted(buffer, face, baseX, baseY, baseZ, u, v, tu, tv, 1F, 1F, 1F, alpha, light);
    }

    /**
     * Writes the damp spots as flat quads on the surface. With {@code darkening} they are white,
     * otherwise a dark tint.
     */
    static void build(
            final DampSpots spots,
            final BufferBuilder buffer,
            final Vec3 cam,
            final float partialTick,
            final TextureAtlasSprite sprite,
            final boolean darkening) {
        // darkness is written as the vertex alpha; with darkening the tint is white.
        final float red = darkening ? 1F : DAMP_RED;
        final float green = darkening ? 1F : DAMP_GREEN;
        final float blue = darkening ? 1F : DAMP_BLUE;
        final float u0 = sprite.getU0();
        final float v0 = sprite.getV0();
        final float u1 = sprite.getU1();
        final float v1 = sprite.getV1();
        for (int i = 0; i < spots.count; i++) {
            final float darkness = spots.darkness(i, partialTick);
            if (darkness <= 0F) {
                continue;
            }
            final float x = (float) (spots.x[i] - cam.x);
            final float y = (float) (spots.y[i] - cam.y);
            final float z = (float) (spots.z[i] - cam.z);
            // The spot's corners; the others follow by quarter turns.
            final float cornerX = spots.cornerX[i];
            final float cornerZ = spots.cornerZ[i];
            // A quarter turn of (cornerX, cornerZ) gives (-cornerZ, cornerX). The four vertices
            // are the corner and its three quarter turns.
            buffer.addVertex(x + cornerX, y, z + cornerZ).setUv(u0, v0).setColor(red, green, blue, darkness);
            buffer.addVertex(x - cornerZ, y, z + cornerX).setUv(u0, v1).setColor(red, green, blue, darkness);
            buffer.addVertex(x - cornerX, y, z - cornerZ).setUv(u1, v1).setColor(red, green, blue, darkness);
            buffer.addVertex(x + cornerZ, y, z - cornerX).setUv(u1, v0).setColor(red, green, blue, darkness);
        }
    }
}
