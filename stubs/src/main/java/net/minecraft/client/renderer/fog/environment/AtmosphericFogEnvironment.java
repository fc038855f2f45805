// Stand-in for Minecraft (not its code): the fog of the open air, which the rain draws in; it works
// out how far the fog reaches and keeps it.
package net.minecraft.client.renderer.fog.environment;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

public class AtmosphericFogEnvironment {
    /// Share of the clear reach that full rain leaves.
    private static final float RAIN_REACH = 0.75F;

    private float end;

    public void setupFog(final ClientLevel level, final float renderDistance, final float partialTick) {
        this.end = renderDistance * Mth.lerp(level.getRainLevel(partialTick), 1F, RAIN_REACH);
    }

    public float end() {
        return this.end;
    }
}
