// Stand-in for Minecraft's blaze3d (not its code): a part of a GPU buffer.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
