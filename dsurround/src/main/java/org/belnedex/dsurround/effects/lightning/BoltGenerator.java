package org.belnedex.dsurround.effects.lightning;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

import org.belnedex.dsurround.lib.random.IRandomizer;

/**
 * Grows storm bolts as displaced geometry: a main polyline plus branch
 * tracks, each point carrying its arrival along the bolt measured in
 * main-stroke lengths.
 */
public final class BoltGenerator {

	/** Largest sideways push of a midpoint, as a fraction of the segment length. */
	static final float ROUGHNESS = 0.2F;
	/** Strokes no longer than this stay straight. */
	static final float FINEST = 2.5F;
	/** Upper bound on midpoint splits per stroke. */
	static final int MAX_SPLITS = 7;
	/** Point budget; no further branches are added once a bolt reaches it. */
	static final int MAX_POINTS = 1500;

	/**
	 * Forks are drawn only from roughly the first 85% of the parent's points, so branches leave
	 * before its far end.
	 */
	private static final float FORK_REACH = 0.85F;

	private BoltGenerator() {
	}

	/** A cloud-to-ground strike; branches always bend downward. */
	public static BoltShape groundStrike(final float dx, final float dy, final float dz, final float intensity, final IRandomizer random) {
		return build(dx, dy, dz, intensity, true, random);
	}

	/** Forked in-cloud branching; branches spread mostly horizontally. */
	public static BoltShape spider(final float dx, final float dy, final float dz, final float intensity, final IRandomizer random) {
		return build(dx, dy, dz, intensity, false, random);
	}

	/** Deeper branch levels for a stronger strike; always at least one. */
	static int maxDepth(final float intensity) {
		// Intensity 0 gives 1, 0.5 gives 2, and 1.0 gives 3, because the scaled value is capped at
		// 2 before adding 1.
		return 1 + Mth.clamp((int) (Mth.clamp(intensity, 0F, 1F) * 3F), 0, 2);
	}

	/** Branches off the main stroke for the given storm intensity. */
	static float mainBranches(final float intensity) {
		// Intensity 0 gives 2, 0.5 gives 6, and 1.0 gives 10.
		return Mth.lerp(Mth.clamp(intensity, 0F, 1F), 2F, 10F);
	}

	/** Sub-branches off a branch; deeper levels get fewer. */
	static float subBranches(final float intensity, final int depth) {
		// At full intensity this gives 3 at depth 1 and 1.5 at depth 2; depth is never 0 here.
		return Mth.clamp(intensity, 0F, 1F) * 3F / depth;
	}

	private static BoltShape build(final float dx, final float dy, final float dz, final float intensity, final boolean downward, final IRandomizer random) {

		final var channels = new ArrayList<BoltShape.Channel>();
		final var mainPoints = line(0, 0, 0, dx, dy, dz, random);
		final var mainLength = pathLength(mainPoints);
		final var main = new BoltShape.Channel(mainPoints, arrivals(mainPoints, 0, mainLength), 0);
		channels.add(main);

		// Jitters the count by ±40%, then rounds stochastically so fractional counts average out.
		final var count = round(mainBranches(intensity) * random.nextFloat(0.6F, 1.4F), random);
		addBranches(channels, main, count, mainLength, intensity, maxDepth(intensity), downward, random);

		return new BoltShape(channels);
	}

	private static void addBranches(final List<BoltShape.Channel> channels, final BoltShape.Channel parent, final int count, final float mainLength,
									final float intensity, final int maxDepth, final boolean downward, final IRandomizer random) {

		final var n = parent.size();
		// A fork needs a neighbour on each side for the tangent, so the parent needs at least
		// three points.
		if (n < 3)
			return;

		final var parentLength = pathLength(parent.points());

		for (int b = 0; b < count; b++) {
			// The budget is checked before each branch, so a bolt can overshoot by up to one
			// line's 129 points.
			if (pointCount(channels) >= MAX_POINTS)
				return;

			// Pick a fork point on the parent, away from its far end
			final var at = 1 + random.nextInt(Math.max(1, (int) ((n - 1) * FORK_REACH) - 1));

			// Tangent at the fork point: the chord across its neighbours
			var tx = parent.x(at + 1) - parent.x(at - 1);
			var ty = parent.y(at + 1) - parent.y(at - 1);
			var tz = parent.z(at + 1) - parent.z(at - 1);
			final var tl = Mth.sqrt(tx * tx + ty * ty + tz * tz);
			// A degenerate tangent skips this branch, but it still counts toward the branch count.
			if (tl < 0.0001F)
				continue;
			tx /= tl;
			ty /= tl;
			tz /= tl;

			// Rotate the tangent toward a random side by up to ~50 degrees
			final var side = perpendicular(tx, ty, tz, random);
			// The angle is in radians, roughly 20 to 52 degrees.
			final var angle = random.nextFloat(0.35F, 0.9F);
			final var cos = Mth.cos(angle);
			final var sin = Mth.sin(angle);
			var bx = tx * cos + side[0] * sin;
			var by = ty * cos + side[1] * sin;
			var bz = tz * cos + side[2] * sin;

			// After the clamp the vector is no longer unit length; it is renormalised below.
			if (downward) {
				// Ground strikes bend toward the surface; in-cloud forks stay near level
				by = Math.min(by, -0.25F);
			} else {
				final var horizontal = Mth.sqrt(bx * bx + bz * bz);
				// A near-vertical direction has no usable heading, so a random horizontal heading
				// is used instead.
				if (horizontal < 0.1F) {
					final var spin = random.nextFloat() * Mth.TWO_PI;
					bx = Mth.cos(spin);
					bz = Mth.sin(spin);
				} else {
					bx /= horizontal;
					bz /= horizontal;
				}
				by = Mth.clamp(by, -0.3F, 0.05F);
			}
			// bl is never zero: downward gives |by| ≥ 0.25, and otherwise the horizontal part is
			// unit length.
			final var bl = Mth.sqrt(bx * bx + by * by + bz * bz);
			bx /= bl;
			by /= bl;
			bz /= bl;

			// A fraction of the parent's length, but at least 5 blocks
			final var length = Math.max(5F, parentLength * random.nextFloat(0.15F, 0.45F));

			// Example: a 40-block parent gives branches of 6 to 18 blocks; the minimum is 5.
			final var sx = parent.x(at);
			final var sy = parent.y(at);
			final var sz = parent.z(at);
			final var points = line(sx, sy, sz, sx + bx * length, sy + by * length, sz + bz * length, random);
			// Arrival starts at the parent's value at the fork, so the branch's timing continues
			// from where it leaves.
			final var branch = new BoltShape.Channel(points, arrivals(points, parent.arrival()[at], mainLength), parent.depth() + 1);
			channels.add(branch);

			// The main stroke is depth 0, so first-level branches are depth 1.
			if (branch.depth() < maxDepth) {
				final var sub = round(subBranches(intensity, branch.depth()) * random.nextFloat(0.5F, 1.5F), random);
				addBranches(channels, branch, sub, mainLength, intensity, maxDepth, downward, random);
			}
		}
	}

	/** Midpoint-displaced polyline from (ax,ay,az) to (bx,by,bz), fixed endpoints, jittered interior. */
	static float[] line(final float ax, final float ay, final float az, final float bx, final float by, final float bz, final IRandomizer random) {
		final var dx = bx - ax;
		final var dy = by - ay;
		final var dz = bz - az;
		final var length = Mth.sqrt(dx * dx + dy * dy + dz * dz);

		// Example: length 40 gives ceil(log2 16) = 4 splits, so 16 pieces and 17 points. The cap
		// gives at most 129 points.
		final int splits = length <= FINEST ? 0
				: Mth.clamp(Mth.ceil(Math.log(length / FINEST) / Math.log(2D)), 0, MAX_SPLITS);
		// A power-of-two piece count makes every recursive halving land on an integer index.
		final var pieces = 1 << splits;

		final var points = new float[(pieces + 1) * 3];
		points[0] = ax;
		points[1] = ay;
		points[2] = az;
		points[pieces * 3] = bx;
		points[pieces * 3 + 1] = by;
		points[pieces * 3 + 2] = bz;
		// Both endpoints must be set first, because displacement reads them.
		displace(points, 0, pieces, random);
		return points;
	}

	private static void displace(final float[] points, final int i, final int j, final IRandomizer random) {
		// The interval has no interior point left to place.
		if (j - i < 2)
			return;

		final int m = (i + j) >>> 1;
		final var ax = points[i * 3];
		final var ay = points[i * 3 + 1];
		final var az = points[i * 3 + 2];
		final var bx = points[j * 3];
		final var by = points[j * 3 + 1];
		final var bz = points[j * 3 + 2];

		final var dx = bx - ax;
		final var dy = by - ay;
		final var dz = bz - az;
		final var length = Mth.sqrt(dx * dx + dy * dy + dz * dz);

		var nx = 0F;
		var ny = 0F;
		var nz = 0F;
		var push = 0F;
		// A zero-length segment gets its plain midpoint with no push.
		if (length > 0.0001F) {
			final var pn = perpendicular(dx / length, dy / length, dz / length, random);
			nx = pn[0];
			ny = pn[1];
			nz = pn[2];
			// The push lies within ±20% of this segment's length, so it shrinks with every
			// halving.
			push = length * ROUGHNESS * (random.nextFloat() * 2F - 1F);
		}

		points[m * 3] = (ax + bx) * 0.5F + nx * push;
		points[m * 3 + 1] = (ay + by) * 0.5F + ny * push;
		points[m * 3 + 2] = (az + bz) * 0.5F + nz * push;

		displace(points, i, m, random);
		displace(points, m, j, random);
	}

	/** Random unit vector perpendicular to (tx,ty,tz). */
	static float[] perpendicular(final float tx, final float ty, final float tz, final IRandomizer random) {
		// Assumes a unit tangent. A random vector is projected off the tangent; tries that end up
		// nearly parallel are retried.
		for (int tries = 0; tries < 4; tries++) {
			var rx = random.nextFloat() * 2F - 1F;
			var ry = random.nextFloat() * 2F - 1F;
			var rz = random.nextFloat() * 2F - 1F;
			final var along = rx * tx + ry * ty + rz * tz;
			rx -= along * tx;
			ry -= along * ty;
			rz -= along * tz;
			final var l = Mth.sqrt(rx * rx + ry * ry + rz * rz);
			if (l > 0.05F)
				return new float[]{rx / l, ry / l, rz / l};
		}
		// fallback: cross with the coordinate axis least parallel to the tangent
		final float[] axis = Math.abs(ty) < 0.9F ? new float[]{0, 1, 0} : new float[]{1, 0, 0};
		// With a unit tangent, the chosen axis is never near-parallel, so the cross product never
		// has zero length.
		final var cx = ty * axis[2] - tz * axis[1];
		final var cy = tz * axis[0] - tx * axis[2];
		final var cz = tx * axis[1] - ty * axis[0];
		final var l = Mth.sqrt(cx * cx + cy * cy + cz * cz);
		return new float[]{cx / l, cy / l, cz / l};
	}

	/** Arrival per point: the start value plus the distance travelled along the polyline, measured in main-stroke lengths. */
	static float[] arrivals(final float[] points, final float start, final float mainLength) {
		final var n = points.length / 3;
		final var arrival = new float[n];
		arrival[0] = start;
		// A zero main length makes every arrival equal start.
		final var scale = mainLength > 0F ? 1F / mainLength : 0F;
		for (int i = 1; i < n; i++) {
			final var dx = points[i * 3] - points[i * 3 - 3];
			final var dy = points[i * 3 + 1] - points[i * 3 - 2];
			final var dz = points[i * 3 + 2] - points[i * 3 - 1];
			arrival[i] = arrival[i - 1] + Mth.sqrt(dx * dx + dy * dy + dz * dz) * scale;
		}
		return arrival;
	}

	static float pathLength(final float[] points) {
		var length = 0F;
		for (int i = 3; i < points.length; i += 3) {
			final var dx = points[i] - points[i - 3];
			final var dy = points[i + 1] - points[i - 2];
			final var dz = points[i + 2] - points[i - 1];
			length += Mth.sqrt(dx * dx + dy * dy + dz * dz);
		}
		return length;
	}

	private static int pointCount(final List<BoltShape.Channel> channels) {
		var count = 0;
		for (final var c : channels)
			count += c.size();
		return count;
	}

	private static int round(final float value, final IRandomizer random) {
		// Stochastic rounding: 2.3 becomes 3 about 30% of the time, otherwise 2.
		return (int) value + (random.nextFloat() < value - (int) value ? 1 : 0);
	}
}
