// Stand-in for NeoForge's loader (not its code): the game folder (the working folder, as the launch gives it) and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(final String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Path.of(this.relative).toAbsolutePath();
    }
}
