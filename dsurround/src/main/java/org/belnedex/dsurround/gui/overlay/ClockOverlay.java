package org.belnedex.dsurround.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.config.ClockStyle;
import org.belnedex.dsurround.config.libraries.IDimensionInformation;
import org.belnedex.dsurround.config.libraries.ITagLibrary;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.collections.ObjectArray;
import org.belnedex.dsurround.lib.gui.ColorGradient;
import org.belnedex.dsurround.lib.gui.ColorPalette;
import org.belnedex.dsurround.lib.seasons.ISeasonalInformation;
import org.belnedex.dsurround.lib.time.MinecraftClock;
import org.belnedex.dsurround.tags.ItemEffectTags;

/**
 * The pocket watch overlay: a time/season text box and a watch face with hands and
 * a season or moon disc. It shows while a clock is held in either hand or looked at
 * in an item frame, and optionally in the margin while a clock is carried.
 */
public final class ClockOverlay extends AbstractOverlay {

    /** Distance of the text box above the bottom of the screen. */
    private static final int BOTTOM_OFFSET = 88;

    /** Size of the watch texture atlas. */
    private static final int ATLAS_SIZE = 256;
    /** Size of the watch face and glass cells. */
    private static final int WATCH_SIZE = 128;
    /** Offset of the dial centre within the watch face. */
    private static final int DIAL_X = 64, DIAL_Y = 74;
    /** Row of the glass overlay in the atlas. */
    private static final int GLASS_V = 128;
    /** Size of the season and moon discs. */
    private static final int DISC_SIZE = 64;
    /** Atlas positions of the discs. */
    private static final int SEASON_DISC_U = 128, MOON_DISC_U = 192, DAY_DISC_U = 160, DAY_DISC_V = 64;
    /** Size of the day disc. */
    private static final int DAY_DISC_SIZE = 32;
    /** Vertical offset of the day disc from the dial centre. */
    private static final int DAY_DISC_Y = -10;
    /** Size of a hand cell. */
    private static final int HAND_WIDTH = 16, HAND_HEIGHT = 64;
    /** Point within a hand cell that the hand turns about. */
    private static final int HAND_PIVOT_X = 8, HAND_PIVOT_Y = 48;
    /** Atlas positions of the hands. */
    private static final int HOUR_HAND_U = 128, MINUTE_HAND_U = 144, HANDS_V = 64;

    /** Draw scale of the watch above the crosshair. */
    private static final float WATCH_DRAW_SCALE = 0.75F;
    /** Vertical scale of the watch; 1 draws it unsquashed. */
    private static final float WATCH_TILT = 1.0F;

    /** Gap between the crosshair and the watch. */
    private static final float CROSSHAIR_GAP = 10.0F;
    /** Gap between the compass and the watch. */
    private static final float COMPASS_GAP = 8.0F;
    /** Draw scale of the watch in the margin. */
    private static final float MARGIN_WATCH_DRAW_SCALE = 0.5F;
    /** Disc turn in degrees per sub-season step. */
    static final float SUB_SEASON_TURN = 30;
    /** Most the disc turns per tick, in degrees. */
    static final float DISC_TURN_PER_TICK = 2;
    /** Day time ticks per game minute. */
    static final double GAME_MINUTE = 1000.0d / 60;
    /** Degrees the minute hand overshoots when it steps. */
    static final double TICK_OVERSHOOT = 1.5d;
    /** Fraction of a game minute over which the overshoot settles. */
    static final double TICK_SETTLE = 0.15d;

    private final ITagLibrary tagLibrary;
    private final IDimensionInformation dimensionInformation;
    private final ISeasonalInformation seasonalInformation;
    private final Configuration config;
    private final CompassOverlay compass;
    private final MarginLayout marginLayout;
    private final MinecraftClock clock;
    private final CompassOverlay.CompassWobble wobbler = new CompassOverlay.CompassWobble();
    private boolean spinRandomly;

    private final ColorGradient gradient;
    private final ObjectArray<Component> clockDisplay = new ObjectArray<>(2);
    private boolean textShown;
    private ClockStyle style;
    private int renderWidth;
    private int renderHeight;
    private int color;

    private boolean watchShown;
    private ResourceLocation texture;
    private boolean inMargin;
    private float scale;
    /** +1 to draw the watch right of the compass, -1 to the left. */
    private int side;
    private long lastDayTime;
    private long dayTime;
    private boolean seasonDisc;
    /** The disc's turn and the previous tick's. */
    private float lastDiscAngle;
    private float discAngle;

    public ClockOverlay(
            Configuration config,
            ITagLibrary tagLibrary,
            IDimensionInformation dimensionInformation,
            ISeasonalInformation seasonalInformation,
            CompassOverlay compass,
            MarginLayout marginLayout) {
        this.tagLibrary = tagLibrary;
        this.dimensionInformation = dimensionInformation;
        this.seasonalInformation = seasonalInformation;
        this.config = config;
        this.compass = compass;
        this.marginLayout = marginLayout;
        this.clock = new MinecraftClock();
        this.gradient = new ColorGradient(ColorPalette.DARK_VIOLET, ColorPalette.SUN_GLOW, 180.0F);
        this.style = this.config.compassAndClockOptions.clockStyle;
        this.texture = this.config.compassAndClockOptions.watchStyle.getTexture();
    }

    @Override
    public void tick(final Minecraft client) {
        // Kept so that tickWatch can snap the hands and disc into place on the tick the watch
        // first shows.
        var watchWasShown = this.watchShown;
        // Cleared every tick, so nothing stays drawn once the style hides the clock or the player
        // leaves the game.
        this.textShown = false;
        this.watchShown = false;
        this.spinRandomly = false;
        this.inMargin = this.config.compassAndClockOptions.showInMargin;
        this.style = this.config.compassAndClockOptions.clockStyle;
        if (this.style.isShown() && GameUtils.isInGame()) {

            // Relies on isInGame meaning a player is present.
            var player = GameUtils.getPlayer().orElseThrow();

            var mainHandShow = doShowClock(player.getMainHandItem());
            var offHandShow = doShowClock(player.getOffhandItem());
            // A clock in an item frame under the crosshair counts as held
            var framed = framedItem(GameUtils.getMC().crosshairPickEntity);
            var framedShow = doShowClock(framed);
            var held = mainHandShow || offHandShow || framedShow;

            // Nothing is held, so the watch can only be showing because a clock is carried in the
            // margin.
            if (!held && this.inMargin) {
                // In the margin the watch spins unless some carried clock works here
                this.spinRandomly = !MarginLayout.carries(player,
                        stack -> doShowClock(stack) && !doClockSpin(stack));
            } else {
                // What's actually rendered decides, like the compass.
                this.spinRandomly = CompassOverlay.shouldSpin(
                        mainHandShow, mainHandShow && doClockSpin(player.getMainHandItem()),
                        offHandShow, offHandShow && doClockSpin(player.getOffhandItem()))
                        || (framedShow && doClockSpin(framed));
            }

            // Ticked whether or not anything shows. The wobbler ignores a second call in the same
            // game tick.
            this.wobbler.update(player.level().getGameTime());

            // The text box shows only for a clock held or framed, never for one merely carried.
            if (held && this.style.showText()) {
                this.textShown = tickText(player);
            }

            if (this.style.showWatch()) {
                // Off-hand clocks sit on the side opposite the main arm. A clock that is only
                // carried goes on the right.
                if (held || (this.inMargin && MarginLayout.carries(player, this::doShowClock))) {
                    // The hand holding the clock fixes the side, the main hand first.
                    var arm = mainHandShow ? player.getMainArm()
                            : offHandShow ? player.getMainArm().getOpposite() : HumanoidArm.RIGHT;
                    this.side = arm == HumanoidArm.RIGHT ? 1 : -1;

                    // Scale and texture are refreshed only here, so they keep their last values
                    // while the watch is hidden.
                    tickWatch(player, !watchWasShown);
                    this.watchShown = true;
                }
            }
        }

        if (this.watchShown && this.inMargin) {
            // Reserve the watch's drawn size in the margin layout
            var size = WATCH_SIZE * this.scale * MARGIN_WATCH_DRAW_SCALE;
            this.marginLayout.setWatch(size, size);
        } else {
            // A zero size frees the watch's room in the margin when it isn't drawn there.
            this.marginLayout.setWatch(0, 0);
        }
    }

    /** Builds the time and season lines and their box size; false when there is nothing to show. */
    private boolean tickText(Player player) {
        this.clock.update(player.level());
        this.clockDisplay.clear();
        // While the watch spins the time is hidden, leaving only the season line.
        if (!this.spinRandomly) {
            this.clockDisplay.add(this.clock.getFormattedTime());
        }
        this.seasonalInformation.getCurrentSeasonTranslated().ifPresent(this.clockDisplay::add);
        // With no seasons and a spinning watch there is no line, and the box is not drawn.
        if (this.clockDisplay.isEmpty())
            return false;

        var textRender = GameUtils.getTextRenderer();
        this.renderWidth = textRender.width(this.clockDisplay.get(0));
        if (this.clockDisplay.size() > 1) {
            this.renderWidth = Math.max(this.renderWidth, textRender.width(this.clockDisplay.get(1)));
        }
        // A lone line gets a slightly tighter box. With a 9-pixel line that is 7 high, against 18
        // for two lines.
        this.renderHeight = this.clockDisplay.size() == 1
                ? textRender.lineHeight - 2
                : textRender.lineHeight * 2;
        // The time of day at partial tick 1, i.e. as of the end of this tick.
        this.color = textColor(this.gradient, player.level().getTimeOfDay(1.0F));
        return true;
    }

    /**
     * Once per tick: records the day time for the hands and turns the disc toward the
     * current season or moon phase.
     */
    private void tickWatch(Player player, boolean justShown) {
        this.scale = (float) this.config.compassAndClockOptions.scale;
        this.texture = this.config.compassAndClockOptions.watchStyle.getTexture();

        var time = player.level().getDayTime();
        // On first showing or a large jump the hands snap instead of interpolating.
        this.lastDayTime = justShown || Math.abs(time - this.dayTime) > 100 ? time : this.dayTime;
        this.dayTime = time;

        this.seasonDisc = this.seasonalInformation.hasSeasons();
        var target = this.seasonDisc
                ? seasonDiscAngle(season(), subSeason())
                : moonDiscAngle(player.level().getMoonPhase());
        // Showing the disc already sitting at its reading; turning from then on always the short way.
        this.lastDiscAngle = justShown ? target : this.discAngle;
        this.discAngle = justShown ? target : turnToward(this.discAngle, target, DISC_TURN_PER_TICK);
    }

    /** spring=0, summer=1, autumn=2, winter=3. */
    private int season() {
        // Checked summer, autumn, winter; anything else, including no season at all, reads as
        // spring.
        if (this.seasonalInformation.isSummer()) return 1;
        if (this.seasonalInformation.isAutumn()) return 2;
        if (this.seasonalInformation.isWinter()) return 3;
        return 0;
    }

    /** early=-1, late=1, mid-season=0. */
    private int subSeason() {
        if (this.seasonalInformation.isEarly()) return -1;
        if (this.seasonalInformation.isLate()) return 1;
        return 0;
    }

    /**
     * The text colour from the gradient, keyed to the time of day folded into [0°,180°].
     * The stops have no alpha, so the colour is forced opaque.
     */
    static int textColor(ColorGradient gradient, float timeOfDay) {
        // Shifted half a day and folded. E.g. 0.0 gives 180°, 0.25 gives 270° folded to 90°, and
        // 0.5 gives 360° wrapped to 0°.
        var angleDegrees = timeOfDay * 360 + 180;
        if (angleDegrees >= 360) angleDegrees -= 360;
        angleDegrees = angleDegrees >= 180 ? 360 - angleDegrees : angleDegrees;
        // The stops carry no alpha, so the top byte is set to make the colour opaque.
        return 0xFF000000 | gradient.getRGBColor(angleDegrees);
    }
    /** The hours at 30° each, day time 0 being six o'clock. */
    static float hourHandAngle(double dayTime) {
        // 1000 day-time ticks an hour. E.g. 0 gives (0 + 6) mod 12 = 6, i.e. 180°; 6000 gives 12
        // mod 12 = 0, i.e. 0°.
        return (float) (Mth.positiveModulo(dayTime / 1000 + 6.0d, 12.0d) * 30.0d);
    }

    /** The minutes at 0.36° per tick of the hour. */
    static float minuteHandAngle(double dayTime) {
        // 360° over the 1000 ticks of an hour. E.g. 500 gives 180°.
        return (float) (Mth.positiveModulo(dayTime, 1000.0d) * 0.36d);
    }

    /** The day time snapped down to the start of its game minute. */
    static double tickedTime(double dayTime) {
        // A game minute is 1000 / 60 ≈ 16.67 ticks. E.g. 40 gives floor(2.4) × 16.67 ≈ 33.33.
        return Math.floor(dayTime / GAME_MINUTE) * GAME_MINUTE;
    }

    /**
     * The minute hand's overshoot: largest the instant it steps to a new game minute,
     * fading to nothing over the first part of the minute.
     */
    static float tickOvershoot(double dayTime) {
        // The overshoot settles over 0.15 × 16.67 ≈ 2.5 ticks. It is 1.5° at the step, 0.75°
        // halfway through that, and then 0.
        var sinceTick = Mth.positiveModulo(dayTime, GAME_MINUTE) / GAME_MINUTE;
        return sinceTick < TICK_SETTLE
                ? (float) (TICK_OVERSHOOT * (1 - sinceTick / TICK_SETTLE))
                : 0.0F;
    }

    /** The day disc turns once per day, starting from noon. */
    static float dayDiscAngle(double dayTime) {
        // E.g. 6000 gives 0°, 12000 gives 90° and 0 gives 270°.
        return (float) (Mth.positiveModulo(dayTime - 6000.0d, 24000.0d)
                * 360.0d / 24000.0d);
    }

    /** A quarter of the dial per season, plus the sub-season offset. */
    static float seasonDiscAngle(int season, int subSeason) {
        // Early spring gives -30, wrapped to 330°; late winter gives 270 + 30 = 300°.
        return Mth.positiveModulo(season * 90.0F + subSeason * SUB_SEASON_TURN, 360.0F);
    }

    /** An eighth of the dial per moon phase. */
    static float moonDiscAngle(int phase) {
        // Out-of-range phases wrap. E.g. 9 reads as phase 1, i.e. 45°.
        return Mth.positiveModulo(phase, 8) * 45.0f;
    }

    /** The disc slews at {@code maxStep} a tick the short way round, landing rather than overshooting. */
    static float turnToward(float current, float target, float maxStep) {
        // wrapDegrees picks the short way. E.g. from 350 to 10 the delta is +20, so the disc steps
        // to 352 rather than back through 180.
        var delta = Mth.wrapDegrees(target - current);
        // Within one step the disc lands exactly on the target instead of passing it.
        if (Math.abs(delta) <= maxStep)
            return Mth.positiveModulo(target, 360.0F);

        return Mth.positiveModulo(current + Math.signum(delta) * maxStep, 360.0F);
    }

    private boolean doShowClock(ItemStack stack) {
        return this.tagLibrary.is(ItemEffectTags.CLOCKS, stack);
    }

    private boolean doClockSpin(ItemStack stack) {
        // Only spins in dimensions where compasses wobble.
        return this.dimensionInformation.getCompassWobble()
                && this.tagLibrary.is(ItemEffectTags.CLOCK_WOBBLE, stack);
    }

    /** The item shown by an item frame, or empty for any other entity. */
    private static ItemStack framedItem(Entity entity) {
        // The crosshair entity may be null; instanceof is then false, and the result is EMPTY,
        // which no tag matches.
        return entity instanceof ItemFrame frame ? frame.getItem() : ItemStack.EMPTY;
    }

    @Override
    public void render(final GuiGraphics context, final float partialTick) {
        if (this.watchShown) {
            if (this.inMargin) {
                var size = this.scale * MARGIN_WATCH_DRAW_SCALE;
                var place = this.marginLayout.place(
                        this.config.compassAndClockOptions.marginPosition, context.guiWidth(), context.guiHeight());
                // Dropped by the crosshair gap scaled to the drawn size, below the margin spot.
                renderWatch(context, partialTick, place.watchX(),
                        place.watchY() + CROSSHAIR_GAP * size, size);
            } else {
                var size = this.scale * WATCH_DRAW_SCALE;
                var x = context.guiWidth() / 2.0F;
                if (this.compass.isShowing()) {
                    // Beside the compass: half the compass, the gap, and half the watch. E.g. at
                    // scale 1 that is 48 + 8 + 48 = 104 pixels.
                    x += this.side * (this.compass.halfWidth() + COMPASS_GAP + WATCH_SIZE * size / 2);
                }

                // Above the crosshair.
                var y = context.guiHeight() / 2.0F - CROSSHAIR_GAP - 54.0F * size * WATCH_TILT;

                renderWatch(context, partialTick, x, y, size);
            }
        }

        if (this.textShown) {
            renderText(context);
        }
    }

    /**
     * Draws the watch: the discs, the face, the hour and minute hands, then the glass on top.
     */
    private void renderWatch(GuiGraphics context, float partialTick, float x, float y, float size) {
        // Interpolated between ticks; after a snap both times are equal and nothing sweeps.
        var time = Mth.lerp((double) partialTick, this.lastDayTime, this.dayTime);
        // rotLerp crosses the 0/360 seam the short way.
        var disc = Mth.rotLerp(partialTick, this.lastDiscAngle, this.discAngle);

        // The hands step once per game minute.
        var handTime = tickedTime(time);
        // The minute hand only overshoots while time is running.
        var overshoot = this.dayTime != this.lastDayTime ? tickOvershoot(time) : 0.0f;
        var hours = hourHandAngle(handTime);
        var minutes = minuteHandAngle(handTime) + overshoot;
        var sun = dayDiscAngle(time);

        // Spinning overrides the real reading. The minute hand turns twelve times as fast as the
        // hour hand, and the sun disc half as fast.
        if (this.spinRandomly) {
            var spin = this.wobbler.getRandomlySpinningRotation(partialTick);
            hours = spin;
            minutes = spin * 12.0f;
            sun = spin / 2.0f;
        }

        // Blend is switched off again in the finally, even if drawing throws.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        var pose = context.pose();
        pose.pushPose();
        try {
            pose.translate(x, y, 0);
            // Scaled about the dial centre. WATCH_TILT of 1 leaves it round.
            pose.scale(size, size * WATCH_TILT, 1.0f);

            // The season or moon disc, under everything else.
            drawTurned(context, disc, 0, this.seasonDisc ? SEASON_DISC_U : MOON_DISC_U, 0, DISC_SIZE, DISC_SIZE, 32, 32);
            drawTurned(context, sun, DAY_DISC_Y, DAY_DISC_U, DAY_DISC_V, DAY_DISC_SIZE, DAY_DISC_SIZE, 16, 16);

            // Offset by the dial centre, so the dial lands on the origin the hands turn about.
            context.blit(this.texture, -DIAL_X, -DIAL_Y, 0, 0, WATCH_SIZE, WATCH_SIZE, ATLAS_SIZE, ATLAS_SIZE);

            drawTurned(context, hours, 0, HOUR_HAND_U, HANDS_V, HAND_WIDTH, HAND_HEIGHT, HAND_PIVOT_X, HAND_PIVOT_Y);
            drawTurned(context, minutes, 0, MINUTE_HAND_U, HANDS_V, HAND_WIDTH, HAND_HEIGHT, HAND_PIVOT_X, HAND_PIVOT_Y);

            // The glass over the face and hands.
            context.blit(this.texture, -DIAL_X, -DIAL_Y, 0, GLASS_V, WATCH_SIZE, WATCH_SIZE, ATLAS_SIZE, ATLAS_SIZE);
        } finally {
            pose.popPose();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Draws an atlas cell turned by {@code degrees} about its pivot, placed at the dial centre
     * shifted down by {@code y}.
     */
    private void drawTurned(GuiGraphics context, float degrees, int y, int u, int v, int width, int height, int pivotX, int pivotY) {
        var pose = context.pose();
        pose.pushPose();
        try {
            pose.translate(0, y, 0);
            pose.mulPose(Axis.ZP.rotationDegrees(degrees));
            // Offset by the pivot, so the turn is about the pivot rather than the cell's corner.
            context.blit(this.texture, -pivotX, -pivotY, u, v, width, height, ATLAS_SIZE, ATLAS_SIZE);
        } finally {
            pose.popPose();
        }
    }

    private void renderText(GuiGraphics context) {
        var textRender = GameUtils.getTextRenderer();
        var textX = context.guiWidth() / 2;
        var textY = context.guiHeight() - BOTTOM_OFFSET;
        if (this.clockDisplay.size() == 2) {
            // Two lines move up half a line, so the pair stays centred where one line would sit.
            textY -= textRender.lineHeight / 2;
        }

        // Tooltip-like purple background
        TooltipRenderUtil.renderTooltipBackground(context, textX - this.renderWidth / 2, textY, this.renderWidth, this.renderHeight, 0);
        context.drawCenteredString(textRender, this.clockDisplay.get(0), textX, textY, this.color);
        if (this.clockDisplay.size() == 2) {
            context.drawCenteredString(textRender, this.clockDisplay.get(1), textX, textY + textRender.lineHeight, this.color);
        }
    }
}
