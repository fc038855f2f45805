// Stand-in for Minecraft (not its code): renders the level by firing NeoForge's stage events; draws nothing itself.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LevelRenderer {
    public void renderLevel(final DeltaTracker deltaTracker, final Camera camera, final PoseStack poseStack) {
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, this, poseStack, camera, deltaTracker));
    }
}
