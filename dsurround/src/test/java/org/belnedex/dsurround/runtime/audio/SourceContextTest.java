package org.belnedex.dsurround.runtime.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class SourceContextTest {

    /// Walls of stone `radius` blocks out from `centre` on every side, air inside.
    public static void room(final Level level, final BlockPos centre, final int radius) {
        // Only cells whose largest axis offset equals `radius` get stone, which makes a hollow
        // cube shell. Radius 4 gives 9³ − 7³ = 386 blocks.
        for (int x = -radius; x <= radius; x++)
            for (int y = -radius; y <= radius; y++)
                for (int z = -radius; z <= radius; z++)
                    if (Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) == radius)
                        level.setBlockAndUpdate(new BlockPos(centre.getX() + x, centre.getY() + y, centre.getZ() + z),
                                Blocks.STONE.defaultBlockState());
    }

    @Test
    void reflectionsTheListenerCanReachFeedTheSendOfTheirDistanceAndWallsMuffleTheDirectPath() {
        final ClientLevel level = new ClientLevel();
        final Vec3 sound = new Vec3(0.5, 200.5, 0.5);
        final Vec3 inside = new Vec3(2.5, 200.5, 0.5);
        final TraceResult result = new TraceResult(4, 0);

        // In open air no ray meets a wall, so there are no sends, no occlusion and no airspace
        // checks.
        SourceContext.trace(level, sound, inside, result);
        assertArrayEquals(new float[4], result.sendGains);
        assertEquals(0F, result.occlusion);
        assertEquals(0, result.airspaceChecks);

        // Every ray meets a wall 3.5 to 6.1 blocks out: all of them feed the second send.
        room(level, new BlockPos(0, 200, 0), 4);
        // The same result is traced into again, so each trace must overwrite what the one before
        // left.
        SourceContext.trace(level, sound, inside, result);
        assertArrayEquals(new float[] {0F, 1F, 0F, 0F}, result.sendGains, 1e-5F);
        assertEquals(0F, result.occlusion);
        assertEquals(1F, result.sharedAirspace);

        // Outside, the listener hears the sound through one wall and none of its reflections.
        SourceContext.trace(level, sound, new Vec3(10.5, 200.5, 0.5), result);
        assertArrayEquals(new float[4], result.sendGains);
        assertEquals(1F, result.occlusion);
        // When the direct path is blocked, every ray is checked for a shared airspace.
        assertEquals(SourceContext.RAYS, result.airspaceChecks);
        assertEquals(0F, result.sharedAirspace);

        // With fewer sends, the longer reflections fold into the last one.
        final TraceResult one = new TraceResult(1, 0);
        SourceContext.trace(level, sound, inside, one);
        assertEquals(1F, one.sendGains[0], 1e-5F);
    }
}
