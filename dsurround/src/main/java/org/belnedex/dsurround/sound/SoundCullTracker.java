package org.belnedex.dsurround.sound;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import net.minecraft.resources.Identifier;

final class SoundCullTracker {

    private final Object2LongOpenHashMap<Identifier> lastPlayed = new Object2LongOpenHashMap<>(32);

    /**
     * Returns true if the sound should be culled (played too recently).
     * Tracks the playback time if not culled.
     */
    synchronized boolean shouldCull(final Identifier id, final long currentTick, final int interval) {
        if (this.lastPlayed.containsKey(id)) {
            final long lastTick = this.lastPlayed.getLong(id);
            // With lastTick 100 and interval 5, tick 104 is culled and 105 plays.
            if (currentTick - lastTick < interval) {
                return true;
            }
        }
        // Culled calls skip this, so rapid repeats cannot extend the window.
        this.lastPlayed.put(id, currentTick);
        return false;
    }
}
