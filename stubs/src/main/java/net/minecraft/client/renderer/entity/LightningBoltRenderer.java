// Stand-in for Minecraft (not its code): draws vanilla's lightning bolts; it draws nothing and counts the bolts it was asked to draw.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LightningBolt;

public class LightningBoltRenderer {
    private int drawn;

    public void render(final LightningBolt entity, final float entityYaw, final float partialTicks, final PoseStack poseStack, final MultiBufferSource buffer, final int packedLight) {
        this.drawn++;
    }

    public int drawn() {
        return this.drawn;
    }
}
