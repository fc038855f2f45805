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
 * Turns the drop field, the snow flecks, the window streaks and the damp spots into quads
 * (4 vertices each). Positions are written relative to the camera's exact position, so no
 * coordinate is a big world number. Spots are flat on the ground, in world orientation.
 */
final class PrecipitationRenderer {

    /** Rain streak length, before scaling. */
    static final float RAIN_MIN_LENGTH = 0.35F;
    /**
     * The length runs from 0.35 at dropSize 0 to 1.0 at dropSize 1, before scaling.
     */
    static final float RAIN_LENGTH_RANGE = 0.65F;

    /** Rain streak half width, before scaling. */
    static final float RAIN_MIN_HALF_WIDTH = 0.015F;
    /**
     * The half width runs from 0.015 at size 0 to 0.03 at size 1.
     */
    static final float RAIN_HALF_WIDTH_RANGE = 0.015F;

    /** Rain opacity. */
    static final float RAIN_MIN_ALPHA = 0.25F;
    /**
     * The opacity runs from 0.25 at size 0 to 0.5 at size 1.
     */
    static final float RAIN_ALPHA_RANGE = 0.25F;

    /** Snowflake half size, before scaling. */
    static final float SNOW_MIN_HALF_SIZE = 0.05F;
    /**
     * The half size runs from 0.05 at size 0 to 0.12 at size 1.
     */
    static final float SNOW_HALF_SIZE_RANGE = 0.07F;

    /** Snowflake opacity. */
    static final float SNOW_ALPHA = 0.9F;

    /** Factor of the snowflakes' extra turn within a frame. */
    static final float SNOW_SPIN = 0.25F;

    /** Dust mote half size. */
    static final float DUST_MIN_HALF_SIZE = 0.5F;
    /**
     * The half size runs from 0.5 at size 0 to 1.1 at size 1.
     */
    static final float DUST_HALF_SIZE_RANGE = 0.6F;

    /** Dust mote opacity. */
    static final float DUST_ALPHA = 0.22F;

    /** How far the mote's tint is pulled toward white. */
    static final float DUST_PALENESS = 0.25F;

    /** Factor of the dust motes' extra turn within a frame. */
    static final float DUST_SPIN = 0.1F;

    /** Extra margin added past the farthest reach of a particle, in blocks. */
    static final float BEHIND_SPARE = 0.9F;

    /** Share of the radius beyond which drops start to be thinned. */
    static final float THIN_FROM_SHARE = 1.0F / 3.0F;

    /** ... and the share of drops still drawn at the very edge, so the field does not stop short. */
    static final float THIN_KEEP_AT_EDGE = 0.2F;

    /** Width of the soft zone over which a thinned drop fades out. */
    static final float THIN_FADE = 0.1F;

    /** UV written on quads that sample no texture. */
    static final float NO_TEXTURE = -1F;

    /** Width of the band, in blocks, over which drops fade near the field's radius. */
    static final float EDGE_FADE = 2F;

    /** Half size of a window bead. */
    static final float STREAK_BEAD_MIN_HALF_SIZE = 0.018F;

    /**
     * The bead half size runs from 0.018 at size 0 to 0.035 at size 1.
     */
    static final float STREAK_BEAD_HALF_SIZE_RANGE = 0.017F;

    /** Opacity of a window bead. */
    static final float STREAK_BEAD_ALPHA = 0.6F;

    /** Width of the trail above a bead, as a share of the bead's half size. */
    static final float STREAK_TRAIL_WIDTH = 0.45F;

    /** Opacity of the trail's lower edge, as a share of the bead's; it fades to nothing at the top. */
    static final float STREAK_TRAIL_ALPHA = 0.5F;

    /** Damp spot colour when the spots are not drawn for a darkening blend. */
    static final float DAMP_RED = 0.08F;

    static final float DAMP_GREEN = 0.08F;

    static final float DAMP_BLUE = 0.1F;

    /**
     * Holds only static helpers and is not instantiated.
     */
    private PrecipitationRenderer() {
    }

    /**
     * The camera as the quads need it: its world position (to move positions to local) and its
     * left, up and look axes.
     */
    record View(Vec3 position, Vector3f left, Vector3f up, Vector3f look) {

        /**
         * The camera axes at rest: looking down -z, with up +y and left -x. Rotating them by the
         * camera's rotation gives its world axes.
         */
        private static final Vector3fc FORWARDS = new Vector3f(0.0F, 0.0F, -1.0F);
        private static final Vector3fc UP = new Vector3f(0.0F, 1.0F, 0.0F);
        private static final Vector3fc LEFT = new Vector3f(-1.0F, 0.0F, 0.0F);

        static View of(final Camera camera) {
            // Each axis is rotated into a fresh vector, leaving the shared constants unchanged.
            final Quaternionf rotation = camera.rotation();
            return new View(
                    camera.getPosition(),
                    LEFT.rotate(rotation, new Vector3f()),
                    UP.rotate(rotation, new Vector3f()),
                    FORWARDS.rotate(rotation, new Vector3f()));
        }
    }

    /**
     * Does this field contribute to that pass? Dust goes into its own pass; rain and snow share
     * the other.
     */
    static boolean hasAny(final PrecipitationField field, final boolean dustOnly) {
        final PrecipitationField.Drops d = field.drops();
        // The dust pass needs at least one dust drop; the other pass needs at least one drop that
        // is not dust.
        return d.count > 0 && (dustOnly ? d.dustCount > 0 : d.dustCount < d.count);
    }

    /**
     * Writes every drop of the requested family as a quad. Positions are written relative to the
     * camera.
     */
    static void build(
            final PrecipitationField field,
            final BufferBuilder builder,
            final View view,
            final float partialTick,
            final boolean dustOnly,
            final List<Snowflakes.Flake> snowflakes,
            final int largest,
            final TextureAtlasSprite[] dust,
            final DropScales scales,
            final RainColor rainColor) {
        final PrecipitationField.Drops d = field.drops();
        final Vec3 cam = view.position();
        final Vector3f left = view.left();
        final Vector3f up = view.up();
        final Vector3f look = view.look();
        final float radius = field.radius();
        final float margin = behindMargin(scales);

        // Extra turn within the frame, added to each particle's own spin.
        final float snowTurn = partialTick * PrecipitationField.SNOW_SWAY_RATE * SNOW_SPIN;
        // The turn grows from 0 at the start of a tick to rate times factor at its end, so
        // particles keep turning between ticks.
        final float snowCos = Mth.cos(snowTurn);
        final float snowSin = Mth.sin(snowTurn);
        final float dustTurn = partialTick * PrecipitationField.DUST_TURBULENCE_RATE * DUST_SPIN;
        final float dustCos = Mth.cos(dustTurn);
        final float dustSin = Mth.sin(dustTurn);

        for (int i = 0; i < d.count; i++) {
            // Kind 2 is dust, 1 is snow, anything else is rain.
            if ((d.kind[i] == PrecipitationField.DUST) != dustOnly) {
                continue;
            }

            // Interpolated between the last two tick positions. The camera is subtracted while
            // still in double, so the float keeps its precision far from the origin.
            final float x = (float) (Mth.lerp(partialTick, d.prevX[i], d.x[i]) - cam.x);
            final float y = (float) (Mth.lerp(partialTick, d.prevY[i], d.y[i]) - cam.y);
            final float z = (float) (Mth.lerp(partialTick, d.prevZ[i], d.z[i]) - cam.z);

            // A particle whose centre is behind the camera plane can still reach into view, so
            // only those farther back than the margin are skipped.
            if (isBehind(x, y, z, look, margin)) {
                continue;
            }

            // Horizontal distance from the camera.
            final float distance = Mth.sqrt(x * x + z * z);

            // The drop's own fade, times a fade near the edge of the field.
            float alpha = field.fade(i, partialTick)
                    * Mth.clamp((radius - distance) / EDGE_FADE, 0F, 1F);
            // Rain and snow are thinned out toward the edge of the field.
            if (!dustOnly) {
                alpha *= thinned(d.thinning[i], distance, radius);
            }

            // Past the radius the edge factor is 0; within EDGE_FADE of it drops fade, so radius
            // 30 and distance 29 give 0.5. Skipping here means fully faded drops add no vertices.
            if (alpha <= 0F) {
                continue;
            }

            final int light = d.light[i];
            if (d.kind[i] == PrecipitationField.DUST) {
                // When any dust is drawn, the dust array must hold at least one sprite.
                final TextureAtlasSprite sprite = dust[field.variant(i, dust.length)];

                final float size = DUST_MIN_HALF_SIZE + DUST_HALF_SIZE_RANGE * field.dustSize(i);
                // Angle sum: the cos and sin of the stored spin plus the frame turn, without
                // calling trig per particle.
                final float cos = d.spinCos[i] * dustCos - d.spinSin[i] * dustSin;
                final float sin = d.spinSin[i] * dustCos + d.spinCos[i] * dustSin;

                // The dust's colour, paled toward white.
                final int c = d.color[i];
                // The channels come from bits 16-23, 8-15 and 0-7. Paling maps 0 to 0.25 and
                // leaves 255 at 1.
                final float r =
                        Mth.lerp(DUST_PALENESS, (c >> 16 & 0xFF) / 255F, 1F);
                final float g =
                        Mth.lerp(DUST_PALENESS, (c >> 8 & 0xFF) / 255F, 1F);
                final float b =
                        Mth.lerp(DUST_PALENESS, (c & 0xFF) / 255F, 1F);

                billboard(
                        builder,
                        x, y, z,
                        left, up,
                        cos, sin, size,
                        sprite.getU0(),
                        sprite.getV0(),
                        sprite.getU1(),
                        sprite.getV1(),
                        r, g, b, DUST_ALPHA * alpha,
                        light);
            } else if (d.kind[i] == PrecipitationField.SNOW) {
                final float a = SNOW_ALPHA * alpha;

                // The flake's own spin plus the frame's extra turn.
                final float cos = d.spinCos[i] * snowCos - d.spinSin[i] * snowSin;
                final float sin = d.spinSin[i] * snowCos + d.spinCos[i] * snowSin;

                float size = (SNOW_MIN_HALF_SIZE + SNOW_HALF_SIZE_RANGE * field.snowSize(i)) * scales.snow();

                // Without flake sprites, a plain white square is drawn with the no-texture UV.
                if (snowflakes.isEmpty()) {
                    billboard(
                            builder,
                            x, y, z,
                            left, up,
                            cos, sin, size,
                            NO_TEXTURE, NO_TEXTURE, NO_TEXTURE, NO_TEXTURE,
                            1F, 1F, 1F, a,
                            light);
                } else {
                    final Snowflakes.Flake flake = snowflakes.get(field.variant(i, snowflakes.size()));
                    // Smaller flake sprites draw smaller: a sprite of size 8 with largest 16
                    // halves the quad. The int ratio is taken in float.
                    size *= (float) flake.size() / largest;
                    billboard(
                            builder,
                            x, y, z,
                            left, up,
                            cos, sin, size,
                            flake.u0(), flake.v0(), flake.u1(), flake.v1(),
                            1F, 1F, 1F, a,
                            light);
                }
            } else {
                final float dropSize = field.rainSize(i);
                final float length = rainLength(dropSize, scales.rain());
                final float halfWidth = rainHalfWidth(dropSize, scales.rain());

                // The wind tilts the drop: the fall direction is (windX, -speed, windZ).
                float vx = d.windX[i];
                // Negated because the drop falls downward.
                float vy = -d.speed[i];
                float vz = d.windZ[i];
                // Normalised so that the length, width and cross product below come out in blocks.
                final float inverse = Mth.invSqrt(vx * vx + vy * vy + vz * vz);
                vx *= inverse;
                vy *= inverse;
                vz *= inverse;

                // The width axis faces the camera and is perpendicular to the fall.
                float sx = vy * z - vz * y;
                // With the line above and below, this is the cross product of the unit fall
                // direction with the camera-to-drop vector. It is perpendicular to both, so the
                // streak shows its full width to the eye whatever the wind tilt.
                float sy = vz * x - vx * z;
                float sz = vx * y - vy * x;
                final float across = sx * sx + sy * sy + sz * sz;
                // When the eye looks almost along the fall line, the cross product nears zero and
                // cannot be normalised, so the camera's left axis stands in. The test is on the
                // squared length.
                if (across > 1E-6F) {
                    final float scale = halfWidth * Mth.invSqrt(across);
                    sx *= scale;
                    sy *= scale;
                    sz *= scale;
                } else {
                    sx = left.x() * halfWidth;
                    sy = left.y() * halfWidth;
                    sz = left.z() * halfWidth;
                }

                // The tail lies back along the fall direction, one length behind the head.
                final float tx = x - vx * length;
                final float ty = y - vy * length;
                final float tz = z - vz * length;

                // Ranges from 0.25 at dropSize 0 to 0.5 at dropSize 1, before the fades.
                final float a = (RAIN_MIN_ALPHA + RAIN_ALPHA_RANGE * dropSize) * alpha;

                // The head is opaque, the tail fades to nothing.
                builder.addVertex(x - sx, y - sy, z - sz)
                        .setUv(NO_TEXTURE, NO_TEXTURE)
                        .setColor(rainColor.red(), rainColor.green(), rainColor.blue(), a)
                        .setLight(light);
                builder.addVertex(tx - sx, ty - sy, tz - sz)
                        .setUv(NO_TEXTURE, NO_TEXTURE)
                        .setColor(rainColor.red(), rainColor.green(), rainColor.blue(), 0F)
                        .setLight(light);
                builder.addVertex(tx + sx, ty + sy, tz + sz)
                        .setUv(NO_TEXTURE, NO_TEXTURE)
                        .setColor(rainColor.red(), rainColor.green(), rainColor.blue(), 0F)
                        .setLight(light);
                builder.addVertex(x + sx, y + sy, z + sz)
                        .setUv(NO_TEXTURE, NO_TEXTURE)
                        .setColor(rainColor.red(), rainColor.green(), rainColor.blue(), a)
                        .setLight(light);
            }
        }
    }

    /**
     * Share of the spawned drops that is drawn at this distance. Untouched up to a third of the
     * radius, then falling to {@link #THIN_KEEP_AT_EDGE} at the edge, and never to zero.
     */
    static float shareDrawn(final float distance, final float radius) {
        // Example with radius 30: thinning starts at 10, the share is 0.6 at 20, and it stays 0.2
        // from 30 on. This needs a positive radius, since the span divides by two thirds of it.
        final float from = radius * THIN_FROM_SHARE;
        final float across = (distance - from) / (radius - from);
        return Mth.lerp(Mth.clamp(across, 0F, 1F), 1F, THIN_KEEP_AT_EDGE);
    }

    /**
     * The share of this drop's opacity that appears at this distance, with a soft zone of
     * {@link #THIN_FADE} rather than a hard step.
     */
    static float thinned(final float thinning, final float distance, final float radius) {
        // A drop is fully drawn while its thinning value is at most the share drawn, then fades
        // out over the next 0.1. With share 0.6, thinning 0.55 gives 1, 0.65 gives 0.5, and 0.7 or
        // more gives 0.
        return Mth.clamp(
                (shareDrawn(distance, radius) - thinning) / THIN_FADE + 1F, 0F, 1F);
    }

    /** Length of a scaled rain drop, in blocks. */
    static float rainLength(final float dropSize, final float scale) {
        return (RAIN_MIN_LENGTH + RAIN_LENGTH_RANGE * dropSize) * scale;
    }

    /**
     * Half width of a drop, in blocks. When scaled up (scale over 1) the width grows with the
     * square root of the scale.
     */
    static float rainHalfWidth(final float dropSize, final float scale) {
        // Scale 4 doubles the width, while scales below 1 leave it unscaled, so shrunk drops keep
        // their width. At dropSize 1 and scale 4: 0.03 × 2 = 0.06.
        return (RAIN_MIN_HALF_WIDTH + RAIN_HALF_WIDTH_RANGE * dropSize) * Mth.sqrt(Math.max(scale, 1F));
    }

    /** How far past its plane a particle can reach: the longest drop, the widest flake or mote. */
    static float behindMargin(final DropScales scales) {
        final float dust = DUST_MIN_HALF_SIZE + DUST_HALF_SIZE_RANGE;
        final float rain = rainLength(1F, scales.rain());
        final float snow = (SNOW_MIN_HALF_SIZE + SNOW_HALF_SIZE_RANGE) * scales.snow();
        // Dust sizes are not scaled. With both scales at 1, dust reaches 1.1, rain 1.0 and snow
        // 0.12, so the margin is 2.0.
        return Math.max(dust, Math.max(rain, snow)) + BEHIND_SPARE;
    }

    /** Is this point farther than {@code margin} behind the plane through the camera? */
    static boolean isBehind(
            final float x,
            final float y,
            final float z,
            final Vector3f look,
            final float margin) {
        // The dot product with the look axis is the signed distance in front of the camera plane.
        return x * look.x() + y * look.y() + z * look.z() < -margin;
    }

    private static void billboard(
            final BufferBuilder builder,
            final float x,
            final float y,
            final float z,
            final Vector3f left,
            final Vector3f up,
            final float turnCos,
            final float turnSin,
            final float halfSize,
            final float u0,
            final float v0,
            final float u1,
            final float v1,
            final float r,
            final float g,
            final float b,
            final float a,
            final int light) {
        // The camera's left and up axes, turned by the given angle and scaled to the half size.
        final float cos = turnCos * halfSize;
        final float sin = turnSin * halfSize;
        // The half size is folded into cos and sin, so a and b come out already scaled. They are
        // the left and up axes turned by the same angle, so they stay perpendicular and equal in
        // length.
        final float ax = left.x() * cos + up.x() * sin;
        final float ay = left.y() * cos + up.y() * sin;
        final float az = left.z() * cos + up.z() * sin;
        final float bx = up.x() * cos - left.x() * sin;
        final float by = up.y() * cos - left.y() * sin;
        final float bz = up.z() * cos - left.z() * sin;

        // With no turn, u1 lands on the right-hand side and v1 at the bottom, so the sprite shows
        // upright.
        builder.addVertex(x - ax - bx, y - ay - by, z - az - bz).setUv(u1, v1).setColor(r, g, b, a).setLight(light);
        builder.addVertex(x - ax + bx, y - ay + by, z - az + bz).setUv(u1, v0).setColor(r, g, b, a).setLight(light);
        builder.addVertex(x + ax + bx, y + ay + by, z + az + bz).setUv(u0, v0).setColor(r, g, b, a).setLight(light);
        builder.addVertex(x + ax - bx, y + ay - by, z + az - bz).setUv(u0, v1).setColor(r, g, b, a).setLight(light);
    }

    /** Writes the snow flecks that landed on a block face and have not yet melted. */
    static void build(
            final SnowFlecks flecks,
            final BufferBuilder builder,
            final Vec3 cam,
            final float partialTick,
            final List<Snowflakes.Flake> snowflakes,
            final int largest,
            final float scale) {
        for (int i = 0; i < flecks.count; i++) {
            final float remaining = flecks.remaining(i, partialTick);
            if (remaining <= 0F) {
                continue;
            }

            // Flecks are not interpolated, since their positions stay fixed.
            final float x = (float) (flecks.x[i] - cam.x);
            final float y = (float) (flecks.y[i] - cam.y);
            final float z = (float) (flecks.z[i] - cam.z);

            // Shrinks as it melts.
            float half = (SNOW_MIN_HALF_SIZE + SNOW_HALF_SIZE_RANGE * flecks.size[i]) * scale;
            half *= SnowFlecks.sizeFor(remaining);

            float u0 = NO_TEXTURE;
            float v0 = NO_TEXTURE;
            float u1 = NO_TEXTURE;
            float v1 = NO_TEXTURE;
            if (!snowflakes.isEmpty()) {
                // The variant is scaled by the list size and clamped, so a value of 1 or more
                // still picks the last sprite and a negative one the first. With 4 sprites, 0.5
                // picks index 2.
                final int variant =
                        Mth.clamp((int) (flecks.variant[i] * snowflakes.size()), 0, snowflakes.size() - 1);
                final Snowflakes.Flake flake = snowflakes.get(variant);
                half *= (float) flake.size() / largest;
                u0 = flake.u0();
                v0 = flake.v0();
                u1 = flake.u1();
                v1 = flake.v1();
            }

            final float a = SNOW_ALPHA * remaining;
            final float white = 1F;

            final int light = flecks.light[i];

            // The half diagonal, turned by the fleck's angle; the other corners follow by
            // quarter turns, so the shape stays a square whatever the angle.
            final float corner = half * Mth.SQRT_OF_TWO;
            // A square of half side h has its corners h√2 from its centre, so 0.1 gives 0.1414.
            // Mapping (u, v) to (-v, u) is a quarter turn.
            final float cu = flecks.turnCos[i] * corner;
            final float cv = flecks.turnSin[i] * corner;

            final byte face = flecks.face[i];
            fleckCorner(builder, face, x, y, z, cu, cv).setUv(u0, v0).setColor(white, white, white, a).setLight(light);
            fleckCorner(builder, face, x, y, z, -cv, cu)
                    .setUv(u0, v1)
                    .setColor(white, white, white, a)
                    .setLight(light);
            fleckCorner(builder, face, x, y, z, -cu, -cv)
                    .setUv(u1, v1)
                    .setColor(white, white, white, a)
                    .setLight(light);
            fleckCorner(builder, face, x, y, z, cv, -cu)
                    .setUv(u1, v0)
                    .setColor(white, white, white, a)
                    .setLight(light);
        }
    }

    /** Writes the water beads on window faces, each with a fading trail above it. */
    static void build(WindowStreaks streaks, BufferBuilder builder, Vec3 cam, float partialTick,
                      RainColor rainColor) {
        for (int i = 0; i < streaks.count; i++) {
            float fade = streaks.fade(i, partialTick);
            if (fade <= 0F) {
                continue;
            }
            float x = (float) (streaks.x[i] - cam.x);
            // Only the height is interpolated, so beads move only up or down the pane.
            float y = (float) (Mth.lerp(partialTick, streaks.prevY[i], streaks.y[i]) - cam.y);
            float z = (float) (streaks.z[i] - cam.z);
            float trailTop =
                    (float) (Mth.lerp(partialTick, streaks.prevTrailTop[i], streaks.trailTop[i]) - cam.y);
            byte face = streaks.face[i];
            int light = streaks.light[i];
            float half = STREAK_BEAD_MIN_HALF_SIZE + STREAK_BEAD_HALF_SIZE_RANGE * streaks.size[i];
            float a = STREAK_BEAD_ALPHA * fade;

            // The bead.
            fleckCorner(builder, face, x, y, z, -half, -half).setUv(NO_TEXTURE, NO_TEXTURE)
                    .setColor(rainColor.red(), rainColor.green(), rainColor.blue(), a)
                    .setLight(light);
            fleckCorner(builder, face, x, y, z, half, -half).setUv(NO_TEXTURE, NO_TEXTURE)
                    .setColor(rainColor.red(), rainColor.green(), rainColor.blue(), a)
                    .setLight(light);
            fleckCorner(builder, face, x, y, z, half, half).setUv(NO_TEXTURE, NO_TEXTURE)
                    .setColor(rainColor.red(), rainColor.green(), rainColor.blue(), a)
                    .setLight(light);
            fleckCorner(builder, face, x, y, z, -half, half).setUv(NO_TEXTURE, NO_TEXTURE)
                    .setColor(rainColor.red(), rainColor.green(), rainColor.blue(), a)
                    .setLight(light);

            // The trail: narrower than the bead, fading to nothing at its top.
            float trail = trailTop - y - half;
            // The trail runs from the bead's top edge to the trail top. Nothing is drawn unless
            // the top is above the bead.
            if (trail > 0F) {
                // With a half size of 0.03, the trail is 0.0135 wide on each side.
                float w = half * STREAK_TRAIL_WIDTH;
                float ta = a * STREAK_TRAIL_ALPHA;
                fleckCorner(builder, face, x, y, z, -w, half).setUv(NO_TEXTURE, NO_TEXTURE)
                        .setColor(rainColor.red(), rainColor.green(), rainColor.blue(), ta)
                        .setLight(light);
                fleckCorner(builder, face, x, y, z, w, half).setUv(NO_TEXTURE, NO_TEXTURE)
                        .setColor(rainColor.red(), rainColor.green(), rainColor.blue(), ta)
                        .setLight(light);
                fleckCorner(builder, face, x, y, z, w, half + trail).setUv(NO_TEXTURE, NO_TEXTURE)
                        .setColor(rainColor.red(), rainColor.green(), rainColor.blue(), 0F)
                        .setLight(light);
                fleckCorner(builder, face, x, y, z, -w, half + trail).setUv(NO_TEXTURE, NO_TEXTURE)
                        .setColor(rainColor.red(), rainColor.green(), rainColor.blue(), 0F)
                        .setLight(light);
            }
        }
    }

    /**
     * One corner of a quad in the plane of its face, offset by (u, v) within that plane. The top
     * face lies horizontal; a wall is vertical, with v running up it.
     */
    private static VertexConsumer fleckCorner(
            final BufferBuilder builder,
            final byte face,
            final float x,
            final float y,
            final float z,
            final float u,
            final float v) {
        // East and west faces lie in the y-z plane with u along z, and north and south in the x-y
        // plane with u along x. Any other face, the top included, lies flat with v along z.
        return switch (face) {
            case SnowFlecks.FACE_WEST, SnowFlecks.FACE_EAST -> builder.addVertex(x, y + v, z + u);
            case SnowFlecks.FACE_NORTH, SnowFlecks.FACE_SOUTH -> builder.addVertex(x + u, y + v, z);
            default -> builder.addVertex(x + u, y, z + v);
        };
    }

    /**
     * Writes the spots as flat quads on the ground, in world orientation.
     *
     * @param darkening True to draw the spots white for a darkening blend, false to colour them
     *                  with the damp colour.
     */
    static void build(
            final DampSpots spots,
            final BufferBuilder builder,
            final Vec3 cam,
            final float partialTick,
            final TextureAtlasSprite sprite,
            final boolean darkening) {
        // The darkness goes into alpha; only the colour depends on the flag.
        final float r = darkening ? 1F : DAMP_RED;
        final float g = darkening ? 1F : DAMP_GREEN;
        final float b = darkening ? 1F : DAMP_BLUE;
        final float u0 = sprite.getU0();
        final float u1 = sprite.getU1();
        final float v0 = sprite.getV0();
        final float v1 = sprite.getV1();

        for (int i = 0; i < spots.count; i++) {
            // The darkness serves as opacity, so a spot with none left is skipped.
            final float a = spots.darkness(i, partialTick);
            if (a <= 0F) {
                continue;
            }
            final float x = (float) (spots.x[i] - cam.x);
            final float y = (float) (spots.y[i] - cam.y);
            final float z = (float) (spots.z[i] - cam.z);
            // The stored corner is the first corner's offset from the centre; the other three are
            // quarter turns of it.
            final float cx = spots.cornerX[i];
            final float cz = spots.cornerZ[i];

            // The corners follow each other by quarter turns around the centre.
            builder.addVertex(x + cx, y, z + cz).setUv(u0, v0).setColor(r, g, b, a);
            builder.addVertex(x - cz, y, z + cx).setUv(u0, v1).setColor(r, g, b, a);
            builder.addVertex(x - cx, y, z - cz).setUv(u1, v1).setColor(r, g, b, a);
            builder.addVertex(x + cz, y, z - cx).setUv(u1, v0).setColor(r, g, b, a);
        }
    }
}
