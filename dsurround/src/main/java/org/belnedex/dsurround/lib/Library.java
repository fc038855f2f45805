package org.belnedex.dsurround.lib;

import org.belnedex.dsurround.Constants;
import org.belnedex.dsurround.lib.logging.IModLog;
import org.belnedex.dsurround.lib.logging.ModLog;

/// What the mod's library code shares: its log.
public final class Library {

    /**
     * The one logger shared by the library, named by the mod id.
     */
    public static final IModLog LOGGER = new ModLog(Constants.MOD_ID);

    private Library() {
    }
}
