// Stand-in for Architectury (not its code): a loaded mod.
package dev.architectury.platform;

import java.nio.file.Path;
import java.util.List;

public interface Mod {
    String getModId();

    List<Path> getFilePaths();
}
