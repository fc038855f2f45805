package org.belnedex.dsurround.lib.text;

import java.util.Optional;

import net.minecraft.locale.Language;

/// Texts of the game's language.
public final class Localization {

    private Localization() {
    }

    /// The text for the key, when the language has one.
    public static Optional<String> loadIfPresent(final String key) {
        final Language language = Language.getInstance();
        // has is checked first so a missing key yields empty rather than whatever getOrDefault
        // falls back to.
        return language.has(key) ? Optional.of(language.getOrDefault(key)) : Optional.empty();
    }
}
