/*
 * Draws the light-level numbers 0 to 15 into a 256 by 256 GPU texture, one 64-pixel cell per
 * number, and gives static helpers that map a value to its cell's texture coordinates. refresh is
 * the entry point: it creates and registers the texture and an orthographic projection on first
 * use, then draw sizes every number to one shared scale, gathers glyph quads for the black
 * outlines and the white faces, clears the texture and renders them in that order. The flags
 * stale, failed and drawn decide when a redraw happens and whether the atlas can be sampled.
 */
package org.belnedex.dsurround.gui.overlay.lightlevel;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.renderer.CachedOrthoProjectionMatrixBuffer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.belnedex.dsurround.Constants;
import org.belnedex.dsurround.effects.Transforms;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.Library;

/**
 * Light level glyphs as a texture atlas.
 *
 * <p>The atlas is a {@code RENDER_ATTACHMENT | COPY_DST | TEXTURE_BINDING} target
 * drawn through a {@code RenderPass}, so it is sampled directly; no CPU-side pixel
 * upload. Each level draws twice: eight stamps in opaque black build the outline,
 * then white on top.</p>
 */
final class LightLevelAtlas {

	static final Identifier ID = Constants.asId("dynamic/light_levels");

	/**
	 * CELLS must stay a power of two, because cellU masks with CELLS - 1 instead of taking a
	 * remainder.
	 */
	static final int CELLS = 4; // 4x4 -> 0..15
	static final int CELL_SIZE = 64;
	static final int SIZE = CELLS * CELL_SIZE;

	/**
	 * Padding applies on each side, so the usable room in a cell is 64 - 8 = 56 pixels.
	 */
	private static final int CELL_PADDING = 4;
	private static final int BLACK = 0xFF000000;
	private static final int WHITE = 0xFFFFFFFF;
	private static final int CLEAR = 0x00000000;

	private AtlasTexture texture;
	private CachedOrthoProjectionMatrixBuffer projection;
	private boolean drawn;
	/**
	 * Starts true so the first refresh draws the atlas.
	 */
	private boolean stale = true;
	/**
	 * Once set, refresh skips drawing until invalidate clears it, so a draw that throws is not
	 * retried every call.
	 */
	private boolean failed;
	private boolean unicodeFont;

	/** Marks the atlas for redrawing. */
	void invalidate() {
		this.stale = true;
		this.failed = false;
	}

	boolean isReady() {
		return this.drawn;
	}

	/** Redraws the atlas once after the cache is invalidated. */
	void refresh() {
		// A change of the unicode font setting changes the glyphs, so redraw.
		final boolean unicode = GameUtils.getGameSettings().forceUnicodeFont().get();
		// unicodeFont starts false, so the first call with the setting off changes nothing; stale
		// is already true at that point.
		if (unicode != this.unicodeFont) {
			this.unicodeFont = unicode;
			this.invalidate();
		}

		if (!this.stale || this.failed) {
			return;
		}
		// Cleared before drawing, so a draw that throws is not repeated unless invalidate runs
		// again.
		this.stale = false;

		try {
			// The texture and projection are created together once and then reused by every later
			// redraw.
			if (this.texture == null) {
				this.texture = new AtlasTexture();
				GameUtils.getTextureManager().register(ID, this.texture);
				this.projection = new CachedOrthoProjectionMatrixBuffer(
						"Dynamic Surroundings light levels", -1000.0F, 1000.0F, true);
			}
			this.draw(GameUtils.getTextRenderer());
			this.drawn = true;
		} catch (final Throwable t) {
			this.failed = true;
			this.drawn = false;
			Library.LOGGER.error(t, "Unable to draw the light level numbers");
		}
	}

	/** U coordinate of a glyph cell's left edge. */
	static float cellU(final int value) {
		// For value 6: 6 & 3 = 2, so U = 2 / 4 = 0.5.
		return (value & (CELLS - 1)) / (float) CELLS;
	}

	/** V coordinate of a glyph cell's top edge. */
	static float cellV(final int value) {
		// For value 6: row 6 / 4 = 1, so V = 0.25.
		final int row = value / CELLS;
		return row / (float) CELLS;
	}

	/** Flips a V coordinate. */
	static float sampledV(final float v) {
		// A top edge of 0.25 becomes 0.75.
		return 1.0F - v;
	}

	/**
	 * Largest integer scale that draws the widest level string within the atlas cell on
	 * both axes.
	 */
	static int fitScale(final int widestText, final int lineHeight) {
		final int room = CELL_SIZE - CELL_PADDING * 2;
		// The + 2 leaves space for the one-unit outline on each side. For example, with widest 12
		// and lineHeight 9: min(56 / 14, 56 / 11) = min(4, 5) = 4. The result is never below 1,
		// even when the text is too wide for the cell.
		return Math.max(1, Math.min(room / (widestText + 2), room / (lineHeight + 2)));
	}

	private void draw(final Font font) {
		int widest = 0;
		// The widest of "0" through "15" sets one scale that all numbers share, so every digit
		// comes out the same size.
		for (int i = 0; i < 16; i++) {
			widest = Math.max(widest, textWidth(font, i));
		}
		final int scale = fitScale(widest, font.lineHeight);

		// Outlines are drawn first so the white numbers land on top of them.
		final List<Glyph> outlines = new ArrayList<>();
		for (int i = 0; i < 16; i++) {
			final Matrix4f matrix = cellMatrix(font, i, scale);
			for (int dx = -1; dx <= 1; dx++) {
				for (int dy = -1; dy <= 1; dy++) {
					// The eight neighbours skip the centre. The offsets are in font units, so
					// after cellMatrix scales them the outline is scale pixels thick.
					if (dx != 0 || dy != 0) {
						collect(font, i, dx, dy, BLACK, matrix, outlines);
					}
				}
			}
		}

		final List<Glyph> numbers = new ArrayList<>();
		for (int i = 0; i < 16; i++) {
			collect(font, i, 0, 0, WHITE, cellMatrix(font, i, scale), numbers);
		}

		final CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// Clearing to transparent removes the glyphs from the previous draw and leaves the area
		// around the numbers transparent.
		encoder.clearColorTexture(this.texture.getTexture(), CLEAR);

		// The projection spans the atlas in pixels, so the pixel positions built in cellMatrix map
		// directly onto the texture.
		final GpuBufferSlice projection = this.projection.getBuffer(SIZE, SIZE);
		// An identity model transform is used here because each glyph's matrix already places it.
		final GpuBufferSlice transforms = Transforms.of(new Matrix4f());

		try (final ByteBufferBuilder bytes = new ByteBufferBuilder(4 * 1024)) {
			this.drawGlyphs(outlines, bytes, projection, transforms);
			// The white pass must come second so the faces cover the centres of the outline
			// stamps.
			this.drawGlyphs(numbers, bytes, projection, transforms);
		}
	}

	private static void collect(final Font font, final int value, final int dx, final int dy, final int color,
			final Matrix4f matrix, final List<Glyph> into) {

		// The text is prepared without a drop shadow, and each glyph it yields is kept together
		// with its cell's matrix.
		font.prepareText(Integer.toString(value), dx, dy, color, false, 0).visit(new Font.GlyphVisitor() {
			@Override
			public void acceptGlyph(final TextRenderable.Styled glyph) {
				into.add(new Glyph(glyph, matrix));
			}
		});
	}

	private void drawGlyphs(
			final List<Glyph> glyphs,
			final ByteBufferBuilder bytes,
			final GpuBufferSlice projection,
			final GpuBufferSlice transforms) {

		// A LinkedHashMap keeps batches in first-seen order, and each list keeps glyph order.
		// Glyphs are grouped because one render pass binds a single pipeline and texture.
		final Map<Batch, List<Glyph>> batches = new LinkedHashMap<>();
		for (final Glyph glyph : glyphs) {
			batches.computeIfAbsent(
					new Batch(glyph.renderable.guiPipeline(), glyph.renderable.textureView()),
					k -> new ArrayList<>()).add(glyph);
		}

		final GpuDevice device = RenderSystem.getDevice();

		for (final Map.Entry<Batch, List<Glyph>> batch : batches.entrySet()) {
			final RenderPipeline pipeline = batch.getKey().pipeline();
			final VertexFormat format = pipeline.getVertexFormat();
			// A new BufferBuilder is created for each batch, writing into the byte builder shared
			// by all batches.
			final BufferBuilder builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, format);
			for (final Glyph glyph : batch.getValue()) {
				// Full brightness light value
				glyph.renderable.render(glyph.matrix, builder, LightTexture.FULL_BRIGHT, true);
			}

			try (final MeshData mesh = builder.build()) {
				// build returns null when the batch wrote no vertices, and that batch is skipped.
				if (mesh == null) {
					continue;
				}
				final int indexCount = mesh.drawState().indexCount();
				final ByteBuffer vertices = mesh.vertexBuffer();
				// The vertex buffer is sized to the exact vertex bytes and is closed once its pass
				// has finished.
				try (final GpuBuffer vertexBuffer = device.createBuffer(
						() -> "Dynamic Surroundings light level glyphs",
						GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_VERTEX, vertices.remaining())) {

					device.createCommandEncoder().writeToBuffer(vertexBuffer.slice(), vertices);

					final RenderSystem.AutoStorageIndexBuffer indices =
							RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
					// The shared sequential quad index buffer is requested large enough for this
					// batch's index count.
					final GpuBuffer indexBuffer = indices.getBuffer(indexCount);

					// No clear colour is given, so each pass draws on top of what earlier passes
					// left in the texture.
					try (final RenderPass pass = device.createCommandEncoder().createRenderPass(
							() -> "Dynamic Surroundings light level numbers",
							this.texture.getTextureView(),
							OptionalInt.empty())) {

						pass.setPipeline(pipeline);
						RenderSystem.bindDefaultUniforms(pass);
						pass.setUniform("Projection", projection);
						pass.setUniform("DynamicTransforms", transforms);
						pass.bindTexture("Sampler0", batch.getKey().texture(),
								RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
						pass.setVertexBuffer(0, vertexBuffer);
						pass.setIndexBuffer(indexBuffer, indices.type());
						pass.drawIndexed(0, 0, indexCount, 1);
					}
				}
			}
		}
	}

	/** Scale first, translate after, so the offset lands in pixels rather than cell units. */
	private static Matrix4f cellMatrix(final Font font, final int value, final int scale) {
		// Worked example, assuming a width of 11 and a scale of 4: width = (11 - 1) * 4 = 40.
		// Value 6 then sits in column 2, row 1, so x = 128 + round(24 / 2) = 140.
		final float width = (textWidth(font, value) - 1) * scale;
		final float height = (font.lineHeight - 1) * scale;

		final int column = value % CELLS;
		final int row = value / CELLS;
		final float x = column * CELL_SIZE + Math.round((CELL_SIZE - width) / 2.0F);
		final float y = row * CELL_SIZE + Math.round((CELL_SIZE - height) / 2.0F);

		// Translating first keeps the cell offset in pixels, while the glyph coordinates that
		// follow are multiplied by scale.
		return new Matrix4f().translate(x, y, 0.0F).scale(scale, scale, 1.0F);
	}

	private static int textWidth(final Font font, final int value) {
		return font.width(Integer.toString(value));
	}

	private record Glyph(TextRenderable renderable, Matrix4f matrix) {
	}

	/**
	 * The record's equality on pipeline and texture view is what lets drawGlyphs group glyphs into
	 * batches.
	 */
	private record Batch(RenderPipeline pipeline, GpuTextureView texture) {
	}

	/**
	 * RGBA render target the glyphs are drawn into and sampled from.
	 */
	private static final class AtlasTexture extends AbstractTexture {
		AtlasTexture() {
			final var device = RenderSystem.getDevice();
			// A single mip level and layer at RGBA8. The usage flags allow the texture to be
			// cleared, rendered into and sampled.
			this.texture = device.createTexture(
					() -> "Dynamic Surroundings light level numbers",
					GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING,
					TextureFormat.RGBA8, SIZE, SIZE, 1, 1);
			this.textureView = device.createTextureView(this.texture);
			// Nearest filtering with clamping matches the sampler used while drawing, so the
			// integer-scaled glyph pixels stay sharp.
			this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
		}
	}
}
