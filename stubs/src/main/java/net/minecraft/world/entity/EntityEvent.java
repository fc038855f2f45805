// Stand-in for Minecraft (not its code): the ids of the events the server sends about an entity.
package net.minecraft.world.entity;

public final class EntityEvent {
    public static final byte DEATH = 3;

    private EntityEvent() {
    }
}
