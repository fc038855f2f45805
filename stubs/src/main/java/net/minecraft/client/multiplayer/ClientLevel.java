// Stand-in for Minecraft (not its code): the client's world.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private DimensionSpecialEffects effects = DimensionSpecialEffects.OVERWORLD;

    public DimensionSpecialEffects effects() {
        return this.effects;
    }

    public void setEffects(final DimensionSpecialEffects effects) {
        this.effects = effects;
    }
}
