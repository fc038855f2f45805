// Stand-in for Minecraft (not its code): a block in one of its states.
package net.minecraft.world.level.block.state;

public class BlockState {
    private final boolean air;

    public BlockState(final boolean air) {
        this.air = air;
    }

    public boolean isAir() {
        return this.air;
    }
}
