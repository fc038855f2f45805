// Stand-in for Minecraft (not its code): a player with an inventory.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();

    protected Player(final Level level) {
        super(level);
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    public ItemStack getMainHandItem() {
        return this.inventory.getSelected();
    }

    public ItemStack getOffhandItem() {
        return this.inventory.offhand.get(0);
    }

    /**
     * Always the right arm here; the game's players use the main hand they have chosen.
     */
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }
}
