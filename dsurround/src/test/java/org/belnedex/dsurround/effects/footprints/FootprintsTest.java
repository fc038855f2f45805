/*
 * Tests footprints on a booted game with sand at height 64. A walking player leaves prints a
 * stride apart on alternating feet, and standing still leaves none. Prints fade and expire after
 * their lifetime, sooner in rain. Mobs leave prints too, landing from a jump sets both feet, and
 * stone takes none. drawn runs the render hook into a fake vertex consumer and rebuilds one Drawn
 * per four-corner quad, so the assertions check what would be drawn as well as the count.
 */
package org.belnedex.dsurround.effects.footprints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;

import org.belnedex.dsurround.config.FootprintStyle;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;

class FootprintsTest {

    /**
     * The expected distance in blocks between consecutive prints, checked to within 0.1.
     */
    private static final double STRIDE = 0.72;

    private LocalPlayer player;
    private Footprints footprints;

    /// A print as the render hook draws it: its middle, its alpha and its foot.
    private record Drawn(double x, double z, int alpha, boolean right) {
    }

    @BeforeEach
    void boot() {
        Main.boot();
        Minecraft.getInstance().level.setGround(64, Blocks.SAND.defaultBlockState());
        this.player = Minecraft.getInstance().player;
        this.player.setOnGround(true);
        this.footprints = ContainerManager.resolve(Footprints.class);
    }

    @AfterEach
    void dry() {
        // Clears the storm strength the rain case sets, so it does not carry into later tests.
        ContainerManager.resolve(IWeatherSimulation.class).clearStrength();
    }

    /**
     * Moves the entity along +z by perTick before each tick, so 40 ticks at 0.1 cover 4 blocks.
     */
    private static void walk(final Entity entity, final int ticks, final double perTick) {
        for (int i = 0; i < ticks; i++) {
            entity.setPos(entity.getX(), entity.getY(), entity.getZ() + perTick);
            Main.tick();
        }
    }

    private static void stand(final int ticks) {
        for (int i = 0; i < ticks; i++)
            Main.tick();
    }

    private static List<Drawn> drawn() {
        final List<Drawn> prints = new ArrayList<>();
        // quad sums the current quad's x and z centre and keeps its first corner's u; corner
        // counts the corners seen so far.
        final float[] quad = new float[3];
        final int[] corner = { 0 };
        final VertexConsumer consumer = new VertexConsumer() {
            private int color;

            @Override
            public VertexConsumer addVertex(final float x, final float y, final float z) {
                // Each vertex adds a quarter of its position, so after four corners quad holds the
                // quad's centre.
                quad[0] += x / 4;
                quad[1] += z / 4;
                return this;
            }

            @Override
            public VertexConsumer setColor(final int argb) {
                this.color = argb;
                return this;
            }

            @Override
            public VertexConsumer setUv(final float u, final float v) {
                // The first corner's u tells the foot: a print is right-footed when it equals the
                // shoe style's u0(true).
                if (corner[0] == 0)
                    quad[2] = u;
                // The fourth setUv call completes the quad. Its alpha is the top byte of the last
                // colour set, so 0x80FFFFFF gives 128. The sums are then reset for the next quad.
                if (++corner[0] == 4) {
                    prints.add(new Drawn(quad[0], quad[1], this.color >>> 24, quad[2] == FootprintStyle.SHOE.u0(true)));
                    quad[0] = quad[1] = 0;
                    corner[0] = 0;
                }
                return this;
            }
        };
        // The three zeros put the view at the origin, which is why the centres compare directly
        // with world positions such as 0.35 and 3.5.
        Footprints.render(new PoseStack(), type -> consumer, 0, 0, 0);
        return prints;
    }

    @Test
    void walkingOnSandLeavesPrintsAStrideApartOnAlternateFeetAndStandingStillNone() {
        // Twenty ticks of standing still must leave no print.
        stand(20);
        assertEquals(0, this.footprints.count());

        // 40 ticks at 0.1 cover 4 blocks, which at a 0.72 stride makes about five prints. The
        // drawn count must match the tracker's count.
        walk(this.player, 40, 0.1);
        final var prints = drawn();
        assertEquals(this.footprints.count(), prints.size());
        assertTrue(prints.size() >= 5, prints.toString());
        for (int i = 1; i < prints.size(); i++) {
            final var step = prints.get(i).z() - prints.get(i - 1).z();
            assertEquals(STRIDE, step, 0.1, prints.toString());
            assertTrue(prints.get(i).right() != prints.get(i - 1).right(), prints.toString());
        }
        // Walking south, the right foot falls to the west of the path.
        for (final var print : prints)
            assertEquals(print.right() ? 0.35 : 0.65, print.x(), 1e-3, prints.toString());

        // Standing still again adds no print and, well inside the lifetime, removes none.
        stand(20);
        assertEquals(prints.size(), this.footprints.count());
    }

    @Test
    void printsFadeAndAreGoneAfterTheirLifetimeSoonerInRain() {
        // Nine ticks at 0.1 cover 0.9 blocks, enough for one print to fall.
        walk(this.player, 9, 0.1);
        final int fresh = drawn().getFirst().alpha();
        stand(100);
        assertTrue(drawn().getFirst().alpha() < fresh);
        // Together with the 100 ticks already stood, this reaches LIFE ticks, by which point the
        // print is gone.
        stand((int) Footprints.LIFE - 100);
        assertEquals(0, this.footprints.count());

        Minecraft.getInstance().level.setRainLevel(1F);
        ContainerManager.resolve(IWeatherSimulation.class).setStrength(1F);
        walk(this.player, 9, 0.1);
        assertEquals(1, this.footprints.count());
        // In full rain a print lasts LIFE / (1 + RAIN_AGING) ticks, so one tick past that the
        // count is zero.
        stand((int) (Footprints.LIFE / (1 + Footprints.RAIN_AGING)) + 1);
        assertEquals(0, this.footprints.count());
    }

    @Test
    void mobsNearbyLeavePrintsLandingFromAJumpSetsBothFeetAndOnlyGroundThatTakesPrintsGetsThem() {
        // An anonymous subclass gives a plain living entity, placed on the ground at x 3.5.
        final LivingEntity mob = new LivingEntity(Minecraft.getInstance().level) {
        };
        mob.setPos(3.5, 64, 0.5);
        mob.setOnGround(true);
        Minecraft.getInstance().level.addEntity(mob);
        walk(mob, 20, 0.2);
        // All prints lie within 0.2 of x 3.5, so they follow the mob's path; the feet sit 0.15 to
        // either side, as 0.35 and 0.65 do around 0.5 for the player.
        assertTrue(drawn().stream().allMatch(p -> Math.abs(p.x() - 3.5) < 0.2));
        final int walked = this.footprints.count();
        assertTrue(walked >= 4);

        // Staying off the ground for AIRBORNE_TICKS and then landing counts as a jump, and the
        // landing must add exactly two prints, one for each foot.
        mob.setOnGround(false);
        stand(StrideTracker.AIRBORNE_TICKS);
        mob.setOnGround(true);
        stand(1);
        assertEquals(walked + 2, this.footprints.count());

        // A fresh boot switches the ground to stone. A player walking 4 blocks on it leaves no
        // print, and the count of zero also shows that the boot dropped the earlier prints.
        Main.boot();
        Minecraft.getInstance().level.setGround(64, Blocks.STONE.defaultBlockState());
        Minecraft.getInstance().player.setOnGround(true);
        walk(Minecraft.getInstance().player, 20, 0.2);
        assertEquals(0, this.footprints.count());
    }
}
