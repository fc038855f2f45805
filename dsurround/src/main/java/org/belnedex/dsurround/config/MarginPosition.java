package org.belnedex.dsurround.config;

import java.util.Locale;

import org.belnedex.dsurround.lib.config.ITranslatedEnum;

/// Where in the screen's margin the compass and the watch sit: -1, 0 or 1 across (left, centre,
/// right) and down (top, middle, bottom). At the centre of an edge they stand side by side, else
/// one above the other.
public enum MarginPosition implements ITranslatedEnum {
    /**
     * There is no middle-centre position, since the screen's centre is no margin.
     */
    TOP_LEFT(-1, -1),
    TOP_CENTER(0, -1),
    TOP_RIGHT(1, -1),
    MIDDLE_LEFT(-1, 0),
    MIDDLE_RIGHT(1, 0),
    BOTTOM_LEFT(-1, 1),
    BOTTOM_CENTER(0, 1),
    BOTTOM_RIGHT(1, 1);

    private final int horizontal;
    private final int vertical;

    MarginPosition(final int horizontal, final int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public int horizontal() {
        return this.horizontal;
    }

    public int vertical() {
        return this.vertical;
    }

    /**
     * True only for TOP_CENTER and BOTTOM_CENTER, the only positions with a horizontal of 0.
     */
    public boolean sideBySide() {
        return this.horizontal == 0;
    }

    @Override
    public String translationKey() {
        // For example, BOTTOM_RIGHT gives dsurround.config.marginPosition.bottom_right.
        return "dsurround.config.marginPosition." + name().toLowerCase(Locale.ROOT);
    }
}
