package org.belnedex.dsurround.processing;

import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.Constants;
import org.belnedex.dsurround.effects.clouds.CloudLights;
import org.belnedex.dsurround.effects.lightning.CloudGlow;
import org.belnedex.dsurround.effects.lightning.LightningRenderer;
import org.belnedex.dsurround.effects.lightning.Strike;
import org.belnedex.dsurround.effects.lightning.Strikes;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.logging.IModLog;
import org.belnedex.dsurround.lib.random.IRandomizer;
import org.belnedex.dsurround.lib.random.Randomizer;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;
import org.belnedex.dsurround.runtime.weather.Wind;
import org.belnedex.dsurround.runtime.weather.WindService;

/**
 * Sky lightning during thunderstorms, plus the game's own lightning bolt entities, kept here as
 * strikes. This handler flashes the sky, plays thunder near the camera, lights the clouds, and
 * draws the strikes through LightningRenderer.
 */
public class LightningHandler extends AbstractClientHandler {

    /** The most strikes ever flashing at once; a newcomer past this evicts the oldest. */
    static final int MAX_STRIKES = 8;

    /** Shortest height of a ground bolt, blocks. */
    static final float MIN_HEIGHT = 60.0F;

    /** Tallest height of a ground bolt, blocks. */
    static final float MAX_HEIGHT = 160.0F;

    /** Brightness of the bolt trunk. */
    private static final float BOLT_INTENSITY = 0.6F;

    /**
     * How far from the camera the thunder is played, blocks, along the line toward the
     * strike so its direction still points true.
     */
    private static final double THUNDER_OFFSET = 8.0D;

    /** How far each glow patch is raised above its point on the strike, blocks. */
    static final float DECK_DEPTH = 4.0F;

    /** Stretch of each glow patch's radius. */
    static final float DECK_REACH = 1.3F;

    /** How bright each glow patch burns, a multiplier of the strike's own glow brightness. */
    static final float DECK_LIGHT = 1.2F;

    /** Chance a sheet strike thunders at all. */
    private static final float SHEET_THUNDER = 0.6F;

    private static final ResourceLocation THUNDER = Constants.asId("thunder");

    private static final String SKY_LIGHTNING = "sky lightning";

    private static final class Active {
        final Strike strike;

        /** The strike's age at the previous tick, so a stroke is counted once. */
        float lastAge;

        Active(final Strike strike) {
            this.strike = strike;
        }
    }

    private final IWeatherSimulation weatherSimulation;
    private final WindService windService;
    private final CloudHandler clouds;
    private final List<Active> strikes = new ArrayList<>();
    /**
     * IDs of bolt entities whose strikes this handler draws. process() prunes them once a second.
     */
    private final IntSet bolts = new IntOpenHashSet();

    /** The level strikes are tracked for; held weakly. */
    private WeakReference<ClientLevel> level = new WeakReference<>(null);

    private float intensity;
    private String status = "none";

    /** Bolts drawn in the last frame, for the diagnostics. */
    private int drawn;

    /** Handed to {@link LightningRenderer#draw} every frame; reused so none is allocated. */
    private final List<Strike> toDraw = new ArrayList<>();

    public LightningHandler(final IWeatherSimulation weatherSimulation,
                            final WindService windService,
                            final CloudHandler clouds,
                            final Configuration config,
                            final IModLog logger) {
        super("Lightning Handler", config, logger);
        this.weatherSimulation = weatherSimulation;
        this.windService = windService;
        this.clouds = clouds;

        // The cloud pass asks this handler for the lights the strikes cast on it.
        clouds.setLightSource(this::lightClouds);
    }

    public boolean isActive() {
        return this.config.scaryContent.lightningAllowed() && LightningRenderer.isUsable();
    }

    private static boolean hideFlashes() {
        return GameUtils.getGameSettings().hideLightningFlash().get();
    }

    @Override
    public void process(final Player player) {
        if (!(player.level() instanceof final ClientLevel level))
            return;
        // Runs before the isActive check, so a level change clears the strikes even while
        // lightning is off.
        inLevel(level);

        if (!isActive()) {
            // Clearing on every inactive tick keeps any strike from surviving a switch to off.
            clear();
            this.intensity = 0;
            this.status = this.config.scaryContent.lightningAllowed()
                    ? "off (shader unavailable, failed, or a shader pack in use)"
                    : "off";
            return;
        }

        final long now = level.getGameTime();
        tickStrikes(level, now);

        // Once a second, forget bolts whose entity is gone.
        if (now % 20L == 0L)
            this.bolts.removeIf(id -> level.getEntity(id) == null);

        final float thunder = level.getThunderLevel(1.0F);
        final float rain = this.weatherSimulation.rainLevel(level.getRainLevel(1.0F));
        this.intensity = Strikes.intensity(thunder, rain);

        final String blocked = skyBlocked(level, thunder);
        this.status = blocked == null ? SKY_LIGHTNING : blocked;
        if (blocked != null)
            return;

        // Sky emission stops at the cap. Only bolts and the debug command reach add() at the cap
        // and evict the oldest strike.
        if (this.strikes.size() >= MAX_STRIKES)
            return;

        if (RANDOM.nextFloat() < Strikes.chancePerTick(this.intensity))
            strikeInSky(level, Strikes.pickKind(this.intensity, RANDOM), this.intensity);
    }

    /**
     * Why sky lightning cannot strike right now, or null when it can.
     */
    private static String skyBlocked(final ClientLevel level, final float thunder) {
        if (thunder <= 0.0F)
            return "no thunderstorm";
        if (hideFlashes())
            return "no sky lightning (Hide Lightning Flashes)";
        final DimensionSpecialEffects effects = level.effects();
        // A NaN cloud height marks a dimension without clouds, which leaves no deck for the bolts
        // to hang from.
        if (effects.skyType() != DimensionSpecialEffects.SkyType.NORMAL || Float.isNaN(effects.getCloudHeight()))
            return "no sky lightning in this dimension";
        return null;
    }

    private void tickStrikes(final ClientLevel level, final long now) {
        final Iterator<Active> it = this.strikes.iterator();
        while (it.hasNext()) {
            final Active active = it.next();
            final Strike strike = active.strike;
            final float age = strike.age(now);

            // Counts the strokes between the last tick's age and this one, so each stroke flashes
            // the sky once.
            if (flashesSky(strike) && strike.strokesBetween(active.lastAge, age) > 0) {
                // Flash the sky as vanilla does for a stroke.
                level.setSkyFlashTime(2);
            }
            active.lastAge = age;

            if (strike.isDone(age))
                it.remove();
        }
    }

    /**
     * Whether this strike flashes the sky: only strikes of our own that are not sheets and
     * lie near enough.
     */
    static boolean flashesSky(final Strike strike) {
        // Sky and debug strikes are added with boltId -1, while entity bolts pass their entity ID.
        // Strikes more than MAX_HEIGHT (160) blocks away do not flash the sky.
        return strike.boltId() < 0
                && strike.kind() != Strike.Kind.SHEET
                && strike.distance() <= MAX_HEIGHT;
    }

    // ---- Emission --------------------------------------------------------------------------

    private void strikeInSky(final ClientLevel level, final Strike.Kind kind, final float intensity) {
        final Vec3 camera = cameraPosition();
        final float far = GameUtils.getMC().gameRenderer.getDepthFar();
        // Too short a view leaves no room for a strike.
        final float cutoff = Strikes.farthest(far);
        // Ground bolts start at least 64 blocks out, so a cutoff of 64 or less leaves no valid
        // distance.
        if (cutoff <= 64.0F)
            return;

        final Wind wind = this.windService.wind();
        // In still air the direction is zero, so the bearing is not tied to the wind.
        final boolean still = this.windService.steadySpeed() <= 0.0F;
        final float ux = still ? 0.0F : wind.directionX();
        final float uz = still ? 0.0F : wind.directionZ();
        final float bearing = Strikes.strikeAngle(ux, uz, RANDOM);

        final float distance = switch (kind) {
            // With a cutoff of 400, ground bolts land 64 to 320 blocks away, sheets 96 to 400, and
            // spiders 0 to 320.
            case GROUND -> Strikes.spreadDistance(64.0F, cutoff * 0.8F, RANDOM);
            case SHEET -> Strikes.spreadDistance(96.0F, cutoff, RANDOM);
            case SPIDER -> Strikes.spreadDistance(0.0F, cutoff * 0.8F, RANDOM);
        };

        // The bearing is in radians and horizontal only. The height comes from the deck in add().
        final double x = camera.x + Mth.cos(bearing) * distance;
        final double z = camera.z + Mth.sin(bearing) * distance;
        add(level, kind, x, z, intensity, -1, RANDOM);
    }

    private void add(final ClientLevel level, final Strike.Kind kind, final double x, final double z,
                     final float intensity, final int boltId, final IRandomizer random) {
        final Vec3 camera = cameraPosition();
        final boolean flicker = !hideFlashes();

        // The deck the bolts hang from: the cloud handler's base, else the dimension's cloud
        // height, else well above the camera.
        float cloud = this.clouds.cloudBase();
        if (Float.isNaN(cloud))
            cloud = level.effects().getCloudHeight();
        if (Float.isNaN(cloud))
            cloud = (float) camera.y + MAX_HEIGHT;

        final double now = level.getGameTime();
        final Strike strike;
        switch (kind) {
            case GROUND: {
                final double ground = groundHeight(level, x, z);
                // Heights are clamped to 60 through 160 blocks. With the deck at 192 and ground at
                // 64 the bolt is 128 tall; with ground at 20 it would be 172, clamped to 160, so
                // the top sits below the deck.
                final float height = Mth.clamp((float) (cloud - ground), MIN_HEIGHT, MAX_HEIGHT);
                final float lean = random.nextFloat(0.0F, 0.30F * height);
                final float leanAngle = random.nextFloat() * Mth.TWO_PI;
                final float leanX = Mth.cos(leanAngle) * lean;
                // The top is shifted by up to 30% of the height, and the bolt's vector subtracts
                // the same shift, so the bottom still lands exactly on (x, ground, z).
                final float leanZ = Mth.sin(leanAngle) * lean;

                // Distance is measured to the impact point on the ground.
                final float dist = (float) camera.distanceTo(new Vec3(x, ground, z));
                strike = Strikes.ground(x + leanX, ground + height, z + leanZ,
                        -leanX, -height, -leanZ,
                        intensity, dist, flicker, now, boltId, random);
                break;
            }
            // In a Java switch the position of the default label does not matter, so this branch
            // serves SHEET while SPIDER still matches its own case.
            default: {
                final double y = cloud - random.nextFloat(0.0F, 10.0F);
                final float dist = (float) camera.distanceTo(new Vec3(x, y, z));
                strike = Strikes.sheet(x, y, z, intensity, dist, flicker, now, random);
                break;
            }
            case SPIDER: {
                final double y = cloud - random.nextFloat(4.0F, 16.0F);
                final float length = random.nextFloat(80.0F, 200.0F);
                final float angle = random.nextFloat() * Mth.TWO_PI;
                final float dx = Mth.cos(angle) * length;
                final float dz = Mth.sin(angle) * length;
                final float sag = random.nextFloat(4.0F, 16.0F);
                final float dist = (float) camera.distanceTo(new Vec3(x, y, z));
                // The start is moved back half the length so the spider is centred on (x, z). It
                // sags 4 to 16 blocks over its run.
                strike = Strikes.spider(x - dx * 0.5F, y, z - dz * 0.5F, dx, -sag, dz,
                        intensity, dist, flicker, now, random);
                break;
            }
        }

        // Evicts the oldest strike, the one at the front of the list, so at most MAX_STRIKES
        // remain.
        if (this.strikes.size() >= MAX_STRIKES)
            this.strikes.removeFirst();
        this.strikes.add(new Active(strike));

        // Only strikes of our own get thunder here; entity bolts do not.
        if (boltId < 0)
            thunder(strike, camera, x, z);
    }

    private void thunder(final Strike strike, final Vec3 camera, final double x, final double z) {
        // A roll above SHEET_THUNDER skips the thunder, so about 60% of sheet strikes thunder.
        if (strike.kind() == Strike.Kind.SHEET && RANDOM.nextFloat() > SHEET_THUNDER)
            return;
        final float distance = strike.distance();

        // Place the roar near the player rather than at the far-off strike, in the
        // strike's direction.
        final double dx = x - camera.x;
        final double dz = z - camera.z;
        final double len = Math.sqrt(dx * dx + dz * dz);
        double px = camera.x;
        double pz = camera.z;
        // For a strike right above the camera there is no direction, so the sound plays at the
        // camera.
        if (len > 1.0E-3D) {
            px += dx / len * THUNDER_OFFSET;
            pz += dz / len * THUNDER_OFFSET;
        }

        // Pitch, volume and delay follow the real distance to the strike.
        final float pitch = Strikes.thunderPitch(distance) * RANDOM.nextFloat(0.95F, 1.05F);
        // With no attenuation, loudness comes only from thunderVolume(distance). The position 8
        // blocks out only gives the sound its direction.
        final SimpleSoundInstance sound = new SimpleSoundInstance(THUNDER, SoundSource.WEATHER,
                Strikes.thunderVolume(distance), pitch,
                SoundInstance.createUnseededRandom(), false, 0,
                SoundInstance.Attenuation.NONE, px, camera.y, pz, false);
        GameUtils.getSoundManager().playDelayed(sound, Strikes.thunderDelay(distance));
    }

    private static double groundHeight(final ClientLevel level, final double x, final double z) {
        final int bx = Mth.floor(x);
        final int bz = Mth.floor(z);
        // In an unloaded chunk the heightmap holds nothing useful, so sea level stands in for the
        // ground.
        if (!level.hasChunk(SectionPos.blockToSectionCoord(bx), SectionPos.blockToSectionCoord(bz)))
            return level.getSeaLevel();
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
    }

    private static Vec3 cameraPosition() {
        return GameUtils.getMC().gameRenderer.getMainCamera().getPosition();
    }

    // ---- Entity bolts ----------------------------------------------------------------------

    /**
     * Adds a ground strike for a lightning bolt entity.
     */
    public void onBolt(final LightningBolt bolt) {
        if (!isActive() || !(bolt.level() instanceof final ClientLevel level))
            return;
        inLevel(level);

        // Seed the strike from the entity's own seed.
        add(level, Strike.Kind.GROUND, bolt.getX(), bolt.getZ(),
                Math.max(BOLT_INTENSITY, this.intensity), bolt.getId(), Randomizer.create(bolt.seed));

        // Remember the bolt so drawsBolt knows it is ours.
        this.bolts.add(bolt.getId());
    }

    /**
     * Whether an entity bolt is drawn by this handler.
     */
    public boolean drawsBolt(final LightningBolt bolt) {
        return this.bolts.contains(bolt.getId()) && isActive();
    }

    // ---- Rendering -------------------------------------------------------------------------

    /** Draws the strikes at this frame's partial tick. */
    public void render() {
        render(GameUtils.getMC().getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }

    public void render(final float partialTick) {
        this.drawn = 0;
        // drawn is reset first, so the diagnostics show 0 when nothing is drawn.
        if (this.strikes.isEmpty() || !isActive())
            return;

        final ClientLevel level = GameUtils.getWorld().orElse(null);
        if (level == null)
            return;

        // The same list is refilled each frame.
        this.toDraw.clear();
        for (final Active active : this.strikes)
            this.toDraw.add(active.strike);

        final Camera camera = GameUtils.getMC().gameRenderer.getMainCamera();
        // The fog end this frame was computed with.
        final float fogEnd = RenderSystem.getShaderFogEnd();
        this.drawn = LightningRenderer.draw(this.toDraw, camera, level.getGameTime() + partialTick,
                fogEnd, !this.clouds.isLit());
    }

    /**
     * Hands the cloud pass one light per glow patch of each live strike.
     */
    private void lightClouds(final CloudLights lights, final float partialTick,
                             final double camX, final double camY, final double camZ) {
        if (this.strikes.isEmpty() || !isActive())
            return;
        final ClientLevel level = GameUtils.getWorld().orElse(null);
        if (level == null)
            return;
        final double now = level.getGameTime() + partialTick;

        for (final Active active : this.strikes) {
            final Strike strike = active.strike;
            final float age = strike.age(now);
            // Patches are skipped before a strike starts (negative age) and after it ends.
            if (age < 0.0F || strike.isDone(age))
                continue;

            final CloudGlow glow = strike.glow();
            for (int p = 0; p < glow.count(); p++) {
                final float power = strike.glowBrightness(p, age) * DECK_LIGHT;
                lights.add(
                        (float) (strike.x() + glow.x(p) - camX),
                        (float) (strike.y() + glow.y(p) + DECK_DEPTH - camY),
                        (float) (strike.z() + glow.z(p) - camZ),
                        glow.radius(p) * DECK_REACH,
                        power);
            }
        }
    }

    /** Debug command: a strike of this kind somewhere in front of the player. */
    public boolean strikeNow(final Strike.Kind kind) {
        final ClientLevel level = GameUtils.getWorld().orElse(null);
        if (level == null || !isActive())
            return false;
        final Camera camera = GameUtils.getMC().gameRenderer.getMainCamera();
        final Vector3f look = camera.getLookVector();
        double lx = look.x();
        double lz = look.z();
        final double len = Math.sqrt(lx * lx + lz * lz);
        // Looking straight up or down gives no horizontal heading, so the strike goes toward -Z
        // (north).
        if (len < 1.0E-3D) {
            lx = 0.0D;
            lz = -1.0D;
        } else {
            lx /= len;
            lz /= len;
        }
        final double ahead = switch (kind) {
            case GROUND -> 100.0D;
            case SHEET -> 150.0D;
            case SPIDER -> 80.0D;
        };
        final Vec3 camPos = camera.getPosition();
        add(level, kind, camPos.x + lx * ahead, camPos.z + lz * ahead,
                Math.max(this.intensity, 0.8F), -1, RANDOM);
        return true;
    }

    // ---- Lifecycle -------------------------------------------------------------------------

    @Override
    public void onDisconnect() {
        clear();
    }

    private void inLevel(final ClientLevel level) {
        // This compares by identity, so any new ClientLevel object clears the strikes and bolts
        // from the old one.
        if (this.level.get() != level) {
            clear();
            this.level = new WeakReference<>(level);
        }
    }

    /**
     * Intensity and status are left as they are. process() sets them again on the next tick.
     */
    private void clear() {
        this.strikes.clear();
        this.bolts.clear();
        this.drawn = 0;
    }

    @Override
    protected void gatherDiagnostics(final CollectDiagnosticsEvent event) {
        String text = "Lightning: " + this.status;
        // The intensity is shown only while sky lightning can strike.
        if (SKY_LIGHTNING.equals(this.status))
            text += " at %.2f".formatted(this.intensity);
        if (isActive())
            text += ", %d strike(s), %d drawn".formatted(this.strikes.size(), this.drawn);
        event.add(CollectDiagnosticsEvent.Section.Systems, text);
    }
}
