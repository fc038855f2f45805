// Stand-in for Minecraft (not its code): a particle that moves with its speed, gravity and friction,
// lands on solid blocks when it has physics, and is removed at the end of its life.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public abstract class Particle {
    protected final ClientLevel level;
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected float bbWidth = 0.6F, bbHeight = 1.8F;
    protected float rCol = 1F, gCol = 1F, bCol = 1F, alpha = 1F;
    protected float roll, oRoll;

    protected Particle(final ClientLevel level, final double x, final double y, final double z) {
        this.level = level;
        this.x = this.xo = x;
        this.y = this.yo = y;
        this.z = this.zo = z;
        this.lifetime = 20 + level.random.nextInt(20);
    }

    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        if (this.age++ >= this.lifetime) {
            remove();
            return;
        }
        this.yd -= 0.04 * this.gravity;
        move(this.xd, this.yd, this.zd);
        this.xd *= this.friction;
        this.yd *= this.friction;
        this.zd *= this.friction;
    }

    /// Moves by the step; with physics, a fall into a solid block stops on its top.
    public void move(final double dx, double dy, final double dz) {
        this.onGround = false;
        if (this.hasPhysics && dy < 0) {
            final BlockPos below = BlockPos.containing(this.x + dx, this.y + dy, this.z + dz);
            if (this.level.getBlockState(below).blocksMotion()) {
                dy = below.getY() + 1 - this.y;
                this.yd = 0;
                this.onGround = true;
            }
        }
        this.x += dx;
        this.y += dy;
        this.z += dz;
    }

    protected void setSize(final float width, final float height) {
        this.bbWidth = width;
        this.bbHeight = height;
    }

    protected void setAlpha(final float alpha) {
        this.alpha = alpha;
    }

    /// Packed sky and block light where the particle is.
    protected int getLightColor(final float partialTick) {
        final BlockPos pos = BlockPos.containing(this.x, this.y, this.z);
        return this.level.getBrightness(LightLayer.SKY, pos) << 20 | this.level.getBrightness(LightLayer.BLOCK, pos) << 4;
    }

    public Vec3 getPos() {
        return new Vec3(this.x, this.y, this.z);
    }

    public boolean isAlive() {
        return !this.removed;
    }

    public void remove() {
        this.removed = true;
    }
}
