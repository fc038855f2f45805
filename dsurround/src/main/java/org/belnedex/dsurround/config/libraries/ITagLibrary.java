/*
 * Checks whether blocks and items belong to tags.
 */
package org.belnedex.dsurround.config.libraries;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/// Tag membership of blocks and items.
public interface ITagLibrary {

    /**
     * The overload is chosen by tag type, block or item.
     */
    boolean is(TagKey<Block> tag, BlockState state);

    boolean is(TagKey<Item> tag, ItemStack stack);
}
