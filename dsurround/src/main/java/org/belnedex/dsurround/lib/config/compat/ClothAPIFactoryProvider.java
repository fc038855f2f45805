/*
 * Supplies a Cloth Config screen factory for the given configuration class when that library is
 * installed, and an empty Optional otherwise.
 */
package org.belnedex.dsurround.lib.config.compat;

import java.util.Optional;

import org.belnedex.dsurround.lib.config.ConfigurationData;
import org.belnedex.dsurround.lib.config.IConfigScreenFactoryProvider;
import org.belnedex.dsurround.lib.config.IScreenFactory;
import org.belnedex.dsurround.lib.platform.KnownMod;

public class ClothAPIFactoryProvider implements IConfigScreenFactoryProvider {
    @Override
    public Optional<IScreenFactory<?>> getModConfigScreenFactory(final Class<? extends ConfigurationData> configClass) {
        // The install check runs first, so ClothAPIFactory is only constructed when Cloth Config
        // is present.
        return KnownMod.CLOTH_CONFIG.isInstalled() ?
                Optional.of(new ClothAPIFactory(ConfigurationData.getConfig(configClass))) :
                Optional.empty();
    }
}
