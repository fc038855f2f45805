// Stand-in for Minecraft (not its code): a lightning bolt entity, with the seed its shape is drawn from.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    public long seed;

    public LightningBolt(final Level level) {
        super(level);
        this.seed = level.random.nextLong();
    }
}
