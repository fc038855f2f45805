// Stand-in for Minecraft (not its code): a named property of a block state.
package net.minecraft.world.level.block.state.properties;

public class Property<T extends Comparable<T>> {
    private final String name;

    public Property(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
