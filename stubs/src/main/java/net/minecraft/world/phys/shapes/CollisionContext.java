// Stand-in for Minecraft (not its code): who a collision shape is asked for; here always no entity.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() {
        return new CollisionContext() {
        };
    }
}
