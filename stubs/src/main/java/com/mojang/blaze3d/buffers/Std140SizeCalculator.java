// Stand-in for Minecraft's blaze3d (not its code): the std140 size of a uniform block.
package com.mojang.blaze3d.buffers;

public class Std140SizeCalculator {
    private int size;

    private Std140SizeCalculator align(final int alignment, final int bytes) {
        this.size = (this.size + alignment - 1) / alignment * alignment + bytes;
        return this;
    }

    public Std140SizeCalculator putFloat() {
        return align(4, 4);
    }

    public Std140SizeCalculator putVec2() {
        return align(8, 8);
    }

    public Std140SizeCalculator putVec4() {
        return align(16, 16);
    }

    public int get() {
        return this.size;
    }
}
