// Stand-in for Minecraft (not its code): a player with an inventory.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();

    protected Player(final Level level) {
        super(level);
    }

    public Inventory getInventory() {
        return this.inventory;
    }
}
