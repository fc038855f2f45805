// Stand-in for Minecraft (not its code): a sound with a fixed place, volume and pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final Attenuation attenuation;
    private final double x;
    private final double y;
    private final double z;
    private final boolean relative;

    /**
     * The random source, looping flag and delay are dropped here; Minecraft's sound instance keeps
     * looping and delay and reports them through isLooping and getDelay.
     */
    public SimpleSoundInstance(final ResourceLocation location, final SoundSource source, final float volume, final float pitch,
                               final RandomSource random, final boolean looping, final int delay, final Attenuation attenuation,
                               final double x, final double y, final double z, final boolean relative) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    @Override
    public ResourceLocation getLocation() {
        return this.location;
    }

    /// A sound file entry's default: heard over 16 blocks.
    @Override
    public Sound getSound() {
        return new Sound(16);
    }

    @Override
    public SoundSource getSource() {
        return this.source;
    }

    @Override
    public boolean isRelative() {
        return this.relative;
    }

    @Override
    public float getVolume() {
        return this.volume;
    }

    @Override
    public float getPitch() {
        return this.pitch;
    }

    @Override
    public double getX() {
        return this.x;
    }

    @Override
    public double getY() {
        return this.y;
    }

    @Override
    public double getZ() {
        return this.z;
    }

    @Override
    public Attenuation getAttenuation() {
        return this.attenuation;
    }
}
