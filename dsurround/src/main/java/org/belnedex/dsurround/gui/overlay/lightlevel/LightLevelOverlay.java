package org.belnedex.dsurround.gui.overlay.lightlevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LightLayer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;
import org.belnedex.dsurround.gui.overlay.AbstractOverlay;
import org.belnedex.dsurround.lib.GameUtils;

/**
 * While the debug screen is open, marks each block near the player that a mob could stand on with
 * the block light above it, a number from the {@link LightLevelAtlas} drawn where the block's top
 * shows on the screen.
 */
public final class LightLevelOverlay extends AbstractOverlay {

    /** Blocks around the player, across and below/above the feet, that are marked. */
    private static final int RANGE = 8;
    /**
     * The scan covers 17 x 17 columns over 7 layers, up to 2023 blocks each tick.
     */
    private static final int BELOW = 4;
    private static final int ABOVE = 2;
    /** Size of a mark on the screen. */
    private static final int MARK_SIZE = 8;

    private final LightLevelAtlas atlas = new LightLevelAtlas();
    private final List<Mark> marks = new ArrayList<>();

    @Override
    public void tick(final Minecraft client) {
        // Cleared before the checks, so leaving the world or closing the debug screen removes the
        // marks.
        this.marks.clear();
        if (!GameUtils.isInGame() || !client.gui.getDebugOverlay().showDebugScreen())
            return;

        final var level = client.level;
        final var feet = client.player.blockPosition();
        final var pos = new BlockPos.MutableBlockPos();
        for (int dy = -BELOW; dy <= ABOVE; dy++)
            for (int dx = -RANGE; dx <= RANGE; dx++)
                for (int dz = -RANGE; dz <= RANGE; dz++) {
                    // pos is the floor block, and the mark belongs to the block above it.
                    pos.setWithOffset(feet, dx, dy, dz);
                    final var above = pos.above();
                    final var space = level.getBlockState(above);
                    // A mark needs a sturdy top face below, and a space above that neither blocks
                    // motion nor holds fluid.
                    if (level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP) && !space.blocksMotion() && space.getFluidState().isEmpty())
                        this.marks.add(new Mark(above, level.getBrightness(LightLayer.BLOCK, above)));
                }
    }

    @Override
    public void render(final GuiGraphics context, final float partialTick) {
        if (this.marks.isEmpty())
            return;
        this.atlas.refresh();
        if (!this.atlas.isReady())
            return;

        final var mc = GameUtils.getMC();
        final var camera = mc.gameRenderer.getMainCamera();
        final var eye = camera.getPosition();
        final var width = context.guiWidth();
        final var height = context.guiHeight();
        // Mark positions are taken relative to the eye, so the view needs only the projection and
        // the inverse camera rotation.
        final var view = new Matrix4f()
                .perspective((float) Math.toRadians(mc.options.fov().get()), (float) width / height, 0.05F, 1000.0F)
                .rotate(camera.rotation().conjugate(new Quaternionf()));

        final var at = new Vector4f();
        for (final var mark : this.marks) {
            // This is the centre of the floor block's top face, at the bottom of the space block.
            view.transform(at.set((float) (mark.pos().getX() + 0.5 - eye.x), (float) (mark.pos().getY() - eye.y), (float) (mark.pos().getZ() + 0.5 - eye.z), 1.0F));
            // Points behind the camera (w <= 0), or outside the clip range on x or y, get no mark.
            if (at.w <= 0 || Math.abs(at.x) > at.w || Math.abs(at.y) > at.w)
                continue;

            // Clip space to pixels, centred on the mark. For example, x/w of 0 at width 320 gives
            // 160 - 4 = 156.
            final int x = Math.round((at.x / at.w + 1) / 2 * width) - MARK_SIZE / 2;
            final int y = Math.round((1 - at.y / at.w) / 2 * height) - MARK_SIZE / 2;
            // The atlas is a render target, so its rows are sampled upside down.
            context.blit(LightLevelAtlas.ID, x, y, MARK_SIZE, MARK_SIZE,
                    LightLevelAtlas.cellU(mark.level()) * LightLevelAtlas.SIZE, LightLevelAtlas.sampledV(LightLevelAtlas.cellV(mark.level())) * LightLevelAtlas.SIZE,
                    LightLevelAtlas.CELL_SIZE, -LightLevelAtlas.CELL_SIZE, LightLevelAtlas.SIZE, LightLevelAtlas.SIZE);
        }
    }

    private record Mark(BlockPos pos, int level) {
    }
}
