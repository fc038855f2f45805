package org.belnedex.dsurround.lib.platform;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.belnedex.dsurround.Constants;

/// The mod's folders: its config folder beside the other mods' configs, the rest in a
/// folder of its own in the game folder. Each is made when first asked for.
public final class MinecraftDirectories implements IMinecraftDirectories {

    @Override
    public Path getModConfigDirectory() {
        // createDirectories leaves an existing folder as it is, and makes it again if it was
        // deleted.
        return made(FMLPaths.CONFIGDIR.get().resolve(Constants.MOD_ID));
    }

    @Override
    public Path getModDataDirectory() {
        return made(FMLPaths.GAMEDIR.get().resolve(Constants.MOD_ID));
    }

    @Override
    public Path getModDumpDirectory() {
        // The data folder is made first by getModDataDirectory.
        return made(getModDataDirectory().resolve("dumps"));
    }

    @Override
    public Path getModProfileDirectory() {
        return made(getModDataDirectory().resolve("profiles"));
    }

    private static Path made(final Path folder) {
        try {
            return Files.createDirectories(folder);
        } catch (final IOException e) {
            // The message names the folder that could not be made.
            throw new UncheckedIOException("Unable to make " + folder, e);
        }
    }
}
