package org.belnedex.dsurround.lib.config;

/**
 * Implemented by values that each supply their own translation key.
 */
public interface ITranslatedEnum {

    /**
     * @return The translation key for this value.
     */
    String translationKey();
}
