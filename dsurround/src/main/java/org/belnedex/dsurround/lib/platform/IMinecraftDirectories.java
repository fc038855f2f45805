package org.belnedex.dsurround.lib.platform;

import java.nio.file.Path;

/**
 * Exposes four Path getters, one each for the mod's config, data, dump and profile directories.
 */
public interface IMinecraftDirectories {

    Path getModConfigDirectory();

    Path getModDataDirectory();

    Path getModDumpDirectory();

    Path getModProfileDirectory();
}
