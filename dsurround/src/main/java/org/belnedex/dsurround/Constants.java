package org.belnedex.dsurround;

import net.minecraft.resources.ResourceLocation;

/// The mod's id and the ids made from it.
public final class Constants {

    public static final String MOD_ID = "dsurround";

    private Constants() {
    }

    /**
     * For example, asId("x") gives dsurround:x.
     */
    public static ResourceLocation asId(final String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
