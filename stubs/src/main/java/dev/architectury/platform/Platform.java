// Stand-in for Architectury (not its code): the loaded mods are those whose META-INF/neoforge.mods.toml is on the class path.
package dev.architectury.platform;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Platform {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static List<Mod> mods;

    private Platform() {
    }

    public static synchronized Collection<Mod> getMods() {
        if (mods == null) {
            mods = new ArrayList<>();
            try {
                for (final URL toml : Collections.list(Platform.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                    final Path root = toml.openConnection() instanceof JarURLConnection jar
                            ? Path.of(jar.getJarFileURL().toURI())
                            : Path.of(toml.toURI()).getParent().getParent();
                    final Matcher m;
                    try (InputStream in = toml.openStream()) {
                        m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                    while (m.find()) {
                        final String id = m.group(1);
                        mods.add(new Mod() {
                            @Override
                            public String getModId() {
                                return id;
                            }

                            @Override
                            public List<Path> getFilePaths() {
                                return List.of(root);
                            }
                        });
                    }
                }
            } catch (final Exception e) {
                throw new IllegalStateException("Unable to list the mods", e);
            }
        }
        return mods;
    }

    public static boolean isModLoaded(final String id) {
        return getOptionalMod(id).isPresent();
    }

    public static Optional<Mod> getOptionalMod(final String id) {
        return getMods().stream().filter(m -> m.getModId().equals(id)).findFirst();
    }
}
