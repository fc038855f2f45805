// Stand-in for Minecraft (not its code): what a ray trace runs along; it stops at collision shapes and fluids.
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;

    public ClipContext(final Vec3 from, final Vec3 to, final Block block, final Fluid fluid, final CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() {
        return this.from;
    }

    public Vec3 getTo() {
        return this.to;
    }

    /// Which shape of a block stops the trace.
    public enum Block {
        COLLIDER
    }

    /// Which fluids stop the trace.
    public enum Fluid {
        ANY
    }
}
