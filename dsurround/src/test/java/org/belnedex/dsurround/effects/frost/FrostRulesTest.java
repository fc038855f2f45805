/*
 * Checks where frost can lie and how strong it should be. A row of five glass panes stands in a
 * test level, seen through a hand-built IFrostWorld, and FrostFaces.facesOf reports the faces of
 * the pane at z 1 into a list. FrostConditions.target and ease are called directly with plain
 * numbers, with no level or tick involved.
 */
package org.belnedex.dsurround.effects.frost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

class FrostRulesTest {

    @Test
    void aRowOfPanesGetsItsBroadSidesReachingOverItsNeighboursUpToTheReachButNotItsThinEnds() {
        final ClientLevel level = new ClientLevel();
        // The panes run along z from 0 to 4, so the pane under test at z 1 has a pane neighbour on
        // each side along the row.
        for (int z = 0; z < 5; z++)
            level.setBlockAndUpdate(new BlockPos(0, 64, z), Blocks.GLASS_PANE.defaultBlockState());
        // Packed light and temperature are fixed at 0, so only the block layout decides which
        // faces come out; frosts accepts only glass panes.
        final IFrostWorld world = new IFrostWorld() {
            public BlockGetter blocks() { return level; }
            public int packedLight(final BlockPos pos) { return 0; }
            public int skyLight(final BlockPos pos) { return level.getBrightness(LightLayer.SKY, pos); }
            public float temperature(final BlockPos pos) { return 0F; }
            public boolean seesSky(final BlockPos pos) { return level.canSeeSky(pos); }
            public boolean frosts(final BlockState state) { return state.is(Blocks.GLASS_PANE); }
        };

        final List<FrostFace> faces = new ArrayList<>();
        // Each reported face goes through faces::add, so the list keeps the faces in the order
        // facesOf gives them.
        FrostFaces.facesOf(world, new BlockPos(0, 64, 1), Blocks.GLASS_PANE.defaultBlockState(), faces::add);
        // Two faces, both on the X axis, means only the broad sides are reported and the thin ends
        // along z are left out.
        assertEquals(2, faces.size());
        for (final FrostFace face : faces) {
            assertEquals(Direction.Axis.X, face.side.getAxis());
            // u0 matches the pane's own z of 1 and edgeV0 its y of 64. The upper edge bound is
            // written as 2 plus EDGE_REACH, so the expectation follows any change to that
            // constant.
            assertEquals(1F, face.u0);
            assertEquals(0F, face.edgeU0);
            assertEquals(2F + FrostFaces.EDGE_REACH, face.edgeU1);
            assertEquals(64F, face.edgeV0);
        }
    }

    @Test
    void frostNeedsTheColdGrowsByNightMeltsInTheMorningSunAndThawsFasterThanItGrows() {
        // The first argument is 0.3 here and 0 elsewhere; at 0.3 the target is 0 even with full
        // sky and a mid value in the fourth argument.
        assertEquals(0F, FrostConditions.target(0.3F, Direction.EAST, 1F, 0.5F, 1F));
        // Night passes COLDEST as the fourth argument and noon passes 0. Both give a positive
        // target, and night's is the larger.
        final float night = FrostConditions.target(0F, Direction.EAST, 1F, FrostConditions.COLDEST, 1F);
        final float noon = FrostConditions.target(0F, Direction.NORTH, 1F, 0F, 1F);
        assertTrue(night > noon && noon > 0F);
        // With the third argument at 0 the target is SHELTERED_SHARE times the open night value,
        // within 1e-6 for float rounding.
        assertEquals(FrostConditions.SHELTERED_SHARE * night, FrostConditions.target(0F, Direction.EAST, 0F, FrostConditions.COLDEST, 1F), 1e-6F);

        // In the morning the sun stands in the east: a clear sky melts the east side, an overcast one does not.
        assertTrue(FrostConditions.target(0F, Direction.EAST, 1F, 0.9F, 1F) < FrostConditions.target(0F, Direction.WEST, 1F, 0.9F, 1F));
        // With the last argument at 0, east and west get equal targets, so the sun's effect on one
        // side hangs on that argument.
        assertEquals(FrostConditions.target(0F, Direction.EAST, 1F, 0.9F, 0F), FrostConditions.target(0F, Direction.WEST, 1F, 0.9F, 0F));

        // One ease call from 0 toward 1 moves up by GROW_PER_TICK, and one from 1 toward 0 moves
        // down by MELT_PER_TICK. The last assert keeps melting the faster of the two.
        assertEquals(FrostConditions.GROW_PER_TICK, FrostConditions.ease(0F, 1F));
        assertEquals(1F - FrostConditions.MELT_PER_TICK, FrostConditions.ease(1F, 0F));
        assertTrue(FrostConditions.MELT_PER_TICK > FrostConditions.GROW_PER_TICK);
    }
}
