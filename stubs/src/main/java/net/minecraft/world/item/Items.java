// Stand-in for Minecraft (not its code): the item kinds dsurround names.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("air");
    public static final Item FILLED_MAP = new Item("filled_map");

    private Items() {
    }
}
