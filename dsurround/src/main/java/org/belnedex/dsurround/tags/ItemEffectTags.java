package org.belnedex.dsurround.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

import org.belnedex.dsurround.Constants;

/// The mod's item tags (`data/dsurround/tags/item`).
public final class ItemEffectTags {

    /// Items that show the time.
    public static final TagKey<Item> CLOCKS = create("clocks");
    /// Clocks whose hands spin where compasses wobble.
    public static final TagKey<Item> CLOCK_WOBBLE = create("clock_wobble");
    /// Items that show the heading.
    public static final TagKey<Item> COMPASSES = create("compasses");
    /// Compasses that spin where compasses wobble.
    public static final TagKey<Item> COMPASS_WOBBLE = create("compass_wobble");

    /**
     * Holds constants only and is never instantiated.
     */
    private ItemEffectTags() {
    }

    private static TagKey<Item> create(final String name) {
        // Each name here becomes an item tag id through Constants.asId. Renaming one means
        // renaming its tag data file too.
        return TagKey.create(Registries.ITEM, Constants.asId(name));
    }
}
