package org.belnedex.dsurround.effects.lightning;

import java.util.List;

/** Immutable displaced geometry of one bolt. */
public final class BoltShape {

	/**
	 * A polyline track. Points are packed x,y,z; {@code arrival[i]} is the
	 * distance from the bolt origin to that point, in main-stroke lengths.
	 */
	public record Channel(float[] points, float[] arrival, int depth) {

		public int size() {
			// Arrival holds one entry per point; the points array holds three floats per point.
			return this.arrival.length;
		}

		public float x(final int i) {
			return this.points[i * 3];
		}

		public float y(final int i) {
			return this.points[i * 3 + 1];
		}

		public float z(final int i) {
			return this.points[i * 3 + 2];
		}
	}

	private final List<Channel> channels;

	BoltShape(final List<Channel> channels) {
		// main() reads the first channel, so an empty list is rejected.
		if (channels.isEmpty())
			throw new IllegalArgumentException("a bolt needs a main channel");
		// The list is unmodifiable, and null elements are rejected.
		this.channels = List.copyOf(channels);
	}

	public List<Channel> channels() {
		return this.channels;
	}

	/** The main stroke; always the first channel. */
	public Channel main() {
		return this.channels.getFirst();
	}

	public int pointCount() {
		var count = 0;
		for (final var c : this.channels)
			count += c.size();
		return count;
	}

	/**
	 * A bolt with only its main stroke has depth 0.
	 */
	public int depth() {
		var deepest = 0;
		for (final var c : this.channels)
			deepest = Math.max(deepest, c.depth());
		return deepest;
	}
}
