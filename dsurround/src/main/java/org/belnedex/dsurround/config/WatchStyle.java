package org.belnedex.dsurround.config;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

import org.belnedex.dsurround.Constants;
import org.belnedex.dsurround.lib.config.ITranslatedEnum;

/// The watch face the clock overlay draws, each an atlas of its own.
public enum WatchStyle implements ITranslatedEnum {
    GOLD,
    SILVER;

    /**
     * The path comes from the name. SILVER is dsurround:textures/gui/watch/silver.png, so renaming
     * a constant also needs the file renamed.
     */
    private final ResourceLocation texture = Constants.asId("textures/gui/watch/" + name().toLowerCase(Locale.ROOT) + ".png");

    public ResourceLocation getTexture() {
        return this.texture;
    }

    @Override
    public String translationKey() {
        return "dsurround.config.watchStyle." + name().toLowerCase(Locale.ROOT);
    }
}
