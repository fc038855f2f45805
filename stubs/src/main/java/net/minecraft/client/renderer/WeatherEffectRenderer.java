// Stand-in for Minecraft (not its code): vanilla's rain and snow. It draws nothing but keeps the rain
// level it would draw; each tick it splashes rain on the ground around the camera and plays the rain.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class WeatherEffectRenderer {
    /// Splashes a tick in full rain, and how far from the camera they land.
    private static final int SPLASHES = 10;
    private static final int REACH = 10;

    private float drawnRainLevel;

    public void render(final ClientLevel level, final int ticks, final float partialTick, final Vec3 cameraPosition) {
        this.drawnRainLevel = level.getRainLevel(partialTick);
    }

    public float drawnRainLevel() {
        return this.drawnRainLevel;
    }

    public void tickRainParticles(final ClientLevel level, final Camera camera, final int ticks, final ParticleStatus particleStatus) {
        final float rain = level.getRainLevel(1F);
        if (rain <= 0F || particleStatus == ParticleStatus.MINIMAL)
            return;
        final Vec3 eye = camera.getPosition();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos last = null;
        // Unlike vanilla, DECREASED particles thin nothing here, and the rain sound plays on every
        // tick that lands a splash.
        for (int i = Mth.ceil(SPLASHES * rain); i > 0; i--) {
            final int x = Mth.floor(eye.x) + level.random.nextInt(REACH * 2 + 1) - REACH;
            final int z = Mth.floor(eye.z) + level.random.nextInt(REACH * 2 + 1) - REACH;
            pos.set(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
            if (level.getBiome(pos).value().getPrecipitationAt(pos, level.getSeaLevel()) != Biome.Precipitation.RAIN)
                continue;
            level.addParticle(ParticleTypes.RAIN, x + level.random.nextDouble(), pos.getY(), z + level.random.nextDouble(), 0, 0, 0);
            last = pos.immutable();
        }
        if (last != null)
            level.playLocalSound(last.getX(), last.getY(), last.getZ(), SoundEvents.WEATHER_RAIN, SoundSource.WEATHER, 0.2F, 1F, false);
    }
}
