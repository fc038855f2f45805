package org.belnedex.dsurround.lib.resources;

import dev.architectury.platform.Mod;
import dev.architectury.platform.Platform;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.belnedex.dsurround.lib.Library;

/**
 * Resolves a mod container to filesystem roots which relative paths can be resolved against, whether the
 * container is a directory or a jar. Opened jar filesystems are cached.
 */
public final class ModRoots {

    /**
     * An empty Optional records a jar that could not be opened, so it is not tried again. Opened
     * filesystems are kept open for later lookups.
     */
    private static final Map<Path, Optional<Path>> JARS = new ConcurrentHashMap<>();

    private ModRoots() {
    }

    /**
     * The roots of the mod holding {@code data/<namespace>}: the mod with the namespace as its id is tried first,
     * then every loaded mod.
     */
    public static List<Path> forNamespace(final String namespace) {
        final var folder = "data/" + namespace;
        // The mod named by the namespace only counts if it holds the folder. Otherwise the first
        // loaded mod that does hold it is used.
        final var owner = Platform.getOptionalMod(namespace)
                .filter(mod -> holds(of(mod), folder))
                .or(() -> Platform.getMods()
                        .stream()
                        .filter(mod -> holds(of(mod), folder))
                        .findFirst());

        if (owner.isEmpty()) {
            Library.LOGGER.info("No world generation files for %s in any mod: its biomes' traits aren't read from their definitions", namespace);
            // No roots, so find gives nothing for this namespace.
            return List.of();
        }
        Library.LOGGER.info("World generation files for %s are read from %s", namespace, owner.get().getModId());
        return of(owner.get());
    }

    /**
     * The filesystem roots of the mod, directories kept as-is and jars opened as archive filesystems.
     */
    public static List<Path> of(final Mod mod) {
        return of(mod.getFilePaths());
    }

    public static List<Path> of(final Collection<Path> paths) {
        final var result = new ArrayList<Path>();
        for (final var path : paths) {
            // A path that is neither a folder nor a file adds no root.
            if (Files.isDirectory(path)) {
                result.add(path);
            } else if (Files.isRegularFile(path)) {
                // computeIfAbsent opens each jar at most once, even across threads.
                JARS.computeIfAbsent(path, ModRoots::open).ifPresent(result::add);
            }
        }
        return result;
    }

    private static Optional<Path> open(final Path jar) {
        try {
            // A jar's root is "/" inside its archive filesystem.
            return Optional.of(FileSystems.newFileSystem(jar).getPath("/"));
        } catch (final IOException | RuntimeException ignored) {
            // An unreadable jar contributes no root.
            return Optional.empty();
        }
    }

    private static boolean holds(final List<Path> roots, final String folder) {
        return roots.stream().anyMatch(root -> Files.isDirectory(root.resolve(folder)));
    }

    /**
     * The file resolved against the first root which holds it, or nothing.
     */
    public static Optional<Path> find(final List<Path> roots, final String file) {
        // Roots are tried in order, so an earlier root's copy of a file wins.
        return roots.stream()
                .map(root -> root.resolve(file))
                .filter(Files::isRegularFile)
                .findFirst();
    }
}
