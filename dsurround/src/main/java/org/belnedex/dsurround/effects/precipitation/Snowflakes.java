package org.belnedex.dsurround.effects.precipitation;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.IntBinaryOperator;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.belnedex.dsurround.lib.logging.IModLog;

/**
 * Sprites cut from {@code textures/environment/snow.png}: each opaque island of
 * the texture is one flake, described by its uv rectangle and pixel size.
 */
public final class Snowflakes {

    /** The vanilla snow texture the flakes are cut from. */
    public static final Identifier TEXTURE = Identifier.withDefaultNamespace(
            "textures/environment/snow.png");

    /** Most flakes taken from the texture. */
    static final int MAX_FLAKES = 64;

    /** Pixels with a lower alpha are not part of a flake. */
    static final int MIN_ALPHA = 16;

    /** Islands wider or taller than this, in pixels, are skipped. */
    static final int MAX_FLAKE_SIZE = 16;

    /** A flake's uv rectangle in texture fractions and its square size in pixels. */
    public record Flake(float u0, float v0, float u1, float v1, int size) {}

    private final IModLog logger;
    private List<Flake> flakes = List.of();
    private int largest = 1;
    private boolean loaded;

    public Snowflakes(final IModLog logger) {
        this.logger = logger;
    }

    /** The flakes found in the texture; loaded once on first request. */
    public List<Flake> flakes(final ResourceManager resources) {
        if (!this.loaded) {
            // The flag is set before loading, so a failed or empty load is not retried until
            // reload() is called.
            this.loaded = true;
            this.flakes = this.load(resources);
            // With no flakes this falls back to 1, so largest() is never 0.
            this.largest = this.flakes.stream().mapToInt(Flake::size).max().orElse(1);
        }
        return this.flakes;
    }

    /** Size of the largest flake found, 1 if there are none. */
    public int largest() {
        return this.largest;
    }

    /** Forget the cut flakes, so the next request reads the texture again. */
    public void reload() {
        // The old flakes and largest stay in place until the next call to flakes().
        this.loaded = false;
    }

    private List<Flake> load(final ResourceManager resources) {
        var resource = resources.getResource(TEXTURE);
        if (resource.isEmpty()) {
            this.logger.warn("No %s; snow will fall as plain flakes", TEXTURE);
            return List.of();
        }
        try (var stream = resource.get().open();
                var image = NativeImage.read(stream)) {
            // The top byte of each pixel is taken as its alpha.
            var found = find(image.getWidth(), image.getHeight(),
                    (x, y) -> (image.getPixel(x, y) >>> 24) & 0xFF);
            if (found.isEmpty()) {
                this.logger.warn("Found no snowflakes in %s; snow will fall as plain flakes", TEXTURE);
            }
            return found;
        } catch (IOException | RuntimeException e) {
            this.logger.error(e, "Unable to read %s; snow will fall as plain flakes", TEXTURE);
            return List.of();
        }
    }

    /**
     * The opaque islands of an image, in scan order, found by an 8-connected
     * flood fill. Each is cut to a square around its extent. Islands larger than
     * {@link #MAX_FLAKE_SIZE} are skipped, and finding stops at {@link #MAX_FLAKES}.
     */
    static List<Flake> find(final int width, final int height, final IntBinaryOperator alphaAt) {
        var seen = new boolean[width * height];
        var flakes = new ArrayList<Flake>();
        // A pixel is marked seen before it is pushed, so each is pushed at most once and width *
        // height slots always suffice. The queue is used as a stack; the visiting order does not
        // change the extent found.
        var queue = new int[width * height];
        // Scanning stops once MAX_FLAKES islands have been kept.
        for (var y0 = 0; y0 < height && flakes.size() < MAX_FLAKES; y0++) {
            for (var x0 = 0; x0 < width && flakes.size() < MAX_FLAKES; x0++) {
                if (seen[y0 * width + x0] || alphaAt.applyAsInt(x0, y0) < MIN_ALPHA) {
                    continue;
                }
                var minX = x0;
                var maxX = x0;
                var minY = y0;
                var maxY = y0;
                var tail = 0;
                queue[tail++] = y0 * width + x0;
                seen[y0 * width + x0] = true;
                while (tail > 0) {
                    var at = queue[--tail];
                    var x = at % width;
                    var y = at / width;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                    for (var dy = -1; dy <= 1; dy++) {
                        for (var dx = -1; dx <= 1; dx++) {
                            var nx = x + dx;
                            var ny = y + dy;
                            if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
                                continue;
                            }
                            var n = ny * width + nx;
                            if (!seen[n] && alphaAt.applyAsInt(nx, ny) >= MIN_ALPHA) {
                                seen[n] = true;
                                queue[tail++] = n;
                            }
                        }
                    }
                }
                var w = maxX - minX + 1;
                var h = maxY - minY + 1;
                // Oversized islands stay marked seen, so their pixels are not scanned again, and
                // they do not count towards MAX_FLAKES.
                if (w > MAX_FLAKE_SIZE || h > MAX_FLAKE_SIZE) {
                    continue;
                }
                var size = Math.max(w, h);
                // Centre the island within its square.
                var left = minX - (size - w) / 2.0F;
                var top = minY - (size - h) / 2.0F;
                flakes.add(new Flake(left / width, top / height,
                        (left + size) / width, (top + size) / height, size));
            }
        }
        return flakes;
    }
}
