// Stand-in for Minecraft (not its code): an entity with health, which dies when the server says so.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20F;

    protected LivingEntity(final Level level) {
        super(level);
    }

    public float getHealth() {
        return this.health;
    }

    public void setHealth(final float health) {
        this.health = health;
    }

    @Override
    public void handleEntityEvent(final byte id) {
        if (id == EntityEvent.DEATH)
            setHealth(0F);
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && this.health > 0F;
    }
}
