// Stand-in for Minecraft (not its code): an item kind, known by its name.
package net.minecraft.world.item;

public class Item {
    private final String name;

    public Item(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
