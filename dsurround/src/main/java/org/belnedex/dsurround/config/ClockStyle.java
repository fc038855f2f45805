package org.belnedex.dsurround.config;

import java.util.Locale;

import org.belnedex.dsurround.lib.config.ITranslatedEnum;

/// What the clock overlay shows while a clock is held: the time as text, the watch, both or nothing.
public enum ClockStyle implements ITranslatedEnum {
    NONE(false, false),
    TEXT(true, false),
    WATCH(false, true),
    TEXT_AND_WATCH(true, true);

    private final boolean text;
    private final boolean watch;

    ClockStyle(final boolean text, final boolean watch) {
        this.text = text;
        this.watch = watch;
    }

    /**
     * False only for NONE, the one style that shows neither text nor watch.
     */
    public boolean isShown() {
        return this.text || this.watch;
    }

    public boolean showText() {
        return this.text;
    }

    public boolean showWatch() {
        return this.watch;
    }

    @Override
    public String translationKey() {
        // For example, TEXT_AND_WATCH gives dsurround.config.clockStyle.text_and_watch. Renaming a
        // constant changes its key.
        return "dsurround.config.clockStyle." + name().toLowerCase(Locale.ROOT);
    }
}
