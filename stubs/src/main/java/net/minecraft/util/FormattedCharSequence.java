// Stand-in for Minecraft (not its code): text laid out for drawing; here its characters in order.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
