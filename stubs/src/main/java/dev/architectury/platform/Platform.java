// Stand-in for Architectury (not its code): which mods are loaded, as NeoForge's mod list tells.
package dev.architectury.platform;

import net.neoforged.fml.ModList;

public final class Platform {
    private Platform() {
    }

    public static boolean isModLoaded(final String id) {
        return ModList.get().isLoaded(id);
    }
}
