// Stand-in for Minecraft (not its code): a named value that biomes and dimensions set.
package net.minecraft.world.attribute;

public final class EnvironmentAttribute<T> {
    private final String name;

    EnvironmentAttribute(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
