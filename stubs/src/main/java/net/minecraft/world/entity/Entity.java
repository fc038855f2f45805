// Stand-in for Minecraft (not its code): an entity with an id, a level, a position and the fire it burns with.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private boolean removed;
    private boolean onGround;
    private float yRot;
    private int remainingFireTicks;

    protected Entity(final Level level) {
        this.level = level;
    }

    public int getId() {
        return this.id;
    }

    public Level level() {
        return this.level;
    }

    public void setLevel(final Level level) {
        this.level = level;
    }

    public Vec3 position() {
        return this.position;
    }

    public double getX() {
        return this.position.x;
    }

    public double getY() {
        return this.position.y;
    }

    public double getZ() {
        return this.position.z;
    }

    public void setPos(final double x, final double y, final double z) {
        this.position = new Vec3(x, y, z);
    }

    public boolean onGround() {
        return this.onGround;
    }

    public void setOnGround(final boolean onGround) {
        this.onGround = onGround;
    }

    public float getYRot() {
        return this.yRot;
    }

    public void setYRot(final float yRot) {
        this.yRot = yRot;
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return this.position.add(0, getEyeHeight(), 0);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(this.position);
    }

    /**
     * Every entity here is 1.8 high and 0.6 wide; the game takes the size from the entity type's
     * dimensions.
     */
    public float getBbHeight() {
        return 1.8F;
    }

    public float getBbWidth() {
        return 0.6F;
    }

    public void setRemainingFireTicks(final int ticks) {
        this.remainingFireTicks = ticks;
    }

    public boolean isOnFire() {
        return this.remainingFireTicks > 0;
    }

    /// Whether vanilla draws fire on the entity.
    public boolean displayFireAnimation() {
        return isOnFire();
    }

    /// An event the server sent about the entity.
    public void handleEntityEvent(final byte id) {
    }

    public boolean isAlive() {
        return !this.removed;
    }

    public void discard() {
        this.removed = true;
    }

    public boolean isRemoved() {
        return this.removed;
    }
}
