package org.belnedex.dsurround.processing;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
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
 * Lightning manager: spawns sky strikes during thunderstorms, draws vanilla
 * lightning bolts as strikes, lights the clouds and plays thunder. With a
 * shader pack in use it submits through the shader pack path; otherwise it
 * draws straight into the weather target.
 */
public class LightningHandler extends AbstractClientHandler {

    // --- tuning ---
    static final int MAX_STRIKES = 8;
    static final float MIN_HEIGHT = 60.0F;
    static final float MAX_HEIGHT = 160.0F;
    private static final float BOLT_INTENSITY = 0.6F;
    private static final double THUNDER_OFFSET = 8.0;
    /** Upward offset of a strike's cloud glow lights. */
    static final float DECK_DEPTH = 4.0F;
    /** Radius multiplier for a strike's cloud glow lights. */
    static final float DECK_REACH = 1.3F;
    /** Brightness multiplier for a strike's cloud glow lights. */
    static final float DECK_LIGHT = 1.2F;
    private static final float SHEET_THUNDER = 0.6F; // chance a sheet strike thunders
    private static final Identifier THUNDER = Constants.asId("thunder");
    private static final String SKY_LIGHTNING = "sky lightning";

    /**
     * A strike being tracked, with the age it had at the last tick so that
     * strokes fired in between can be detected.
     */
    private static final class Active {

        final Strike strike;
        float lastAge;

        Active(final Strike strike) {
            this.strike = strike;
        }
    }

    private final IWeatherSimulation weatherSimulation;
    private final WindService windService;
    private final CloudHandler clouds;
    private final FogHandler fogHandler;

    private final List<Active> strikes = new ArrayList<>();
    /** Seeds of vanilla bolts we are drawing, mapped to their entity ids. */
    private final Long2IntMap bolts = new Long2IntOpenHashMap();

    private WeakReference<ClientLevel> level = new WeakReference<>(null);
    private float intensity;
    private String status = "none";
    private int drawn;
    private final List<Strike> toDraw = new ArrayList<>();

    public LightningHandler(final IWeatherSimulation weatherSimulation, final WindService windService,
            final CloudHandler clouds, final FogHandler fogHandler, final Configuration config,
            final IModLog logger) {
        super("Lightning Handler", config, logger);
        this.weatherSimulation = weatherSimulation;
        this.windService = windService;
        this.clouds = clouds;
        this.fogHandler = fogHandler;
        // The clouds get their lightning glow from us.
        clouds.setLightSource(this::lightClouds);
    }

    /**
     * Whether lightning is enabled and the renderer is usable.
     */
    public boolean isActive() {
        return this.config.scaryContent.lightningAllowed() && LightningRenderer.isUsable();
    }

    private static boolean hideFlashes() {
        return GameUtils.getGameSettings().hideLightningFlash().get();
    }

    @Override
    public void process(final Player player) {
        if (!(player.level() instanceof ClientLevel level)) {
            return;
        }
        inLevel(level);

        if (!isActive()) {
            clear();
            this.intensity = 0.F;
            this.status = this.config.scaryContent.lightningAllowed()
                    ? "off (shader unavailable, failed, or a shader pack in use)"
                    : "off";
            return;
        }

        final long now = level.getGameTime();

        tickStrikes(level, now);

        // Bolts that have left the world do not keep their entry.
        if (now % 20L == 0L) {
            this.bolts.values().removeIf(id -> level.getEntity(id) == null);
        }

        final float thunder = level.getThunderLevel(1.F);
        this.intensity = Strikes.intensity(thunder,
                this.weatherSimulation.rainLevel(level.getRainLevel(1.F)));
        final String blocked = skyBlocked(level, thunder);
        this.status = blocked == null ? SKY_LIGHTNING : blocked;
        if (blocked == null && this.strikes.size() < MAX_STRIKES
                && RANDOM.nextFloat() < Strikes.chancePerTick(this.intensity)) {
            strikeInSky(level, Strikes.pickKind(this.intensity, RANDOM), this.intensity);
        }
    }

    /**
     * The reason sky lightning cannot strike in this level, or null if it can.
     */
    private static String skyBlocked(final ClientLevel level, final float thunder) {
        if (thunder <= 0.F) {
            return "no thunderstorm";
        }
        if (hideFlashes()) {
            return "no sky lightning (Hide Lightning Flashes)";
        }
        if (level.dimensionType().skybox() != DimensionType.Skybox.OVERWORLD || Float.isNaN(cloudHeight(level))) {
            return "no sky lightning in this dimension";
        }
        return null;
    }

    /** Advances the strikes, flashing the sky on new strokes and dropping finished ones. */
    private void tickStrikes(final ClientLevel level, final long now) {
        final Iterator<Active> it = this.strikes.iterator();
        while (it.hasNext()) {
            final Active active = it.next();
            final Strike strike = active.strike;
            final float age = strike.age(now);
            // Sky strikes trigger vanilla's sky flash on each new stroke.
            if (flashesSky(strike) && strike.strokesBetween(active.lastAge, age) > 0) {
                level.setSkyFlashTime(2);
            }
            active.lastAge = age;
            if (strike.isDone(age)) {
                it.remove();
            }
        }
    }

    /** Whether a strike is a close enough non-sheet sky strike to flash the sky. */
    static boolean flashesSky(final Strike strike) {
        return strike.boltId() < 0 && strike.kind() != Strike.Kind.SHEET && strike.distance() <= MAX_HEIGHT;
    }

    private void strikeInSky(final ClientLevel level, final Strike.Kind kind, final float intensity) {
        final Vec3 camera = cameraPosition();
        final float far = Strikes.farthest(depthFar());
        if (far <= 64.F) {
            return;
        }
        final Wind wind = this.windService.wind();
        final boolean still = windService.steadySpeed() <= 0.F;
        final float angle = Strikes.strikeAngle(still ? 0.F : wind.directionX(), still ? 0.F : wind.directionZ(),
                RANDOM);
        final float distance = switch (kind) {
            case GROUND -> Strikes.spreadDistance(64.F, far * 0.8F, RANDOM);
            case SPIDER -> Strikes.spreadDistance(0.F, far * 0.8F, RANDOM);
            case SHEET -> Strikes.spreadDistance(96.F, far, RANDOM);
        };
        final double x = camera.x + Mth.cos(angle) * distance;
        final double z = camera.z + Mth.sin(angle) * distance;
        add(level, kind, x, z, intensity, -1, RANDOM);
    }

    private void add(final ClientLevel level, final Strike.Kind kind, final double x, final double z,
            final float intensity, final int boltId, final IRandomizer random) {
        final Vec3 camera = cameraPosition();
        final boolean flicker = !hideFlashes();
        // Prefer the cloud base from the cloud renderer, then the level's cloud
        // height, then a fixed height above the camera.
        float cloud = this.clouds.cloudBase();
        if (Float.isNaN(cloud)) {
            cloud = cloudHeight(level);
        }
        if (Float.isNaN(cloud)) {
            cloud = (float) camera.y + MAX_HEIGHT;
        }
        final double now = level.getGameTime();
        final Strike strike = switch (kind) {
            case GROUND -> {
                final double ground = groundHeight(level, x, z);
                final float height = Mth.clamp((float) (cloud - ground), MIN_HEIGHT, MAX_HEIGHT);
                final float lean = random.nextFloat(0.F, height * 0.3F);
                final float leanAngle = random.nextFloat() * Mth.TWO_PI;
                final float lx = Mth.cos(leanAngle) * lean;
                final float lz = Mth.sin(leanAngle) * lean;
                final float distance = (float) camera.distanceTo(new Vec3(x, ground, z));
                yield Strikes.ground(x + lx, ground + height, z + lz, -lx, -height, -lz, intensity,
                        distance, flicker, now, boltId, random);
            }
            case SPIDER -> {
                final double y = cloud - random.nextFloat(4.F, 16.F);
                final float length = random.nextFloat(80.F, 200.F);
                final float heading = random.nextFloat() * Mth.TWO_PI;
                final float dx = Mth.cos(heading) * length;
                final float dz = Mth.sin(heading) * length;
                final float drop = random.nextFloat(4.F, 16.F);
                final float distance = (float) camera.distanceTo(new Vec3(x, y, z));
                yield Strikes.spider(x - dx / 2.F, y, z - dz / 2.F, dx, -drop, dz, intensity, distance, flicker,
                        now, random);
            }
            case SHEET -> {
                final double y = cloud - random.nextFloat(0.F, 10.F);
                final float distance = (float) camera.distanceTo(new Vec3(x, y, z));
                yield Strikes.sheet(x, y, z, intensity, distance, flicker, now, random);
            }
        };
        if (this.strikes.size() >= MAX_STRIKES) {
            // Drop the oldest strike.
            this.strikes.removeFirst();
        }
        this.strikes.add(new Active(strike));
        // Vanilla bolts play their own thunder.
        if (boltId < 0) {
            thunder(strike, camera, x, z);
        }
    }

    private void thunder(final Strike strike, final Vec3 camera, final double x, final double z) {
        // Sheet lightning only sometimes thunders.
        if (strike.kind() == Strike.Kind.SHEET && RANDOM.nextFloat() > SHEET_THUNDER) {
            return;
        }
        final float distance = strike.distance();
        final double dx = x - camera.x;
        final double dz = z - camera.z;
        final double length = Math.sqrt(dx * dx + dz * dz);
        // Offset the sound toward the strike.
        double px = camera.x;
        double pz = camera.z;
        if (length > 0.001) {
            px += dx / length * THUNDER_OFFSET;
            pz += dz / length * THUNDER_OFFSET;
        }
        final float pitch = Strikes.thunderPitch(distance) * RANDOM.nextFloat(0.95F, 1.05F);
        final SimpleSoundInstance sound = new SimpleSoundInstance(THUNDER, SoundSource.WEATHER,
                Strikes.thunderVolume(distance), pitch, SoundInstance.createUnseededRandom(), false, 0,
                SoundInstance.Attenuation.NONE, px, camera.y, pz, false);
        GameUtils.getSoundManager().playDelayed(sound, Strikes.thunderDelay(distance));
    }

    /**
     * Top motion-blocking height at a horizontal position, or the sea level
     * when the chunk is not loaded.
     */
    private static double groundHeight(final ClientLevel level, final double x, final double z) {
        final int bx = Mth.floor(x);
        final int bz = Mth.floor(z);
        if (level.hasChunk(SectionPos.blockToSectionCoord(bx), SectionPos.blockToSectionCoord(bz))) {
            return level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        }
        return level.getSeaLevel();
    }

    /** The cloud height at the camera, or NaN when the clouds are invisible. */
    private static float cloudHeight(final ClientLevel level) {
        final EnvironmentAttributeSystem attributes = level.environmentAttributes();
        final Vec3 at = cameraPosition();
        return ARGB.alpha(attributes.getValue(EnvironmentAttributes.CLOUD_COLOR, at)) == 0
                ? Float.NaN
                : attributes.getValue(EnvironmentAttributes.CLOUD_HEIGHT, at);
    }

    /** Four times the render distance or the cloud range, whichever is larger, in blocks. */
    private static float depthFar() {
        final Options options = GameUtils.getGameSettings();
        return Math.max(options.getEffectiveRenderDistance() * 16 * 4.F,
                options.cloudRange().get() * 16);
    }

    private static Vec3 cameraPosition() {
        return GameUtils.getMC().gameRenderer.getMainCamera().position();
    }

    /**
     * A vanilla bolt appeared; draw it as a ground strike seeded from the bolt.
     */
    public void onBolt(final LightningBolt bolt) {
        if (!isActive() || !(bolt.level() instanceof ClientLevel level)) {
            return;
        }
        inLevel(level);
        add(level, Strike.Kind.GROUND, bolt.getX(), bolt.getZ(), Math.max(BOLT_INTENSITY, this.intensity),
                bolt.getId(), Randomizer.create(bolt.seed));
        this.bolts.put(bolt.seed, bolt.getId());
    }

    /** Should vanilla's view of this bolt go undrawn, because we draw it? */
    public boolean drawsBolt(final long seed) {
        return this.bolts.containsKey(seed) && isActive();
    }

    /** Whether there are strikes to draw. */
    public boolean hasStrikes() {
        return !this.strikes.isEmpty() && isActive();
    }

    /**
     * Draws the strikes straight into the weather target when no shader pack
     * is in use.
     */
    public void render() {
        if (LightningRenderer.forShaderPack()) {
            return;
        }
        this.drawn = 0;
        if (!hasStrikes()) {
            return;
        }
        final ClientLevel level = GameUtils.getWorld().orElse(null);
        if (level == null) {
            return;
        }
        this.toDraw.clear();
        for (final Active active : this.strikes) {
            this.toDraw.add(active.strike);
        }

        final Minecraft minecraft = GameUtils.getMC();
        final float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        final boolean fabulous = Minecraft.useShaderTransparency();
        this.drawn = LightningRenderer.draw(this.toDraw, minecraft.gameRenderer.getMainCamera(),
                OutputTarget.WEATHER_TARGET.getRenderTarget(), fabulous, level.getGameTime() + partialTick,
                this.fogHandler.viewReach(), !this.clouds.isLit());
    }

    /** Submits the strikes for rendering when a shader pack is in use. */
    public void submitForShaderPack(final SubmitNodeCollector collector, final CameraRenderState camera) {
        if (!LightningRenderer.forShaderPack()) {
            return;
        }
        this.drawn = 0;
        if (!hasStrikes()) {
            return;
        }
        final ClientLevel level = GameUtils.getWorld().orElse(null);
        if (level == null) {
            return;
        }
        this.toDraw.clear();
        for (final Active active : this.strikes) {
            this.toDraw.add(active.strike);
        }
        final float partialTick = GameUtils.getMC().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        this.drawn = LightningRenderer.submitForShaderPack(collector, camera, this.toDraw,
                level.getGameTime() + partialTick, this.fogHandler.viewReach(), !this.clouds.isLit());
    }

    /**
     * Adds a cloud light, relative to the camera, for each glow point of every
     * strike that has started and is not yet done.
     */
    private void lightClouds(final CloudLights lights, final float partialTick, final double cameraX,
            final double cameraY, final double cameraZ) {
        if (this.strikes.isEmpty() || !isActive()) {
            return;
        }
        final ClientLevel level = GameUtils.getWorld().orElse(null);
        if (level == null) {
            return;
        }
        final double now = level.getGameTime() + partialTick;
        for (final Active active : this.strikes) {
            final Strike strike = active.strike;
            final float age = strike.age(now);
            if (age < 0.F || strike.isDone(age)) {
                continue;
            }
            final CloudGlow glow = strike.glow();
            for (int p = 0; p < glow.count(); p++) {
                final float power = strike.glowBrightness(p, age) * DECK_LIGHT;
                lights.add((float) (strike.x() + glow.x(p) - cameraX),
                        (float) (strike.y() + glow.y(p) + DECK_DEPTH - cameraY),
                        (float) (strike.z() + glow.z(p) - cameraZ), glow.radius(p) * DECK_REACH, power);
            }
        }
    }

    /** Command a strike now, ahead of the camera. */
    public boolean strikeNow(final Strike.Kind kind) {
        final ClientLevel level = GameUtils.getWorld().orElse(null);
        if (level == null || !isActive()) {
            return false;
        }
        // Horizontal look direction; falls back to north when looking straight
        // up or down.
        final Camera camera = GameUtils.getMC().gameRenderer.getMainCamera();
        final Vector3fc look = camera.forwardVector();
        double lx = look.x();
        double lz = look.z();
        final double length = Math.sqrt(lx * lx + lz * lz);
        if (length < 0.001) {
            lx = 0;
            lz = -1;
        } else {
            lx /= length;
            lz /= length;
        }
        final double ahead = switch (kind) {
            case GROUND -> 100;
            case SPIDER -> 80;
            case SHEET -> 150;
        };
        final Vec3 position = camera.position();
        add(level, kind, position.x + lx * ahead, position.z + lz * ahead, Math.max(this.intensity, 0.8F), -1,
                RANDOM);
        return true;
    }

    @Override
    public void onDisconnect() {
        clear();
    }

    private void inLevel(final ClientLevel level) {
        if (this.level.get() != level) {
            clear();
            this.level = new WeakReference<>(level);
        }
    }

    private void clear() {
        this.strikes.clear();
        this.bolts.clear();
        this.drawn = 0;
    }

    @Override
    protected void gatherDiagnostics(final CollectDiagnosticsEvent event) {
        String text = "Lightning: " + this.status;
        if (SKY_LIGHTNING.equals(this.status)) {
            text = text + " at %.2f".formatted(this.intensity);
        }
        if (isActive()) {
            text = text + ", %d strike(s), %d drawn".formatted(this.strikes.size(), this.drawn);
        }
        event.add(CollectDiagnosticsEvent.Section.Systems, text);
    }
}
