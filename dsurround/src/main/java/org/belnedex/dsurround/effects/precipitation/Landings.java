package org.belnedex.dsurround.effects.precipitation;

import java.util.function.Predicate;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.client.ParticleStatus;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.config.libraries.ISoundLibrary;
import org.belnedex.dsurround.config.libraries.ITagLibrary;
import org.belnedex.dsurround.runtime.weather.StormSounds;
import org.belnedex.dsurround.runtime.weather.Wind;
import org.belnedex.dsurround.tags.BlockEffectTags;

/**
 * Turns the field's predicted landings into effects, seeds window streaks and plays dust sounds.
 * landingPos and scanPos are shared mutable scratch positions, so calls on one instance must not
 * overlap.
 */
public final class Landings {
    /**
     * Damp spots started per tick, scaled to the area of the field. Landings
     * beyond this count leave no damp spot.
     */
    static final int MAX_DAMP_SPOTS_PER_TICK = 16;

    /**
     * Drop sizes between which the chance of a vanilla splash climbs
     * linearly: none below NO_SPLASH_BELOW, always from ALWAYS_SPLASH_FROM.
     */
    static final float NO_SPLASH_BELOW = 0.15F;
    /**
     * Must stay above NO_SPLASH_BELOW, because splashChance divides by their difference.
     */
    static final float ALWAYS_SPLASH_FROM = 0.4F;

    /**
     * Reach of the trace that looks for the surface a drop hits, e.g. a
     * drop blown in under cover or a pane probed from outside.
     */
    static final double BLOWN_IN_REACH = 8.0;

    /**
     * Blown-in landings traced per tick; the rest are skipped.
     */
    static final int MAX_TRACES_PER_TICK = 32;

    /** Window seed tries at full rain and full wind. */
    static final float WINDOW_SEED_TRIES = 4.0F;
    /**
     * Share of WINDOW_SEED_TRIES left at calm wind.
     */
    static final float WINDOW_SEED_CALM_SHARE = 0.3F;
    /**
     * Below this wind share the wind has no leading direction, and the
     * windward face is picked at random among all four.
     */
    static final float WINDOW_SEED_STILL = 0.05F;
    /**
     * Horizontal search radius around the camera for panes.
     */
    static final int WINDOW_SEED_RADIUS = 10;
    /** Blocks searched above and below the camera for panes. */
    static final int WINDOW_SEED_HEIGHT = 6;
    /**
     * Most panes counted below the pane that was hit.
     */
    static final int MAX_WINDOW_DEPTH = 8;
    /**
     * Gap between the foot of a streak and the bottom edge of the glass,
     * for streaks that pool at the bottom or drip off it.
     */
    static final double WINDOW_BOTTOM_MARGIN = 0.06;
    /**
     * Also the small offset dripsOff uses to start its trace just in front of and above the glass
     * bottom.
     */
    static final double WINDOW_DRIP_MARGIN = 0.01;

    /**
     * A surface this close below the glass catches the streak, so it does
     * not drip off.
     */
    static final double WINDOW_SILL_REACH = 0.3;

    private final ITagLibrary tagLibrary;
    private final ISoundLibrary soundLibrary;
    private final Configuration.WeatherOptions options;
    private final BlockPos.MutableBlockPos landingPos = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos scanPos = new BlockPos.MutableBlockPos();

    /**
     * Calls to dustSound since the last dust sound. Only calls made with storm sounds on and dust
     * in the field are counted.
     */
    private int dustSoundTime;

    public Landings(final ITagLibrary tagLibrary, final ISoundLibrary soundLibrary, final Configuration.WeatherOptions options) {
        this.tagLibrary = tagLibrary;
        this.soundLibrary = soundLibrary;
        this.options = options;
    }

    /**
     * Lets the predicted landings do their job: vanilla splash particles,
     * smoke over hot blocks, damp spots on absorbing blocks and snow flecks.
     * Drops blown in under cover are traced along their motion to the
     * surface they hit.
     */
    public void splash(
            final ClientLevel level,
            final PrecipitationField precipitation,
            final DampSpots dampSpots,
            final SnowFlecks snowFlecks,
            final WindowStreaks windowStreaks,
            final ParticleStatus status,
            final RandomSource random) {

        // At MINIMAL no landing effect is made at all.
        if (status == ParticleStatus.MINIMAL)
            return;

        // At DECREASED only the first half of the landings is used, and an odd count rounds down.
        final int count = status == ParticleStatus.DECREASED
                ? precipitation.landings() / 2
                : precipitation.landings();
        final int budget = PrecipitationField.forArea(MAX_DAMP_SPOTS_PER_TICK, precipitation.radius());
        var spots = 0;
        var traces = 0;
        for (var i = 0; i < count; i++) {
            final var x = precipitation.landingX(i);
            final var z = precipitation.landingZ(i);

            if (precipitation.landingBlownIn(i)) {
                if (precipitation.landingIsSnow(i)) {
                    // Snow and rain blown in share one trace budget. The counter climbs for every
                    // blown-in landing, so once it passes MAX_TRACES_PER_TICK nothing more is
                    // traced this tick.
                    if (traces++ < MAX_TRACES_PER_TICK)
                        blownIn(level, precipitation, i, snowFlecks, random);
                } else if (traces++ < MAX_TRACES_PER_TICK) {
                    // Blown-in rain splashes on ledges or streaks down
                    // the windows it hits.
                    rainBlownIn(level, precipitation, i, windowStreaks, random);
                }
                continue;
            }

            // The landing height is where the drop comes to rest, so the block it lands on is the
            // one below it.
            landingPos.set(Mth.floor(x), precipitation.landingGround(i) - 1, Mth.floor(z));
            final var state = level.getBlockState(landingPos);
            final var fluid = level.getFluidState(landingPos);
            // The surface under the drop: the top of the collision shape at
            // the landing point or the fluid level, whichever is higher.
            final var surfaceY = landingPos.getY() + surfaceTop(
                    state.getCollisionShape(level, landingPos).max(Direction.Axis.Y, z - landingPos.getZ(), x - landingPos.getX()),
                    fluid.getHeight(level, landingPos));

            if (precipitation.landingIsSnow(i)) {
                // Snow leaves a fleck unless it lands on fluid, a hot
                // block or snow.
                if (fluid.isEmpty() && !isHot(state) && !state.is(BlockTags.SNOW))
                    snowFlecks.add(x, surfaceY, z, precipitation.landingSize(i),
                            precipitation.landingVariant(i), precipitation.landingLight(i), random);
                continue;
            }

            if (fluid.is(FluidTags.LAVA) || isHot(state)) {
                // Rain over lava or a hot block sizzles instead of splashing.
                level.addParticle(ParticleTypes.SMOKE, x, surfaceY, z, 0.0, 0.0, 0.0);
            } else if (fluid.isEmpty() && tagLibrary.is(BlockEffectTags.RAIN_ABSORBING, state)) {
                // Absorbing blocks get a damp spot instead of a splash,
                // limited by the per tick budget.
                if (spots++ < budget)
                    dampSpots.add(x, surfaceY, z, precipitation.landingSize(i), random);
            } else if (!fluid.isEmpty() || random.nextFloat() < splashChance(precipitation.landingSize(i))) {
                level.addParticle(ParticleTypes.RAIN, x, surfaceY, z, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * A snow drop blown in under cover is traced along its motion and
     * leaves a fleck on the top face it hits, or on a side face when that
     * is enabled.
     */
    private void blownIn(
            final ClientLevel level,
            final PrecipitationField precipitation,
            final int i,
            final SnowFlecks snowFlecks,
            final RandomSource random) {

        final var hit = trace(level,
                new Vec3(precipitation.landingX(i), precipitation.landingY(i), precipitation.landingZ(i)),
                precipitation.landingMotionX(i),
                precipitation.landingMotionY(i),
                precipitation.landingMotionZ(i));
        if (hit == null)
            return;

        final var face = face(hit.getDirection());
        if (face < 0)
            return;
        // A top face always takes a fleck; side faces take one only when enableSnowOnSides is set.
        if (face != 0 && !options.enableSnowOnSides)
            return;

        final var pos = hit.getBlockPos();
        final var state = level.getBlockState(pos);
        // The block's own fluid state is checked, so a waterlogged block takes no fleck either.
        if (state.getFluidState().isEmpty() && !isHot(state) && !state.is(BlockTags.SNOW)) {
            // Lit like the air block in front of the face that was hit.
            final var light = LevelRenderer.getLightColor(level, landingPos.setWithOffset(pos, hit.getDirection()));
            final var at = hit.getLocation();
            snowFlecks.add(at.x, at.y, at.z, face, precipitation.landingSize(i),
                    precipitation.landingVariant(i), light, random);
        }
    }

    /**
     * A rain drop blown in under cover is traced along its motion. On a top
     * face it splashes like falling rain; on the side of a window it starts
     * a streak when window streaks are enabled.
     */
    private void rainBlownIn(
            final ClientLevel level,
            final PrecipitationField precipitation,
            final int i,
            final WindowStreaks windowStreaks,
            final RandomSource random) {

        final var hit = trace(level,
                new Vec3(precipitation.landingX(i), precipitation.landingY(i), precipitation.landingZ(i)),
                precipitation.landingMotionX(i),
                precipitation.landingMotionY(i),
                precipitation.landingMotionZ(i));
        if (hit == null)
            return;

        if (hit.getDirection() == Direction.UP) {
            // A ledge under cover: the same treatment as a falling drop.
            final var surfaceY = hit.getLocation().y;
            final var state = level.getBlockState(hit.getBlockPos());
            // A ledge under cover never gets a damp spot; it only smokes or splashes.
            if (isHot(state) || state.getFluidState().is(FluidTags.LAVA)) {
                level.addParticle(ParticleTypes.SMOKE, hit.getLocation().x, surfaceY, hit.getLocation().z, 0.0, 0.0, 0.0);
            } else if (!state.getFluidState().isEmpty()
                    || random.nextFloat() < splashChance(precipitation.landingSize(i)))
                level.addParticle(ParticleTypes.RAIN, hit.getLocation().x, surfaceY, hit.getLocation().z, 0.0, 0.0, 0.0);
            return;
        }

        // Only a side face of a window starts a streak.
        if (options.enableWindowStreaks
                && hit.getDirection().getAxis().isHorizontal()
                && tagLibrary.is(BlockEffectTags.WINDOWS, level.getBlockState(hit.getBlockPos())))
            startStreak(level, hit.getBlockPos(), hit.getDirection(), hit.getLocation(),
                    precipitation.landingSize(i), windowStreaks, random);
    }

    /**
     * Falling rain rarely meets a pane from the side, so window streaks are
     * seeded at random near the camera, more often in heavier rain and
     * stronger wind. A pane found in a random column gets a streak on its
     * windward face if the air in front of it is open to the rain.
     */
    public void seedWindows(
            final ClientLevel level,
            final IColumnSource columns,
            final double cameraX, final double cameraY, final double cameraZ,
            final float rainLevel,
            final Wind wind,
            final WindowStreaks windowStreaks,
            final RandomSource random) {

        if (!options.enableWindowStreaks || rainLevel <= 0.0F)
            return;

        // Wind speed as a share of full strength, clamped to 0..1.
        final var windShare = Mth.clamp(wind.speed() / Wind.speedOfPercent(100), 0.0F, 1.0F);
        // Fewer tries at calm wind, when little rain is driven against panes.
        final var rate = WINDOW_SEED_TRIES * Math.min(rainLevel, 1.0F) * Mth.lerp(windShare, WINDOW_SEED_CALM_SHARE, 1.0F);
        final var tries = AfterRainDrips.tries(rate, random.nextFloat());
        for (var t = 0; t < tries; t++) {
            // nextInt(21) - 10 gives an offset from -10 to 10 inclusive around the camera's block.
            final var x = Mth.floor(cameraX) + random.nextInt(WINDOW_SEED_RADIUS * 2 + 1) - WINDOW_SEED_RADIUS;
            final var z = Mth.floor(cameraZ) + random.nextInt(WINDOW_SEED_RADIUS * 2 + 1) - WINDOW_SEED_RADIUS;
            final var pane = findWindow(level, x, Mth.floor(cameraY), z);
            if (pane == null)
                continue;

            final var side = windwardFace(wind.directionX(), wind.directionZ(),
                    windShare, random.nextFloat(), random.nextInt(4));
            final var outside = pane.relative(side);
            // The air in front of the pane has to be open and get rain.
            if (level.getBlockState(outside).getCollisionShape(level, outside).isEmpty()
                    && columns.groundHeight(outside.getX(), outside.getZ()) <= outside.getY()
                    && columns.precipitation(outside.getX(), outside.getY(), outside.getZ()) == PrecipitationKind.RAIN) {

                // Probe the pane from a random point in front of its face;
                // only a hit on that face of that pane counts.
                final var across = 0.1 + random.nextDouble() * 0.8;
                final var up = 0.25 + random.nextDouble() * 0.7;
                final var from = new Vec3(
                        side.getStepX() != 0 ? pane.getX() + 0.5 + side.getStepX() : pane.getX() + across,
                        pane.getY() + up,
                        side.getStepZ() != 0 ? pane.getZ() + 0.5 + side.getStepZ() : pane.getZ() + across);
                final var hit = trace(level, from, -side.getStepX(), 0, -side.getStepZ());
                // The hit must be on the face toward side and on this very pane. A block in
                // between, or another pane, rejects the try.
                if (hit != null && hit.getDirection() == side && hit.getBlockPos().equals(pane))
                    startStreak(level, pane, side, hit.getLocation(), random.nextFloat(), windowStreaks, random);
            }
        }
    }

    /**
     * Topmost pane in this column within WINDOW_SEED_HEIGHT above or below
     * the camera.
     */
    @Nullable
    private BlockPos findWindow(final ClientLevel level, final int x, final int cameraY, final int z) {

        // Scanning from the top returns the topmost pane. The immutable copy is needed because
        // scanPos is overwritten on the next scan.
        for (var y = cameraY + WINDOW_SEED_HEIGHT; y >= cameraY - WINDOW_SEED_HEIGHT; --y) {
            if (tagLibrary.is(BlockEffectTags.WINDOWS, level.getBlockState(scanPos.set(x, y, z))))
                return scanPos.immutable();
        }
        return null;
    }

    /**
     * The face a seeded streak wets. Below WINDOW_SEED_STILL any side is
     * taken; otherwise the face toward the wind on the x or z axis, picked
     * with a chance weighted by the wind's share along each axis.
     */
    static Direction windwardFace(
            final float windX,
            final float windZ,
            final float windShare,
            final float chance,
            final int anySide) {

        // anySide goes through from2DDataValue, so any of the four horizontal faces can come out.
        if (windShare < WINDOW_SEED_STILL)
            return Direction.from2DDataValue(anySide);
        final var x = Math.abs(windX);
        final var z = Math.abs(windZ);
        // Picks the x-axis face with probability |windX| / (|windX| + |windZ|), the z-axis face
        // otherwise. A positive component picks the west or north face. Example: wind (0.6, -0.8)
        // picks the x-axis face with chance 0.6 / 1.4, about 0.43; otherwise it picks SOUTH, since
        // windZ is negative.
        return chance * (x + z) < x
                ? windX > 0.0F ? Direction.WEST : Direction.EAST
                : windZ > 0.0F ? Direction.NORTH : Direction.SOUTH;
    }

    /**
     * Starts a streak at the hit point on a pane. It runs down over the
     * panes stacked below in the same plane, and its foot depends on whether
     * the drop drips off or pools at the bottom of the glass.
     */
    private void startStreak(
            final ClientLevel level,
            final BlockPos base,
            final Direction side,
            final Vec3 hit,
            final float size,
            final WindowStreaks windowStreaks,
            final RandomSource random) {

        // bottomY is the block y of the lowest pane in the run, which is also the height of the
        // glass's bottom edge.
        final var bottomY = base.getY() - glassBelow(level, base, side, hit,
                state -> tagLibrary.is(BlockEffectTags.WINDOWS, state));
        final var drips = dripsOff(level, hit, side, bottomY);
        // The foot sits 0.01 above the bottom edge when the streak drips off, and 0.06 above it
        // when it pools there.
        final var hitY = drips ? bottomY + WINDOW_DRIP_MARGIN : bottomY + WINDOW_BOTTOM_MARGIN;
        // Lit like the air block in front of the pane.
        final var light = LevelRenderer.getLightColor(level, landingPos.setWithOffset(base, side));
        windowStreaks.add(hit.x, hit.y, hit.z, face(side), hitY, drips, size, light, random);
    }

    /**
     * Number of panes directly below base whose face on this side lies in
     * the same plane as the hit, up to MAX_WINDOW_DEPTH.
     */
    static int glassBelow(
            final BlockGetter level,
            final BlockPos base,
            final Direction side,
            final Vec3 hit,
            final Predicate<BlockState> isWindow) {

        final var plane = side.getAxis() == Direction.Axis.X ? hit.x : hit.z;
        final var pos = base.mutable();
        var depth = 0;
        // move() runs before the test, so the first block checked is the one directly under base,
        // and base itself is never counted. At most MAX_WINDOW_DEPTH panes are added.
        while (depth < MAX_WINDOW_DEPTH && isWindow.test(level.getBlockState(pos.move(Direction.DOWN)))) {
            // Probe the pane below from in front of the face; its face has
            // to be hit in the same plane.
            final var from = new Vec3(hit.x + side.getStepX() * 0.25, pos.getY() + 0.5, hit.z + side.getStepZ() * 0.25);
            final var catcher = trace(level, from, -side.getStepX(), 0, -side.getStepZ());
            // The run ends at the first tagged block whose face on this side is not the first
            // thing the probe meets.
            if (catcher == null || catcher.getDirection() != side || !catcher.getBlockPos().equals(pos))
                break;
            final var catchPlane = side.getAxis() == Direction.Axis.X
                    ? catcher.getLocation().x : catcher.getLocation().z;
            // A pane below whose face lies in another plane ends the run, so a streak never
            // crosses between planes.
            if (Math.abs(catchPlane - plane) > 0.001)
                break;
            ++depth;
        }
        return depth;
    }

    /**
     * Whether the streak drips off the bottom of the glass. It does not when
     * a surface lies within WINDOW_SILL_REACH below the glass. Otherwise the
     * wall below is probed from in front: the streak drips off only when
     * that wall is set back behind the glass, or when no wall is found.
     */
    static boolean dripsOff(
            final BlockGetter level,
            final Vec3 hit,
            final Direction side,
            final int bottomY) {

        // Starts 0.01 in front of the glass and 0.01 above the bottom of the lowest pane, then
        // traces straight down. A hit no more than WINDOW_SILL_REACH below that bottom counts as a
        // sill.
        final var from = new Vec3(hit.x + side.getStepX() * WINDOW_DRIP_MARGIN,
                bottomY + WINDOW_DRIP_MARGIN, hit.z + side.getStepZ() * WINDOW_DRIP_MARGIN);
        final var below = trace(level, from, 0, -1, 0);
        if (below != null && below.getLocation().y >= bottomY - WINDOW_SILL_REACH)
            return false;

        final var plane = side.getAxis() == Direction.Axis.X ? hit.x : hit.z;
        // The wall probe starts 0.25 in front of the glass plane and 0.05 below it, then traces
        // back toward the glass. A hit on another face, or no hit at all, lets the streak drip.
        final var probe = new Vec3(hit.x + side.getStepX() * 0.25, bottomY - 0.05, hit.z + side.getStepZ() * 0.25);
        final var wall = trace(level, probe, -side.getStepX(), 0, -side.getStepZ());
        if (wall != null && wall.getDirection() == side) {
            final var wallPlane = side.getAxis() == Direction.Axis.X
                    ? wall.getLocation().x : wall.getLocation().z;
            // Signed distance of the wall's face from the glass plane, measured outward along the
            // face's normal. Example: side EAST, glass at x = 10.5 and wall at x = 10.0 give (10.0
            // - 10.5) * 1 = -0.5, so the wall is set back and the streak drips. A flush wall gives
            // about 0 and keeps the streak on the glass; the 0.001 allows for float error between
            // equal planes.
            final var proud = (wallPlane - plane)
                    * (side.getAxis() == Direction.Axis.X ? side.getStepX() : side.getStepZ());
            return proud < -0.001;
        }
        return true;
    }

    /**
     * Traces against collision shapes and fluids along the given direction,
     * up to BLOWN_IN_REACH blocks.
     */
    @Nullable
    static BlockHitResult trace(final BlockGetter level, final Vec3 from, final float dx, final float dy, final float dz) {

        final var length = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // A drop with no motion has no direction to trace along, and this return keeps the zero
        // length out of the divisions below.
        if (length <= 0.0F)
            return null;

        // The end point lies BLOWN_IN_REACH blocks along the normalised direction, so the reach
        // does not depend on speed. Example: motion (0, -0.5, 0) ends 8 blocks straight below.
        final var to = from.add(dx / length * BLOWN_IN_REACH, dy / length * BLOWN_IN_REACH,
                dz / length * BLOWN_IN_REACH);
        final var hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, CollisionContext.empty()));
        // A trace starting inside a block has no face to land on.
        return hit.getType() == HitResult.Type.BLOCK && !hit.isInside() ? hit : null;
    }

    /** Direction to face index: 0 = top, 1..4 horizontal, -1 for down. */
    static byte face(final Direction direction) {
        // These indices must match PrecipitationRenderer.cornerTinted, which draws 1 and 2 across
        // x, 3 and 4 across z and 0 flat. blownIn drops -1, so an underside never takes a fleck.
        return switch (direction) {
            case UP -> 0;
            case WEST -> 1;
            case EAST -> 2;
            case NORTH -> 3;
            case SOUTH -> 4;
            case DOWN -> -1;
        };
    }

    /**
     * Plays a dust sound at a random point of the field where dust blows, when the storm sound
     * timer allows.
     */
    public void dustSound(
            final ClientLevel level,
            final PrecipitationField precipitation,
            final IColumnSource columns,
            final double cameraX,
            final double cameraZ,
            final float rainLevel,
            final RandomSource random) {

        if (!options.enableStormSounds || precipitation.dustCount() == 0)
            return;

        // The counter climbs on every call that gets this far, and is reset only when a sound
        // plays.
        if (!StormSounds.isTimeForSound(random.nextInt(StormSounds.SOUND_CHANCE), dustSoundTime++))
            return;

        // A few random points in the field are tried for dust; the first
        // one found plays the sound and resets the timer.
        final var radius = precipitation.radius();
        // Four tries. When none finds dust, no sound plays and the counter keeps climbing.
        for (var i = 0; i < 4; ++i) {
            // The square root spreads the points evenly over the disc.
            final var angle = random.nextFloat() * Mth.TWO_PI;
            // Example: a draw of 0.25 places the point at half the radius.
            final var distance = radius * Mth.sqrt(random.nextFloat());
            final var x = cameraX + Mth.cos(angle) * distance;
            final var z = cameraZ + Mth.sin(angle) * distance;
            if (precipitation.isDustAt(x, z)) {
                dustSoundTime = 0;
                // Just above the ground.
                final var y = columns.groundHeight(Mth.floor(x), Mth.floor(z)) + 0.1;
                level.playLocalSound(x, y, z, soundLibrary.getSound(StormSounds.DUST), SoundSource.WEATHER,
                        StormSounds.dustVolume(rainLevel), StormSounds.dustPitch(random.nextFloat()), false);
                return;
            }
        }
    }

    /**
     * Magma blocks and lit campfires count as hot: rain over them smokes, and snow leaves no
     * fleck.
     */
    private static boolean isHot(final BlockState state) {
        return state.is(Blocks.MAGMA_BLOCK) || CampfireBlock.isLitCampfire(state);
    }

    /**
     * Chance that a drop of this size spawns a vanilla splash.
     */
    static float splashChance(final float dropSize) {
        // Linear between the two bounds. Example: size 0.275 gives (0.275 - 0.15) / 0.25 = 0.5.
        // Sizes at or below 0.15 never splash.
        return Mth.clamp((dropSize - NO_SPLASH_BELOW) / (ALWAYS_SPLASH_FROM - NO_SPLASH_BELOW), 0.0F, 1.0F);
    }

    /**
     * Height of the surface within the block, from the shape top and fluid
     * height; a full block when neither gives a usable height.
     */
    static double surfaceTop(final double shapeTop, final float fluidHeight) {
        final var top = Math.max(shapeTop, fluidHeight);
        // Example: a slab top of 0.5 with no fluid gives 0.5. When neither value is above zero, or
        // the maximum is not finite, the full block height of 1 is used.
        return Double.isFinite(top) && top > 0 ? top : 1;
    }
}
