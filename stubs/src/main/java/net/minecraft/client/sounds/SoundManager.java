// Stand-in for Minecraft (not its code): plays nothing, keeps the sounds it was given.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<Delayed> delayed = new ArrayList<>();

    public void playDelayed(final SoundInstance sound, final int delay) {
        this.delayed.add(new Delayed(sound, delay));
    }

    /// The sounds given to `playDelayed`, in order, with their delay in ticks.
    public List<Delayed> getDelayed() {
        return this.delayed;
    }

    public record Delayed(SoundInstance sound, int delay) {
    }
}
