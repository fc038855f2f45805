// Stand-in for Minecraft (not its code): a value as held by a registry.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(final T value) {
        return () -> value;
    }
}
