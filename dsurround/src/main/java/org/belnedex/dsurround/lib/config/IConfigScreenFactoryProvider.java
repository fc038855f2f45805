package org.belnedex.dsurround.lib.config;

import java.util.Optional;

/**
 * Offers a screen that edits a configuration, when the mod it builds on is installed.
 */
public interface IConfigScreenFactoryProvider {

    /**
     * Empty when no editing screen can be offered for this class.
     */
    Optional<IScreenFactory<?>> getModConfigScreenFactory(Class<? extends ConfigurationData> configClass);
}
