// Stand-in for Minecraft (not its code): the position of a 16x16x16 section.
package net.minecraft.core;

public record SectionPos(int x, int y, int z) {
    public static int blockToSectionCoord(final int block) {
        return block >> 4;
    }

    public static int blockToSectionCoord(final double block) {
        return blockToSectionCoord((int) Math.floor(block));
    }

    public static int sectionToBlockCoord(final int section) {
        return section << 4;
    }

    public static int sectionToBlockCoord(final int section, final int offset) {
        return (section << 4) + offset;
    }

    public static long asLong(final int x, final int y, final int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int x(final long packed) {
        return (int) (packed << 0 >> 42);
    }

    public static int y(final long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int z(final long packed) {
        return (int) (packed << 22 >> 42);
    }

    public long asLong() {
        return asLong(this.x, this.y, this.z);
    }
}
