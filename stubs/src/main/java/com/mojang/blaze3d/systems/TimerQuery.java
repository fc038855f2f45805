// Stand-in for Minecraft's blaze3d (not its code): GPU timer queries; this renderer has no GPU to time.
package com.mojang.blaze3d.systems;

import java.util.Optional;

public class TimerQuery {
    public static Optional<TimerQuery> getInstance() {
        return Optional.empty();
    }

    public void beginProfile() {
    }

    public FrameProfile endProfile() {
        throw new IllegalStateException("No GPU timer");
    }

    public interface FrameProfile {
        boolean isDone();

        long get();
    }
}
