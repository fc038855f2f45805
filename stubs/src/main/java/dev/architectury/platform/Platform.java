// Stand-in for Architectury (not its code): the loaded mods, as NeoForge's mod list tells.
package dev.architectury.platform;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

public final class Platform {
    private Platform() {
    }

    private record Loaded(ModContainer container) implements Mod {
        @Override
        public String getModId() {
            return this.container.getModId();
        }

        @Override
        public String getVersion() {
            return this.container.getVersion();
        }

        @Override
        public String getName() {
            return this.container.getDisplayName();
        }

        @Override
        public List<Path> getFilePaths() {
            return this.container.getFilePaths();
        }
    }

    public static Collection<Mod> getMods() {
        return ModList.get().getMods().stream().<Mod>map(Loaded::new).toList();
    }

    /// Has the mod with this id count as installed, as if its jar were in the mods folder.
    public static void markInstalled(final String modId) {
        ModList.get().add(new ModContainer(modId, "0", modId, List.of()));
    }

    public static Optional<Mod> getOptionalMod(final String modId) {
        return ModList.get().getModContainerById(modId).map(Loaded::new);
    }

    public static boolean isModLoaded(final String modId) {
        return ModList.get().isLoaded(modId);
    }

    /// The launcher starts the game as a player's installation does.
    public static boolean isDevelopmentEnvironment() {
        // Fixed false here; Architectury asks the loader whether this is a development
        // environment.
        return false;
    }

    public static boolean isFabric() {
        return false;
    }
}
