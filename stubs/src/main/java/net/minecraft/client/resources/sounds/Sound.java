// Stand-in for Minecraft (not its code): a sound file's entry, with the distance it is heard over.
package net.minecraft.client.resources.sounds;

public class Sound {
    private final int attenuationDistance;

    public Sound(final int attenuationDistance) {
        this.attenuationDistance = attenuationDistance;
    }

    public int getAttenuationDistance() {
        return this.attenuationDistance;
    }
}
