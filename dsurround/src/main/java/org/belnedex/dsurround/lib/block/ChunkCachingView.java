package org.belnedex.dsurround.lib.block;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link BlockGetter} that resolves block state reads directly against a {@link LevelChunk}, keeping the most
 * recently accessed chunk cached. Suited to scanning a volume of blocks where consecutive reads mostly land in
 * the same chunk, avoiding a chunk lookup on every read.
 *
 * <p>The backing {@link Level} is bound via {@link #attach} and dropped via {@link #detach}; it is never
 * captured in the constructor, so the view can be kept as a long-lived field across level changes.
 *
 * <p>Holds its own chunk cache, so each scan needs its own instance to avoid evicting the cache another scan is
 * relying on.
 */
public final class ChunkCachingView implements BlockGetter {

    private @Nullable Level level;
    private @Nullable LevelChunk chunk;
    private int chunkX;
    private int chunkZ;

    /**
     * Binds this view to the level it will read, dropping any chunk cached from a previous level.
     */
    public void attach(Level level) {
        this.level = level;
        this.chunk = null;
    }

    /**
     * Drops the bound level and chunk cache, ending any reads until the next {@link #attach}.
     */
    public void detach() {
        this.level = null;
        this.chunk = null;
    }

    public @Nullable BlockEntity getBlockEntity(@NotNull BlockPos pos) {
        return null;
    }

    @Override
    public @NotNull BlockState getBlockState(@NotNull BlockPos pos) {
        // Positions outside the build height return void air without calling chunk(), so the
        // cached chunk is left as it is.
        return level().isOutsideBuildHeight(pos)
                ? Blocks.VOID_AIR.defaultBlockState()
                : chunk(pos).getBlockState(pos);
    }

    @Override
    public @NotNull FluidState getFluidState(@NotNull BlockPos pos) {
        return level().isOutsideBuildHeight(pos)
                ? Fluids.EMPTY.defaultFluidState()
                : chunk(pos).getFluidState(pos);
    }

    @Override
    public int getHeight() {
        return level().getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level().getMinBuildHeight();
    }

    /**
     * Every read goes through here, so any read before attach or after detach throws
     * NullPointerException.
     */
    private Level level() {
        return Objects.requireNonNull(this.level, "not attached to a level");
    }

    /**
     * Returns the chunk containing {@code pos}, reusing the cached instance when {@code pos} is in the same chunk as
     * the previous call, otherwise fetching and caching the new one.
     */
    private LevelChunk chunk(BlockPos pos) {
        // Block-to-chunk conversion floors rather than truncates. For example, x = -1 maps to
        // chunk -1 and x = 17 maps to chunk 1.
        final int cx = SectionPos.blockToSectionCoord(pos.getX());
        final int cz = SectionPos.blockToSectionCoord(pos.getZ());
        var current = this.chunk;
        // The null check matters because attach and detach clear the chunk but leave chunkX and
        // chunkZ as they were. Without it, a read at those coordinates would fall through to a
        // null chunk.
        if (current == null || cx != this.chunkX || cz != this.chunkZ) {
            current = level().getChunk(cx, cz);
            this.chunk = current;
            this.chunkX = cx;
            this.chunkZ = cz;
        }
        return current;
    }
}
