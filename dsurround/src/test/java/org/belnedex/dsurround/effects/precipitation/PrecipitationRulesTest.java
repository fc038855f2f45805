/*
 * Checks precipitation helpers with plain inputs: finding snowflakes as opaque islands in a
 * texture's alpha and turning a fractional rate into a count of tries. It also covers choosing the
 * face a streak wets from the wind and the share of sleet across a temperature band.
 */
package org.belnedex.dsurround.effects.precipitation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.core.Direction;

class PrecipitationRulesTest {

    @Test
    void snowflakesAreTheOpaqueIslandsOfTheTextureUpToTheLargestSize() {
        // Indexed [y][x], matching the lookup lambda that reads alpha[y][x].
        final int[][] alpha = new int[20][20];
        // A 2 by 2 island, and a pair joined at a corner.
        alpha[1][1] = alpha[1][2] = alpha[2][1] = alpha[2][2] = 255;
        // Pixels (6, 1) and (7, 2) touch only at a corner, yet they come out as one flake from 6
        // to 8 by 1 to 3, so diagonal neighbours join.
        alpha[1][6] = alpha[2][7] = 200;
        // Too faint to count, and too wide to be a flake.
        alpha[5][5] = 10;
        for (int x = 0; x < 17; x++)
            alpha[10][x] = 255;

        final List<Snowflakes.Flake> flakes = Snowflakes.find(20, 20, (x, y) -> alpha[y][x]);
        // Bounds are fractions of the 20-pixel texture with an exclusive far edge: the island on
        // pixels 1 and 2 gives 1/20 to 3/20.
        assertEquals(List.of(new Snowflakes.Flake(1 / 20F, 1 / 20F, 3 / 20F, 3 / 20F, 2),
                new Snowflakes.Flake(6 / 20F, 1 / 20F, 8 / 20F, 3 / 20F, 2)), flakes);
    }

    @Test
    void aRateIsTriedItsWholeTimesAndOnceMoreByTheChanceOfItsFraction() {
        // A rate of 2.25 always gives two tries. The 0.25 fraction adds a third when the second
        // argument is 0.2 but not when it is 0.3.
        assertEquals(2, AfterRainDrips.tries(2.25F, 0.3F));
        assertEquals(3, AfterRainDrips.tries(2.25F, 0.2F));
        assertEquals(0, AfterRainDrips.tries(0F, 0F));
    }

    @Test
    void aStreakWetsTheFaceTheWindBlowsAgainstOrAnySideInTheStill() {
        assertEquals(Direction.WEST, Landings.windwardFace(1F, 0.2F, 0.5F, 0.1F, 0));
        assertEquals(Direction.NORTH, Landings.windwardFace(1F, 0.2F, 0.5F, 0.9F, 0));
        assertEquals(Direction.SOUTH, Landings.windwardFace(-0.2F, -1F, 0.5F, 0.9F, 0));
        // With a third argument of 0.01, the face is from2DDataValue of the last argument, so in
        // near-still air the caller's index picks the side.
        assertEquals(Direction.from2DDataValue(3), Landings.windwardFace(1F, 0F, 0.01F, 0.1F, 3));
    }

    @Test
    void rainJustAboveFreezingCarriesSleetFadingOverTheBand() {
        // The sleet share is 0 at 0.1, SLEET_MAX_SHARE at 0.15, half of that at 0.2 and 0 again at
        // 0.3.
        assertEquals(0F, LevelColumns.sleetShare(0.1F));
        assertEquals(LevelColumns.SLEET_MAX_SHARE, LevelColumns.sleetShare(0.15F));
        assertEquals(LevelColumns.SLEET_MAX_SHARE / 2, LevelColumns.sleetShare(0.2F), 1e-6F);
        assertEquals(0F, LevelColumns.sleetShare(0.3F));
    }
}
