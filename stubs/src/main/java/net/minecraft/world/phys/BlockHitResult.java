// Stand-in for Minecraft (not its code): a trace that stopped at a block's face, or missed.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;
    private final boolean inside;

    public BlockHitResult(final Vec3 location, final Direction direction, final BlockPos blockPos, final boolean inside) {
        this(false, location, direction, blockPos, inside);
    }

    private BlockHitResult(final boolean miss, final Vec3 location, final Direction direction, final BlockPos blockPos, final boolean inside) {
        super(location);
        this.miss = miss;
        this.direction = direction;
        this.blockPos = blockPos;
        this.inside = inside;
    }

    public static BlockHitResult miss(final Vec3 location, final Direction direction, final BlockPos blockPos) {
        return new BlockHitResult(true, location, direction, blockPos, false);
    }

    public Direction getDirection() {
        return this.direction;
    }

    public BlockPos getBlockPos() {
        return this.blockPos;
    }

    /// Whether the trace started inside what it hit.
    public boolean isInside() {
        return this.inside;
    }

    @Override
    public Type getType() {
        return this.miss ? Type.MISS : Type.BLOCK;
    }
}
