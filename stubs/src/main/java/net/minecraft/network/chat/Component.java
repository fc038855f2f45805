// Stand-in for Minecraft (not its code): chat text; translatable text reads the language files.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
    String getString();

    default FormattedCharSequence getVisualOrderText() {
        return this::getString;
    }

    static MutableComponent literal(final String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(final String key, final Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
