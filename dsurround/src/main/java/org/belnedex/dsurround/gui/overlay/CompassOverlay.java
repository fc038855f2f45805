package org.belnedex.dsurround.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.Constants;
import org.belnedex.dsurround.config.libraries.IDimensionInformation;
import org.belnedex.dsurround.config.libraries.ITagLibrary;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.di.Cacheable;
import org.belnedex.dsurround.lib.random.IRandomizer;
import org.belnedex.dsurround.lib.random.Randomizer;
import org.belnedex.dsurround.tags.ItemEffectTags;

/**
 * The compass overlay: a compass rose above the crosshair, turned to the player's heading, while a
 * compass is held; optionally in the margin while a compass is carried. Where compasses wobble it
 * spins at random.
 */
@Cacheable
public final class CompassOverlay extends AbstractOverlay {

    private static final ResourceLocation TEXTURE = Constants.asId("textures/gui/compass.png");
    /** Size of the rose, which is the whole texture. */
    private static final int SIZE = 128;
    /** Draw scale above the crosshair and in the margin. */
    private static final float DRAW_SCALE = 0.75F;
    private static final float MARGIN_DRAW_SCALE = 0.5F;
    /** Gap between the crosshair and the compass. */
    private static final float CROSSHAIR_GAP = 10.0F;

    private final Configuration config;
    private final ITagLibrary tagLibrary;
    private final IDimensionInformation dimensionInformation;
    private final MarginLayout marginLayout;
    private final CompassWobble wobbler = new CompassWobble();

    private boolean showing;
    private boolean inMargin;
    private boolean spinRandomly;
    private float scale = 1.0F;
    private float lastHeading;
    private float heading;

    public CompassOverlay(
            final Configuration config,
            final ITagLibrary tagLibrary,
            final IDimensionInformation dimensionInformation,
            final MarginLayout marginLayout) {
        this.config = config;
        this.tagLibrary = tagLibrary;
        this.dimensionInformation = dimensionInformation;
        this.marginLayout = marginLayout;
    }

    @Override
    public void tick(final Minecraft client) {
        // Kept so that the heading snaps instead of sweeping on the tick the compass first shows.
        final var wasShowing = this.showing;
        this.showing = false;
        this.spinRandomly = false;
        this.inMargin = this.config.compassAndClockOptions.showInMargin;
        if (GameUtils.isInGame()) {
            final var player = GameUtils.getPlayer().orElseThrow();
            final var main = player.getMainHandItem();
            final var off = player.getOffhandItem();
            final var mainShow = doShowCompass(main);
            final var offShow = doShowCompass(off);

            final var held = mainShow || offShow;

            // Shows when held, or when merely carried if margin mode is on.
            this.showing = held || (this.inMargin && MarginLayout.carries(player, this::doShowCompass));
            if (!held && this.inMargin) {
                // In the margin the compass spins unless some carried compass works here
                this.spinRandomly = !MarginLayout.carries(player, stack -> doShowCompass(stack) && !doCompassSpin(stack));
            } else {
                // Held: only the compass actually drawn decides, so a spinning one in the other
                // hand doesn't count.
                this.spinRandomly = shouldSpin(mainShow, mainShow && doCompassSpin(main), offShow, offShow && doCompassSpin(off));
            }

            if (this.showing) {
                this.scale = (float) this.config.compassAndClockOptions.scale;
                // The wobble and heading advance only while the compass shows.
                this.wobbler.update(player.level().getGameTime());
                // Clockwise from north.
                final var heading = Mth.positiveModulo(player.getYRot() + 180.0F, 360.0F);
                this.lastHeading = wasShowing ? this.heading : heading;
                this.heading = heading;
            }
        }

        // E.g. at scale 1 the margin slot is 128 × 0.5 = 64 square. It is zero when not in the
        // margin, so the slot is freed.
        final var size = this.showing && this.inMargin ? SIZE * this.scale * MARGIN_DRAW_SCALE : 0;
        this.marginLayout.setCompass(size, size);
    }

    /**
     * Whether the compass shown spins: the one in the main hand when it shows, else the one in the
     * off hand.
     */
    static boolean shouldSpin(final boolean mainHandShow, final boolean mainHandSpin, final boolean offHandShow, final boolean offHandSpin) {
        // The main hand wins whenever its compass shows, even if the off-hand one would spin.
        return mainHandShow ? mainHandSpin : offHandShow && offHandSpin;
    }

    public boolean isShowing() {
        return this.showing;
    }

    /** Half the width the compass takes above the crosshair. */
    public float halfWidth() {
        // E.g. at scale 1 this is 128 × 0.75 / 2 = 48. The clock uses it to sit beside the
        // compass.
        return SIZE * this.scale * DRAW_SCALE / 2;
    }

    private boolean doShowCompass(final ItemStack stack) {
        return this.tagLibrary.is(ItemEffectTags.COMPASSES, stack);
    }

    private boolean doCompassSpin(final ItemStack stack) {
        return this.dimensionInformation.getCompassWobble() && this.tagLibrary.is(ItemEffectTags.COMPASS_WOBBLE, stack);
    }

    @Override
    public void render(final GuiGraphics context, final float partialTick) {
        if (!this.showing)
            return;

        final float x;
        final float y;
        final float size;
        if (this.inMargin) {
            final var place = this.marginLayout.place(this.config.compassAndClockOptions.marginPosition, context.guiWidth(), context.guiHeight());
            x = place.compassX();
            y = place.compassY();
            size = this.scale * MARGIN_DRAW_SCALE;
        } else {
            size = this.scale * DRAW_SCALE;
            x = context.guiWidth() / 2.0F;
            // The rose's centre sits half its drawn size above the gap, so its bottom edge clears
            // the crosshair.
            y = context.guiHeight() / 2.0F - CROSSHAIR_GAP - SIZE * size / 2;
        }

        // The rose turns against the heading so that its north points north.
        final var turn = this.spinRandomly
                ? this.wobbler.getRandomlySpinningRotation(partialTick)
                : -Mth.rotLerp(partialTick, this.lastHeading, this.heading);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        final var pose = context.pose();
        pose.pushPose();
        try {
            pose.translate(x, y, 0);
            pose.scale(size, size, 1.0F);
            pose.mulPose(Axis.ZP.rotationDegrees(turn));
            // Drawn centred on the origin, so the turn is about the rose's middle.
            context.blit(TEXTURE, -SIZE / 2, -SIZE / 2, 0, 0, SIZE, SIZE, SIZE, SIZE);
        } finally {
            pose.popPose();
            RenderSystem.disableBlend();
        }
    }

    /**
     * A needle with no heading to keep: it swings toward a target that changes at random, overshooting
     * and settling like a loose needle.
     */
    public static final class CompassWobble {

        /** Chance a tick that the needle picks a new target. */
        private static final int NEW_TARGET_ONE_IN = 20;

        /**
         * Seeded per instance from the clock, so the compass and the watch wobble differently.
         */
        private final IRandomizer random = Randomizer.create(System.nanoTime());
        private float target;
        private float rotation;
        private float lastRotation;
        private float speed;
        /**
         * Starts at a value no game time equals, so the first update always runs.
         */
        private long lastUpdateTick = Long.MIN_VALUE;

        /** Moves the needle once per game tick. */
        public void update(final long gameTime) {
            // Repeat calls within one game tick are ignored, so the needle moves at most once a
            // tick.
            if (gameTime == this.lastUpdateTick)
                return;
            this.lastUpdateTick = gameTime;
            // About one tick in 20 picks a new target anywhere on the circle.
            if (this.random.nextInt(NEW_TARGET_ONE_IN) == 0)
                this.target = this.random.nextFloat() * 360.0F;
            this.lastRotation = this.rotation;
            // A damped spring: the pull is 10% of the short-way distance and speed keeps 80%. E.g.
            // from rest at 0 with target 90 the speed becomes 9 × 0.8 = 7.2.
            this.speed = (this.speed + Mth.wrapDegrees(this.target - this.rotation) * 0.1F) * 0.8F;
            // Rotation is never wrapped; wrapDegrees above keeps the pull the short way
            // regardless.
            this.rotation += this.speed;
        }

        /** The needle's turn in degrees, between the last tick and this one. */
        public float getRandomlySpinningRotation(final float partialTick) {
            // A plain lerp is enough because the unwrapped rotation never jumps across the seam.
            return Mth.lerp(partialTick, this.lastRotation, this.rotation);
        }
    }
}
