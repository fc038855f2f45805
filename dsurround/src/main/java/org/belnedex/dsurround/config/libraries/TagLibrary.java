/*
 * Answers tag membership by asking the block state or item stack directly.
 */
package org.belnedex.dsurround.config.libraries;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/// Tag membership as the game's loaded tags have it.
public final class TagLibrary implements ITagLibrary {

    @Override
    public boolean is(final TagKey<Block> tag, final BlockState state) {
        // This reflects whatever tags the game has loaded at the time of the call.
        return state.is(tag);
    }

    @Override
    public boolean is(final TagKey<Item> tag, final ItemStack stack) {
        return stack.is(tag);
    }
}
