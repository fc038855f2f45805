// Stand-in for Minecraft (not its code): hands out a vertex consumer per render type; the vertices go nowhere.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final VertexConsumer sink = new VertexConsumer() {
        };

        @Override
        public VertexConsumer getBuffer(final RenderType type) {
            return this.sink;
        }

        public void endBatch() {
        }
    }
}
