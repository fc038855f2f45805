// Stand-in for Minecraft (not its code): the environment attributes dsurround reads.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<BackgroundMusic> BACKGROUND_MUSIC = new EnvironmentAttribute<>("background_music");
    public static final EnvironmentAttribute<AmbientSounds> AMBIENT_SOUNDS = new EnvironmentAttribute<>("ambient_sounds");

    private EnvironmentAttributes() {
    }
}
