// Stand-in for Minecraft's blaze3d (not its code): a pipeline as the device compiled it.
package com.mojang.blaze3d.pipeline;

public record CompiledRenderPipeline(boolean isValid) {
}
