// Stand-in for Minecraft (not its code): a campfire; the stand-in's campfires are always lit.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class CampfireBlock extends Block {
    public CampfireBlock(final String name, final Properties properties) {
        super(name, properties);
    }

    public static boolean isLitCampfire(final BlockState state) {
        return state.getBlock() instanceof CampfireBlock;
    }
}
