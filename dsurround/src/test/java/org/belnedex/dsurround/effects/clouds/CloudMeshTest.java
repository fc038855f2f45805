/*
 * Tests the cloud mesh builder and the cloud noise. mesh runs CloudMesh.build over the whole field
 * with two sinks, one for settled vertices and one for changing ones, and collects each vertex's
 * direction, so a list's size counts vertices at four per face. The second test samples layered
 * noise on a grid and checks that rank turns a coverage into a matching share of covered points.
 */
package org.belnedex.dsurround.effects.clouds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import org.belnedex.dsurround.runtime.weather.CloudCover;

class CloudMeshTest {

    /**
     * SLAB and NONE differ only in their first value, 1 against 0.
     */
    private static final CloudCover SLAB = new CloudCover(1F, 0F, 4F, 4F, 0F, 0F);
    private static final CloudCover NONE = new CloudCover(0F, 0F, 4F, 4F, 0F, 0F);

    /// The directions of the vertices the mesh of the whole field gives each sink.
    private static List<List<Float>> mesh(final CloudField field) {
        final List<Float> settled = new ArrayList<>();
        final List<Float> changing = new ArrayList<>();
        CloudMesh.build(field, 0, 0, field.size(), field.size(), 0, 0,
                (x, y, z, shade, alpha, start, direction) -> settled.add(direction),
                (x, y, z, shade, alpha, start, direction) -> changing.add(direction),
                new CloudMesh.Parts());
        return List.of(settled, changing);
    }

    @Test
    void aSolidDeckShowsItsTopsBottomsAndOnlyItsOuterSidesAndFadesOutWhenItGoes() {
        final CloudField field = new CloudField();
        // Once the update at tick 0 settles the slab, the mesh has 9 + 9 + 12 = 30 faces of 4
        // vertices, all settled and none changing.
        field.update(SLAB, 0, 0, 1, 0, 1F, 0F, 0L, 0, 1);
        // 3x3 cells: a top and a bottom each, and the 12 sides on the rim.
        assertEquals(List.of(30 * 4, 0), mesh(field).stream().map(List::size).toList());

        // One tick later the cover drops to none, so the settled cells start to fade.
        field.update(NONE, 0, 0, 1, 0, 1F, 0F, 1L, 0, 1);
        final List<List<Float>> fading = mesh(field);
        // Nothing is settled any more. Each of the 9 bars now draws all 6 faces in the changing
        // sink: 9 × 6 × 4 = 216 vertices.
        assertEquals(0, fading.get(0).size());
        // Each old bar fades out whole: no neighbour's settled bar hides a side any more.
        assertEquals(9 * 6 * 4, fading.get(1).size());
        assertTrue(fading.get(1).stream().allMatch(d -> d == CloudMesh.FADE_OUT));

        // FADE_TICKS after the fade began it is over, and both sinks are empty.
        field.update(NONE, 0, 0, 1, 0, 1F, 0F, 1L + CloudField.FADE_TICKS, 0, 1);
        assertEquals(List.of(0, 0), mesh(field).stream().map(List::size).toList());
    }

    @Test
    void theRankSpreadsLayeredNoiseSoACoverageThresholdCoversThatShare() {
        // over[c] counts the samples whose rank clears the threshold for coverage[c].
        final int[] over = new int[3];
        final float[] coverage = {0.2F, 0.5F, 0.8F};
        // 20,000 samples lie on a 200 by 100 grid spaced 0.73 in x and 0.61 in z. Scale 3.5 and
        // seed 42 are fixed, so every run sees the same values.
        for (int i = 0; i < 20_000; i++) {
            final double x = i % 200 * 0.73;
            final double z = i / 200 * 0.61;
            final float value = CloudNoise.layered(x, z, 3.5, 42L);
            assertTrue(value >= 0F && value <= 1F);
            // A point counts as covered when its rank is at least 1 − coverage, so coverage 0.2
            // takes the top fifth of ranks.
            for (int c = 0; c < coverage.length; c++)
                if (CloudNoise.rank(value) >= 1F - coverage[c])
                    over[c]++;
        }
        // Each share must land within 0.06 of its coverage; for 0.5 that means between 8,800 and
        // 11,200 of the samples.
        for (int c = 0; c < coverage.length; c++)
            assertEquals(coverage[c], over[c] / 20_000F, 0.06F);
    }
}
