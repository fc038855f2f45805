package org.belnedex.dsurround.lib.platform;

import dev.architectury.platform.Mod;
import dev.architectury.platform.Platform;

import org.belnedex.dsurround.Constants;

/**
 * The mod's name and version, as the loader reports them.
 */
public final class ModInformation {

    private final String branding;

    public ModInformation() {
        // Throws if the loader does not know the mod's id. The branding is read once and kept.
        final Mod mod = Platform.getOptionalMod(Constants.MOD_ID).orElseThrow();
        this.branding = "%s %s".formatted(mod.getName(), mod.getVersion());
    }

    /**
     * The mod's name and version, e.g. {@code Dynamic Surroundings 1.0.0}.
     */
    public String getBranding() {
        return this.branding;
    }
}
