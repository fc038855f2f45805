// Stand-in for Minecraft's blaze3d (not its code): GPU timer queries. This renderer's GPU draws nothing,
// so each profile is done at once with the time its GPU spent: none.
package com.mojang.blaze3d.systems;

import java.util.Optional;

public class TimerQuery {
    private static final TimerQuery INSTANCE = new TimerQuery();

    public static Optional<TimerQuery> getInstance() {
        return Optional.of(INSTANCE);
    }

    public void beginProfile() {
    }

    public FrameProfile endProfile() {
        return new FrameProfile() {
            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public long get() {
                return 0;
            }
        };
    }

    public interface FrameProfile {
        boolean isDone();

        long get();
    }
}
