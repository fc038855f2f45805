package org.belnedex.dsurround.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

import org.belnedex.dsurround.Constants;

/// The mod's block tags (`data/dsurround/tags/block`).
public final class BlockEffectTags {

    /// Where rain leaves a damp spot rather than a splash.
    public static final TagKey<Block> RAIN_ABSORBING = create("rain_absorbing");
    /// Glass that rain runs down and frost grows on.
    public static final TagKey<Block> WINDOWS = create("windows");
    /// Ground that dust storms lift.
    public static final TagKey<Block> DUST_SOURCES = create("dust_sources");
    /// Ground that takes footprints.
    public static final TagKey<Block> FOOTPRINTS = create("footprints");

    /**
     * Holds constants only and is never instantiated.
     */
    private BlockEffectTags() {
    }

    private static TagKey<Block> create(final String name) {
        // Each name here becomes a block tag id through Constants.asId. Renaming one means
        // renaming its tag data file too.
        return TagKey.create(Registries.BLOCK, Constants.asId(name));
    }
}
