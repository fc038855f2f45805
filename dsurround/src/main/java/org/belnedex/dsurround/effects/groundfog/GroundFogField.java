package org.belnedex.dsurround.effects.groundfog;

import java.util.Arrays;

import net.minecraft.util.Mth;

/**
 * The ground fog map: a square of columns round the camera, each with its ground height, fog
 * density and light, plus a smoothed height to draw the fog at.
 *
 * Columns are cached in slots addressed by world position modulo the square's size, so moving the
 * camera only looks at the columns that came in. IGroundFogSource supplies the world's heights,
 * densities and light.
 */
public final class GroundFogField {

	/*
	 * A radius of 40 is 6561 cells.
	 */
	public static final int DEFAULT_RADIUS = 40;

	/*
	 * Where the map starts to fall off to nothing, as a fraction of the radius.
	 */
	public static final float EDGE_FADE = 0.3F;

	/*
	 * About how many ticks the rolling light refresh takes to revisit every row.
	 */
	static final int REFRESH_TICKS = 200;
	
	/* How far a column may stand above its lowest neighbour before it counts as an obstacle. */
	static final int OBSTACLE_HEIGHT = 2;

	/* Neighbours within this much height count as the same level when averaging density. */
	static final float SAME_LEVEL = 1F;
	/* How far the smoothed height may rise above the cell's own height. */
	static final float SMOOTH_ABOVE = 1F;
	/*
	 * How far the smoothed height may sink below the cell's own height.
	 */
	static final float SMOOTH_BELOW = 1.5F;

	/**
	 * The square is 2 * radius + 1 wide so the camera's column sits at index radius. A radius of
	 * 40 gives a size of 81.
	 */
	private final int radius;
	private final int size;

	/*
	 * The last column looked at in each slot. A slot is only that cell's if the coordinates in it
	 * are the cell being asked for now, which is how a move, a square entering the field and a square
	 * having left it are all the same question.
	 */
	private final int[] slotX, slotZ;
	private final int[] slotHeight;
	private final float[] slotDensity;
	private final int[] slotLight;
	private final boolean[] slotStale;
	private final boolean[] slotRelight;

	/**
	 * Integer.MIN_VALUE marks that nothing has been looked at yet. isIdle(), lightChanged() and
	 * chunkChanged() test for it.
	 */
	private int originX = Integer.MIN_VALUE;
	private int originZ = Integer.MIN_VALUE;

	/* where the next tick's rows start from */
	private int refreshRow;

	/* NaN while the source's density is in charge */
	private float forced = Float.NaN;

	/*
	 * The accepted map, i x, j z, its ground in absolute y and its fog on the ground. Only
	 * prepare() and clear() write these.
	 */
	private final int[] ground;
	private final float[] height, smoothHeight, density;
	private final int[] light;

	/* three planes used only while the map is being built, allocated once instead of each pass */
	private final float[] scratch, scratch2, rowSums;

	/* The surroundings of the cell being considered. */
	private final int[] around = new int[8];

	/**
	 * Bumped by prepare() and clear(). GroundFogVolume compares it to decide whether to upload the
	 * grid again.
	 */
	private int version;
	private float peak;
	private int foggyCells;

	/**
	 * A field with the default radius.
	 */
	public GroundFogField() {
		this(DEFAULT_RADIUS);
	}

	/**
	 * @param radius cells from the middle to each edge of the square
	 */
	public GroundFogField(final int radius) {
		this.radius = radius;
		this.size = 2 * radius + 1;

		final var cells = this.size * this.size;
		this.slotX = new int[cells];
		this.slotZ = new int[cells];
		this.slotHeight = new int[cells];
		this.slotDensity = new float[cells];
		this.slotLight = new int[cells];
		this.slotStale = new boolean[cells];
		this.slotRelight = new boolean[cells];

		this.ground = new int[cells];
		this.height = new float[cells];
		this.smoothHeight = new float[cells];
		this.density = new float[cells];
		this.light = new int[cells];

		this.scratch = new float[cells];
		this.scratch2 = new float[cells];
		this.rowSums = new float[cells];

		forget();
	}

	/**
	 * Follows the camera: columns that come in are looked at, stale ones are looked at again and a
	 * few rows get their light re-read, then the whole map is rebuilt once if anything came out
	 * different.
	 *
	 * @param source the world
	 * @param cameraX x of the camera
	 * @param cameraZ z of the camera
	 * @param forcedDensity a density to use everywhere, NaN to use the source's
	 */
	public void update(final IGroundFogSource source, final double cameraX, final double cameraZ,
			final float forcedDensity) {

		// NaN never equals NaN, so a plain == would report a change every tick while the source's
		// density is in charge. A real change forgets every slot so each column is read again with
		// the new density.
		final var unchanged = Float.isNaN(forcedDensity) ? Float.isNaN(this.forced) : forcedDensity == this.forced;
		
		if (!unchanged) {
			this.forced = forcedDensity;
			forget();
		}

		final var newOriginX = Mth.floor(cameraX) - this.radius;
		final var newOriginZ = Mth.floor(cameraZ) - this.radius;
		// A move alone forces a rebuild. The published map is in camera order, so it shifts even
		// when every slot still holds the same columns.
		final var moved = newOriginX != this.originX || newOriginZ != this.originZ;
		this.originX = newOriginX;
		this.originZ = newOriginZ;

		/*
		 * Each tick re-reads the light of a few rows, so the whole field is revisited about every
		 * REFRESH_TICKS ticks.
		 */
		final var batch = Math.max(1, Mth.ceil(this.size / (float) REFRESH_TICKS));
		// Size 81 gives a batch of 1 row, so each row is re-read every 81 ticks. Size 401 gives
		// ceil(2.005) = 3 rows, so a full pass takes about 134 ticks.
		final var first = this.refreshRow;
		this.refreshRow = (this.refreshRow + batch) % this.size;

		boolean changed = moved;

		for (var j = 0; j < this.size; j++) {
			final var z = this.originZ + j;
			// Counted from first and wrapping at size, so a batch that runs past the last row
			// carries on at row 0.
			final var due = Math.floorMod(j - first, this.size) < batch;
			var slot = Math.floorMod(z, this.size) * this.size;
			// The slot column starts at the origin's slot and wraps by hand at size, which avoids
			// a floorMod for every cell.
			var column = Math.floorMod(this.originX, this.size);
			
			for (var i = 0; i < this.size; i++) {
				final var x = this.originX + i;
				final var sx = slot + column;
				if (++column == this.size)
					column = 0;

				// A stale slot, or a slot holding some other column, is read in full. A slot left
				// by a column that moved out is taken over by the column that came in.
				if (this.slotStale[sx] || this.slotX[sx] != x || this.slotZ[sx] != z)
					changed |= look(source, sx, x, z);
				else if (due || this.slotRelight[sx])
					changed |= relight(source, sx, x, z);
			}
		}

		if (changed)
			prepare();
	}

	/**
	 * Reads height, density and light, and returns whether any of them, or the column held,
	 * differs from the slot. Source densities are clamped to 0..1. A forced density is used as
	 * given.
	 */
	private boolean look(final IGroundFogSource source, final int slot, final int x, final int z) {
		final var groundY = source.groundHeight(x, z);
		final var d = Float.isNaN(this.forced) ? Mth.clamp(source.density(x, groundY, z), 0F, 1F) : this.forced;
		final var lightVal = source.light(x, groundY, z);
		final var differs = this.slotX[slot] != x || this.slotZ[slot] != z || this.slotHeight[slot] != groundY
				|| this.slotDensity[slot] != d || this.slotLight[slot] != lightVal;
		this.slotX[slot] = x;
		this.slotZ[slot] = z;
		this.slotHeight[slot] = groundY;
		this.slotDensity[slot] = d;
		this.slotLight[slot] = lightVal;
		this.slotStale[slot] = false;
		this.slotRelight[slot] = false;
		return differs;
	}

	/*
	 * Re-reads only the light at the column's known ground.
	 */
	private boolean relight(final IGroundFogSource source, final int slot, final int x, final int z) {
		// Uses the cached ground height, so an edit to the ground needs columnChanged() before the
		// light is read at the new height.
		final var lightVal = source.light(x, this.slotHeight[slot], z);
		final var differs = this.slotLight[slot] != lightVal;
		this.slotLight[slot] = lightVal;
		this.slotRelight[slot] = false;
		return differs;
	}

	/**
	 * The light in a 16 block section changed; columns whose ground lies in it are marked for
	 * relighting.
	 *
	 * @param sx section x
	 * @param sy section y
	 * @param sz section z
	 */
	public void lightChanged(final int sx, final int sy, final int sz) {
		if (this.originX == Integer.MIN_VALUE)
			return;

		// Clips the section to the square. When they do not overlap, x0 >= x1 or z0 >= z1 and the
		// loops do not run.
		final var x0 = Math.max(sx << 4, this.originX);
		final var x1 = Math.min((sx << 4) + 16, this.originX + this.size);
		final var z0 = Math.max(sz << 4, this.originZ);
		final var z1 = Math.min((sz << 4) + 16, this.originZ + this.size);

		for (var z = z0; z < z1; z++)
			for (var x = x0; x < x1; x++) {
				final var cell = slot(x, z);
				// Only columns still in their slot whose ground lies in section sy are marked. >>
				// 4 floors negative heights as well.
				if (this.slotX[cell] == x && this.slotZ[cell] == z && (this.slotHeight[cell] >> 4) == sy)
					this.slotRelight[cell] = true;
			}
	}

	/**
	 * A column has been edited. It is looked at again on the next update(); until then its old
	 * height and density stay in the map.
	 *
	 * @param x x
	 * @param z z
	 */
	public void columnChanged(final int x, final int z) {
		final var sx = slot(x, z);
		// A column that is not in its slot is skipped. It is read in full when it comes in anyway.
		if (this.slotX[sx] == x && this.slotZ[sx] == z)
			this.slotStale[sx] = true;
	}

	/**
	 * A whole chunk changed; every column of it inside the square is marked stale.
	 *
	 * @param cx chunk x
	 * @param cz chunk z
	 */
	public void chunkChanged(final int cx, final int cz) {
		if (this.originX == Integer.MIN_VALUE)
			return;

		final var x0 = Math.max(cx << 4, this.originX);
		final var x1 = Math.min((cx << 4) + 16, this.originX + this.size);
		final var z0 = Math.max(cz << 4, this.originZ);
		final var z1 = Math.min((cz << 4) + 16, this.originZ + this.size);

		for (var z = z0; z < z1; z++)
			for (var x = x0; x < x1; x++)
				columnChanged(x, z);
	}

	private int slot(final int x, final int z) {
		return Math.floorMod(z, this.size) * this.size + Math.floorMod(x, this.size);
	}

	/*
	 * Builds the published map from the slots: copy them in camera order, lower lone spikes,
	 * smooth the heights, then average the density over neighbours at the same level.
	 */
	private void prepare() {
		this.version++;
		final var n = this.size;

		final var ground = this.ground;
		final var height = this.height;
		final var fogOnGround = this.scratch;
		final var light = this.light;

		// Copies the slots into camera order. Index k = j * n + i, with i = 0 at originX and j = 0
		// at originZ.
		for (var j = 0; j < n; j++) {
			var sx = Math.floorMod(this.originZ + j, this.size) * this.size;
			var column = Math.floorMod(this.originX, this.size);
			
			for (var i = 0; i < n; i++) {
				final var source = sx + column;
				if (++column == this.size)
					column = 0;

				final var k = j * n + i;
				ground[k] = this.slotHeight[source];
				height[k] = this.slotHeight[source];
				fogOnGround[k] = this.slotDensity[source];
				light[k] = this.slotLight[source];
			}
		}

		/*
		 * A column standing more than OBSTACLE_HEIGHT above both its lowest neighbour and the median
		 * of its eight neighbours is lowered to that median.
		 */
		for (var j = 1; j < n - 1; j++)
			for (var i = 1; i < n - 1; i++) {
				// Border rows and columns are never lowered, because they lack eight neighbours.
				final var k = j * n + i;

				var enclosed = 0;
				var lowest = Integer.MAX_VALUE;
				for (var dj = -1; dj <= 1; dj++)
					for (var di = -1; di <= 1; di++) {
						if (di == 0 && dj == 0)
							continue;
						
						final var ringHeight = ground[k + dj * n + di];
						this.around[enclosed++] = ringHeight;
						lowest = Math.min(lowest, ringHeight);
					}

				// Judged against ground, not height, so a spike lowered earlier in the pass does
				// not change how its neighbours are judged.
				if (ground[k] > lowest + OBSTACLE_HEIGHT) {
					Arrays.sort(this.around);
					// With eight neighbours the median is the mean of the 4th and 5th sorted
					// values. For 64,64,64,64,65,65,70,70 it is 64.5, and a column at 68 (> 66.5)
					// is lowered to 64.5.
					final var walkable = (this.around[3] + this.around[4]) * 0.5F;
					if (ground[k] > walkable + OBSTACLE_HEIGHT)
						height[k] = walkable;
				}
			}

		/* Two box blurs, then the result is kept within SMOOTH_BELOW under and SMOOTH_ABOVE over the cell's height. */
		boxBlur(height, this.scratch2);
		boxBlur(this.scratch2, this.smoothHeight);

		// Heights 70 with a blur of 67 are clamped to 68.5. With a blur of 72 they are clamped to
		// 71.
		for (var k = 0; k < this.smoothHeight.length; k++)
			this.smoothHeight[k] = Mth.clamp(this.smoothHeight[k], height[k] - SMOOTH_BELOW, height[k] + SMOOTH_ABOVE);

		var peak = 0F;
		var foggyCells = 0;

		for (var j = 0; j < n; j++) {
			for (var i = 0; i < n; i++) {
				final var k = j * n + i;
				// Cells outside the circle inscribed in the square get no fog. i - radius is the
				// offset from the camera's column.
				if ((i - this.radius) * (i - this.radius) + (j - this.radius) * (j - this.radius) > this.radius * this.radius) {
					this.density[k] = 0F;
					continue;
				}

				/* Averaged over the neighbours at the same level only, so fog does not bleed across steps. */
				final var groundHere = height[k];
				float sum = 0F;
				int count = 0;
				for (var dj = -1; dj <= 1; dj++) {
					final var nj = j + dj;
					if (nj < 0 || nj >= n)
						continue;
					
					for (var di = -1; di <= 1; di++) {
						final var ni = i + di;
						if (ni < 0 || ni >= n)
							continue;
						
						final var nk = nj * n + ni;
						// The cell itself always passes this test, so count is at least 1 and the
						// division below never divides by zero.
						if (Math.abs(height[nk] - groundHere) <= SAME_LEVEL) {
							sum += fogOnGround[nk];
							count++;
						}
					}
				}

				final var d = sum / count;
				this.density[k] = d;
				if (d > 0F) {
					foggyCells++;
					peak = Math.max(peak, d);
				}
			}
		}

		this.peak = peak;
		this.foggyCells = foggyCells;
	}

	/*
	 * A separable 3x3 box blur, averaging over the neighbours that lie inside the square.
	 */
	private void boxBlur(final float[] from, final float[] to) {
		final var n = this.size;
		final var rows = this.rowSums;

		for (var j = 0; j < n; j++)
			for (var i = 0; i < n; i++) {
				
				final var k = j * n + i;
				var sum = from[k];
				if (i > 0)     { sum += from[k - 1]; }
				if (i + 1 < n) { sum += from[k + 1]; }
				rows[k] = sum;
			}

		for (var j = 0; j < n; j++)
			for (var i = 0; i < n; i++) {
				final var k = j * n + i;
				var sum = rows[k];
				var count = 1;
				if (j > 0)     { sum += rows[k - n]; count++; }
				if (j + 1 < n) { sum += rows[k + n]; count++; }
				final var columns = 1 + (i > 0 ? 1 : 0) + (i + 1 < n ? 1 : 0);
				to[k] = sum / (count * columns);
			}
	}

	/**
	 * Only the slots' identities and the origin are reset. Heights, densities and the published
	 * map stay, and every slot is read in full on the next update().
	 */
	private void forget() {
		this.originX = Integer.MIN_VALUE;
		this.originZ = Integer.MIN_VALUE;
		Arrays.fill(this.slotX, Integer.MIN_VALUE);
		Arrays.fill(this.slotZ, Integer.MIN_VALUE);
		Arrays.fill(this.slotStale, false);
		Arrays.fill(this.slotRelight, false);
	}

	/** Throws the map away. */
	public void clear() {
		forget();
		// Zeroing density and foggyCells makes isEmpty() true, so nothing is drawn. The heights
		// and light are left as they were.
		Arrays.fill(this.density, 0F);
		this.peak = 0F;
		this.foggyCells = 0;
		this.version++;
	}

	/** Bumped each time the map is rebuilt or cleared. */
	public int version() {
		return this.version;
	}

	public boolean isEmpty() {
		// Also true before the first build, since foggyCells starts at 0.
		return this.foggyCells == 0;
	}

	/** True while nothing has been looked at since the field was made or cleared. */
	public boolean isIdle() {
		return this.originX == Integer.MIN_VALUE;
	}

	/** The thickest fog anywhere in the map. */
	public float peak() {
		return this.peak;
	}

	/** Cells holding fog at all. */
	public int foggyCells() {
		return this.foggyCells;
	}

	public int radius() {
		return this.radius;
	}

	public int size() {
		return this.size;
	}

	/** The absolute x of a working index. */
	public int cellX(final int i) {
		return this.originX + i;
	}

	public int cellZ(final int j) {
		return this.originZ + j;
	}

	/** The cell's ground height with lone spikes lowered, as an absolute y. */
	public float height(final int i, final int j) {
		return this.height[j * this.size + i];
	}

	/** The smoothed height, never lower than the cell's own height minus SMOOTH_BELOW. */
	public float smoothHeight(final int i, final int j) {
		return this.smoothHeight[j * this.size + i];
	}

	/** Ground fog on one column. */
	public float density(final int i, final int j) {
		return this.density[j * this.size + i];
	}

	/** The light read at the ground in this column. */
	public int light(final int i, final int j) {
		return this.light[j * this.size + i];
	}

}
