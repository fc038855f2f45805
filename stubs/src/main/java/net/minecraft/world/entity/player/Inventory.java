// Stand-in for Minecraft (not its code): the 36 main slots of a player's inventory, the first 9 the
// hotbar with one selected, and the off hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public int selected;

    public static int getSelectionSize() {
        return 9;
    }

    public ItemStack getSelected() {
        return this.items.get(this.selected);
    }

    public ItemStack getItem(final int slot) {
        return this.items.get(slot);
    }
}
