// Stand-in for Minecraft (not its code): the fog of the open air, which the rain draws in; it works
// out how far the fog reaches.
package net.minecraft.client.renderer.fog.environment;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.util.Mth;

public class AtmosphericFogEnvironment {
    /// Share of the clear reach that full rain leaves.
    private static final float RAIN_REACH = 0.75F;

    public void setupFog(final FogData data, final ClientLevel level, final float renderDistance, final float partialTick) {
        data.environmentalEnd = renderDistance * Mth.lerp(level.getRainLevel(partialTick), 1F, RAIN_REACH);
    }
}
