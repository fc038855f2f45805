// Stand-in for Minecraft (not its code): what an entity is drawn from.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public boolean displayFireAnimation;
}
