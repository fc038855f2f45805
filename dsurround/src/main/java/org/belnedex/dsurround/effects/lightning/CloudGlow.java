package org.belnedex.dsurround.effects.lightning;

import net.minecraft.util.Mth;

import org.belnedex.dsurround.lib.random.IRandomizer;

/**
 * Lightning illumination of a cloud deck: a set of glowing patches (centre and
 * radius), a weight for each patch and stroke, and a noise cell for each patch.
 */
public final class CloudGlow {

	/**
	 * Each patch holds four floats: x, y, z and radius.
	 */
	private static final int STRIDE = 4;

	/** Least weight a patch away from the stroke's hot patch keeps. */
	static final float LEAST_LIT = 0.15F;

	/** Number of distinct noise cells a patch can be given. */
	private static final int NOISE_CELLS = 64;

	private final float[] patches;
	private final float[] weights;
	private final int[] noiseCells;
	private final int strokes;
	private final float strength;

	/**
	 * Weights are laid out by patch, then stroke: weight(p, s) is weights[p * strokes + s]. The
	 * arrays are kept as given.
	 */
	CloudGlow(final float[] patches, final float[] weights, final int[] noiseCells, final int strokes, final float strength) {
		final var count = patches.length / STRIDE;
		if (patches.length % STRIDE != 0 || noiseCells.length != count || weights.length != count * strokes)
			throw new IllegalArgumentException("a weight for each patch and stroke, and a noise cell for each patch");
		this.patches = patches;
		this.weights = weights;
		this.noiseCells = noiseCells;
		this.strokes = strokes;
		this.strength = strength;
	}

	/**
	 * A sheet of patches scattered around the origin; the first patch always
	 * sits at the origin.
	 */
	static CloudGlow sheet(final float spread, final int strokes, final float strength, final IRandomizer random) {
		// Four to seven patches.
		final var count = 4 + random.nextInt(4);
		final var patches = new float[count * STRIDE];
		for (int p = 0; p < count; p++) {
			final var angle = random.nextFloat() * Mth.TWO_PI;
			// The square root spreads patches evenly over the disc's area instead of bunching them
			// near its middle. Patch 0 always sits at the origin.
			final var out = p == 0 ? 0F : Mth.sqrt(random.nextFloat()) * spread;
			patches[p * STRIDE] = Mth.cos(angle) * out;
			patches[p * STRIDE + 1] = random.nextFloat(-3F, 3F);
			patches[p * STRIDE + 2] = Mth.sin(angle) * out;
			patches[p * STRIDE + 3] = random.nextFloat(25F, 55F);
		}
		return new CloudGlow(patches, weights(patches, strokes, spread, random), noiseCells(count, random), strokes, strength);
	}

	/**
	 * A glow scattered around an explicit set of centres.
	 */
	static CloudGlow around(final float[] centers, final float minRadius, final float maxRadius, final int strokes, final float strength, final IRandomizer random) {
		final var count = centers.length / 3;
		final var patches = new float[count * STRIDE];
		for (int p = 0; p < count; p++) {
			patches[p * STRIDE] = centers[p * 3] + random.nextFloat(-8F, 8F);
			patches[p * STRIDE + 1] = centers[p * 3 + 1];
			patches[p * STRIDE + 2] = centers[p * 3 + 2] + random.nextFloat(-8F, 8F);
			patches[p * STRIDE + 3] = random.nextFloat(minRadius, maxRadius);
		}
		final var weights = new float[count * strokes];
		for (int p = 0; p < count; p++)
			for (int s = 0; s < strokes; s++)
				weights[p * strokes + s] = s == 0 ? 1F : random.nextFloat(0.6F, 1F);
		return new CloudGlow(patches, weights, noiseCells(count, random), strokes, strength);
	}

	private static int[] noiseCells(final int count, final IRandomizer random) {
		final var cells = new int[count];
		for (int p = 0; p < count; p++)
			cells[p] = random.nextInt(NOISE_CELLS);
		return cells;
	}

	private static float[] weights(final float[] patches, final int strokes, final float spread, final IRandomizer random) {
		final var count = patches.length / STRIDE;
		final var weights = new float[count * strokes];
		for (int s = 0; s < strokes; s++) {
			// The stroke burns at one patch and fades with distance from it
			final var hot = random.nextInt(count);
			for (int p = 0; p < count; p++) {
				final var dx = patches[p * STRIDE] - patches[hot * STRIDE];
				final var dz = patches[p * STRIDE + 2] - patches[hot * STRIDE + 2];
				final var apart = Mth.sqrt(dx * dx + dz * dz);
				// LEAST_LIT floors the falloff before the random factor, so a weight can fall to
				// 0.12. With a spread of 40, a patch 24 away gets 1 - 24 / 48 = 0.5, then 0.4 to
				// 0.5 after the factor.
				weights[p * strokes + s] = p == hot ? 1F : Math.max(LEAST_LIT, 1F - apart / (spread * 1.2F)) * random.nextFloat(0.8F, 1F);
			}
		}
		return weights;
	}

	public int count() {
		return this.noiseCells.length;
	}

	public float x(final int patch) {
		return this.patches[patch * STRIDE];
	}

	public float y(final int patch) {
		return this.patches[patch * STRIDE + 1];
	}

	public float z(final int patch) {
		return this.patches[patch * STRIDE + 2];
	}

	public float radius(final int patch) {
		return this.patches[patch * STRIDE + 3];
	}

	public int noiseCell(final int patch) {
		return this.noiseCells[patch];
	}

	public float weight(final int patch, final int stroke) {
		return this.weights[patch * this.strokes + stroke];
	}

	public int strokes() {
		return this.strokes;
	}

	public float strength() {
		return this.strength;
	}
}
