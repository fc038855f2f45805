package org.belnedex.dsurround.effects.precipitation;

import java.util.function.IntPredicate;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.config.libraries.IBiomeLibrary;
import org.belnedex.dsurround.config.libraries.ITagLibrary;
import org.belnedex.dsurround.lib.seasons.ISeasonalInformation;
import org.belnedex.dsurround.runtime.weather.DustStorms;
import org.belnedex.dsurround.tags.BlockEffectTags;

/**
 * Answers the field's column queries against the client level and its
 * biomes. Block access goes through one mutable position.
 *
 * <p>Precipitation and temperature are taken from the seasonal
 * information.
 */
public final class LevelColumns implements IColumnSource {

    /** Largest snow share of rain just above the freezing temperature. */
    static final float SLEET_MAX_SHARE = 0.5F;

    /** Temperature width over which the snow share fades out. */
    static final float SLEET_BAND = 0.1F;

    private final ISeasonalInformation seasons;
    private final IBiomeLibrary biomeLibrary;
    private final ITagLibrary tagLibrary;
    private final Configuration.WeatherOptions options;
    /**
     * Every query overwrites this shared position, so queries must not interleave or run from
     * several threads.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    /** Snow share of the column last asked for, see sleetShare. */
    private float snowShare;

    private @Nullable ClientLevel level;

    public LevelColumns(
            final ISeasonalInformation seasons,
            final IBiomeLibrary biomeLibrary,
            final ITagLibrary tagLibrary,
            final Configuration.WeatherOptions options) {
        this.seasons = seasons;
        this.biomeLibrary = biomeLibrary;
        this.tagLibrary = tagLibrary;
        this.options = options;
    }

    public void setLevel(final @Nullable ClientLevel level) {
        this.level = level;
    }

    private ClientLevel level() {
        // The level must be set before any query. Without assertions a null level fails on first
        // use.
        assert level != null;
        return level;
    }

    @Override
    public int groundHeight(final int x, final int z) {
        final var level = level();
        final int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        final int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        // nothing above the motion blocking height that could raise the ground
        if (surface <= ground)
            return ground;

        // Blocks between the two heights that MOTION_BLOCKING does not
        // mark may still have a collision shape large enough to land on.
        return topOfSolid(ground, surface, y -> solidButNotMarked(level, x, y, z));
    }

    private boolean solidButNotMarked(final ClientLevel level, final int x, final int y, final int z) {
        pos.set(x, y, z);
        final var state = level.getBlockState(pos);
        return !state.isSolid() && !state.isAir() && isSolid(state.getCollisionShape(level, pos));
    }

    /** Blocks looked down from the world surface. */
    static final int MAX_LOOK_DOWN = 8;

    /**
     * Looks down from the world surface, at most MAX_LOOK_DOWN blocks and
     * not below the ground, for the first solid block; returns the height
     * above it, or the ground if there is none.
     */
    static int topOfSolid(final int ground, final int surface, final IntPredicate solidAt) {

        // For example, ground 60 and surface 75 give lowest 67. Then y runs from 74 down to 67,
        // and a hit at 70 returns 71.
        final int lowest = Math.max(ground, surface - MAX_LOOK_DOWN);
        // Start at surface − 1 because the WORLD_SURFACE height is one above the top block.
        for (int y = surface - 1; y >= lowest; --y) {
            if (solidAt.test(y))
                return y + 1;
        }
        return ground;
    }

    /**
     * Whether a collision shape is large enough to count as ground: its
     * bounds are large on average or a full block high.
     */
    static boolean isSolid(final VoxelShape shape) {
        if (shape.isEmpty())
            return false;
        // For example, bounds of 1 × 0.5 × 1 average 0.833 and count, while 1 × 0.0625 × 1
        // averages 0.6875 and does not.
        final var bounds = shape.bounds();
        // getSize is the average edge length of the bounds
        return bounds.getSize() >= 0.7291666666666666
                || bounds.getYsize() >= 1.0;
    }

    @Override
    public PrecipitationKind precipitation(final int x, final int y, final int z) {
        pos.set(x, y, z);
        // Reset first so a column without precipitation, or one colder than the sleet band, never
        // keeps the previous column's snow share.
        snowShare = 0.0F;
        final Biome.Precipitation precipitation;
        if (!seasons.hasPrecipitationAt(pos)) {
            precipitation = Biome.Precipitation.NONE;
        } else {
            final var t = seasons.getTemperatureAt(pos);
            // Snow below the freezing temperature, rain with some snow
            // mixed in just above it.
            precipitation = t < 0.15F ? Biome.Precipitation.SNOW : Biome.Precipitation.RAIN;
            // The snow share is set for snow as well, but sleetShare gives 0 below 0.15, so only
            // rain carries a share.
            snowShare = sleetShare(t);
        }
        // Columns without precipitation can carry dust in dusty biomes.
        final var dusty = precipitation == Biome.Precipitation.NONE
                && DustStorms.enabled(options)
                && DustStorms.isDusty(precipitation, level().getBiome(pos).value(), biomeLibrary);
        return kindOf(precipitation, dusty);
    }

    @Override
    public float snowShare(final int x, final int y, final int z) {
        // The coordinates are ignored. The value is only valid for the column given to the latest
        // precipitation call, so callers must call precipitation for that column first.
        return snowShare;
    }

    @Override
    public boolean isOpen(final int x, final int y, final int z) {
        // Open means neither fluid nor a collision shape.
        final var level = level();
        pos.set(x, y, z);
        final var state = level.getBlockState(pos);
        return state.getFluidState().isEmpty()
                && state.getCollisionShape(level, pos).isEmpty();
    }

    @Override
    public int light(final int x, final int y, final int z) {
        return LevelRenderer.getLightColor(level(), pos.set(x, y, z));
    }

    @Override
    public int dustColor(final int x, final int y, final int z) {
        // only blocks tagged as dust sources give a color; -1 otherwise
        final var level = level();
        pos.set(x, y, z);
        final var state = level.getBlockState(pos);
        if (!tagLibrary.is(BlockEffectTags.DUST_SOURCES, state))
            return -1;
        final MapColor color = state.getMapColor(level, pos);
        // A tagged block with no map color falls back to the sand color instead of -1.
        return color == MapColor.NONE ? DustStorms.SAND_COLOR : color.col;
    }

    @Override
    public int fallbackDustColor(final int x, final int y, final int z) {
        return DustStorms.dustColor(level().getBiome(pos.set(x, y, z)).value(), biomeLibrary);
    }

    /**
     * Snow share of rain at this temperature: SLEET_MAX_SHARE at the
     * freezing temperature, fading linearly to nothing over SLEET_BAND
     * above it, and nothing outside that band.
     */
    static float sleetShare(final float temperature) {
        // The 0.15 here must match the snow threshold in precipitation. For example, 0.15 gives
        // 0.5, 0.2 gives 0.5 × (1 − 0.05 / 0.1) = 0.25, and 0.25 or more gives 0.
        final var above = temperature - 0.15F;
        if (above < 0.0F)
            return 0.0F;
        if (above >= SLEET_BAND)
            return 0.0F;
        return SLEET_MAX_SHARE * (1.0F - above / SLEET_BAND);
    }

    static PrecipitationKind kindOf(final Biome.Precipitation precipitation, final boolean dusty) {
        // This switch has no default, so a new precipitation constant fails compilation until it
        // is handled here.
        return switch (precipitation) {
            case RAIN -> PrecipitationKind.RAIN;
            case SNOW -> PrecipitationKind.SNOW;
            case NONE -> dusty ? PrecipitationKind.DUST : PrecipitationKind.NONE;
        };
    }
}
