package org.belnedex.dsurround.lib.compat;

/// What the shader pack mod (Iris) would say. This build does not talk to it, so no shader pack
/// is in use.
public final class IrisCompat {

    private IrisCompat() {
    }

    public static boolean isShaderPackInUse() {
        // Always false in this build.
        return false;
    }
}
