// Stand-in for Minecraft (not its code): the item kinds dsurround names.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("air");
    public static final Item FILLED_MAP = new Item("filled_map");
    public static final Item CLOCK = new Item("clock");
    public static final Item COMPASS = new Item("compass");

    private Items() {
    }
}
