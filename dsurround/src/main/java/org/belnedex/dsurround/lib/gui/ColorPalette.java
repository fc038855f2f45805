/*
 * 24-bit RGB colour constants, with no alpha byte, shared by the GUI code.
 */
package org.belnedex.dsurround.lib.gui;

/// Named colours, as RGB.
public final class ColorPalette {

    public static final int GOLDENROD = 0xDAA520;
    public static final int DARK_VIOLET = 0x9400D3;
    public static final int SUN_GLOW = 0xFFCC33;

    private ColorPalette() {
    }
}
