// Stand-in for Minecraft (not its code): draws an entity from the render state it extracts; it draws nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class EntityRenderer<T extends Entity, S extends EntityRenderState> {

    public void extractRenderState(final T entity, final S state, final float partialTick) {
        state.displayFireAnimation = entity.displayFireAnimation();
    }
}
