// Stand-in for Minecraft (not its code): the client's world.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private DimensionSpecialEffects effects = DimensionSpecialEffects.OVERWORLD;
    private int skyFlashTime;

    public DimensionSpecialEffects effects() {
        return this.effects;
    }

    public void setEffects(final DimensionSpecialEffects effects) {
        this.effects = effects;
    }

    /// The client world's own entity add, as in the game, where the bolts it is sent arrive.
    @Override
    public void addEntity(final Entity entity) {
        super.addEntity(entity);
    }

    public int getSkyFlashTime() {
        return this.skyFlashTime;
    }

    public void setSkyFlashTime(final int skyFlashTime) {
        this.skyFlashTime = skyFlashTime;
    }
}
