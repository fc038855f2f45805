/*
 * Checks GroundFogField, a grid of fog heights and densities built round a centre from an
 * IGroundFogSource. The fake Ground answers heights and densities by simple rules and records each
 * column whose light is read. That record shows which columns an update reads again after
 * lightChanged or columnChanged.
 */
package org.belnedex.dsurround.effects.groundfog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GroundFogFieldTest {

    /// Ground at 64 with a pillar at (-2, -2) and a plateau at 100 from x 3 on, thicker fog on the plateau,
    /// and a record of the columns whose light was read. The field round (0, 0) runs from -4 to 4.
    private static final class Ground implements IGroundFogSource {
        /**
         * Columns whose light was read, keyed by key(x, z).
         */
        final Set<Long> lit = new HashSet<>();
        /**
         * Left mutable so a test can raise the pillar and see whether the next update reads the
         * new height.
         */
        int pillar;

        Ground(final int pillar) {
            this.pillar = pillar;
        }

        @Override
        public int groundHeight(final int x, final int z) {
            return x == -2 && z == -2 ? this.pillar : x >= 3 ? 100 : 64;
        }

        @Override
        public float density(final int x, final int topY, final int z) {
            return x >= 3 ? 1F : 0.5F;
        }

        @Override
        public int light(final int x, final int y, final int z) {
            this.lit.add(key(x, z));
            return 0;
        }

        static long key(final int x, final int z) {
            // Puts x in the high 32 bits and z in the low 32. Masking z stops a negative z from
            // filling the high bits with ones; for example, x 1 and z -1 give 0x1_FFFFFFFF.
            return (long) x << 32 | (z & 0xFFFFFFFFL);
        }
    }

    @Test
    void aLonePillarIsLoweredAndFogIsAveragedOnlyOverItsOwnLevelInsideTheCircle() {
        final GroundFogField field = new GroundFogField(4);
        assertTrue(field.isIdle());
        // A centre of 0.5, 0.5 puts the field round column (0, 0), so it spans -4 to 4 on both
        // axes.
        field.update(new Ground(74), 0.5, 0.5, Float.NaN);
        assertFalse(field.isIdle());

        // Cell indices count from the low corner at -4. Cell (2, 2) is the pillar column (-2, -2),
        // lowered from 74 to 64, and cell (7, 4) is column (3, 0) on the plateau.
        assertEquals(64F, field.height(2, 2));
        assertEquals(100F, field.height(7, 4));
        // Cell (6, 4) is column (2, 0) at ground level, with density 0.5. Cell (0, 0) is the
        // corner column (-4, -4) outside the circle, which gets 0.
        assertEquals(0.5F, field.density(6, 4));
        assertEquals(0F, field.density(0, 0));

        field.clear();
        assertTrue(field.isIdle() && field.isEmpty());
    }

    @Test
    void aLightChangeRereadsTheColumnsWhoseGroundIsInItsSectionAndOnlyAnEditedColumnIsLookedAtAgain() {
        final Ground ground = new Ground(65);
        final GroundFogField field = new GroundFogField(4);
        field.update(ground, 0.5, 0.5, Float.NaN);
        // A pillar only one block above the ground around it keeps its height of 65.
        assertEquals(65F, field.height(2, 2));

        // Section (0, 4, 0) holds the ground at 64, not the plateau's at 100.
        ground.lit.clear();
        ground.pillar = 66;
        // With 16-block sections, section y 4 spans 64 to 79, so column (1, 1) is read again and
        // plateau column (3, 1) is not.
        field.lightChanged(0, 4, 0);
        field.update(ground, 0.5, 0.5, Float.NaN);
        assertTrue(ground.lit.contains(Ground.key(1, 1)));
        assertFalse(ground.lit.contains(Ground.key(3, 1)));
        // Reading the light again does not pick up the pillar's new height of 66.
        assertEquals(65F, field.height(2, 2));

        // Only after columnChanged on the pillar's column does the next update see 66.
        field.columnChanged(-2, -2);
        field.update(ground, 0.5, 0.5, Float.NaN);
        assertEquals(66F, field.height(2, 2));
    }
}
