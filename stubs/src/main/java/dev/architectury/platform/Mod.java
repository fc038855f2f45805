// Stand-in for Architectury (not its code): a loaded mod as the loader reports it.
package dev.architectury.platform;

import java.nio.file.Path;
import java.util.List;

public interface Mod {
    String getModId();

    String getVersion();

    String getName();

    List<Path> getFilePaths();
}
