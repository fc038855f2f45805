package org.belnedex.dsurround.lib.time;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/// The world's time of day as a clock reads it: the day, counted from 1, and the hour and
/// minute, day time 0 being six in the morning.
public final class MinecraftClock {

    /**
     * 24000 ticks make a day and 1000 an hour, so 24 hours a day.
     */
    private static final int TICKS_PER_DAY = 24000;
    private static final int TICKS_PER_HOUR = 1000;

    private long day;
    private int hour;
    private int minute;

    public void update(final Level level) {
        // Shifted six hours because day time 0 is 6 AM; e.g. day time 0 gives time 6000: day 1,
        // hour 6, minute 0.
        final long time = level.getDayTime() + 6 * TICKS_PER_HOUR;
        // Day time 18000 gives time 24000: day 2, hour 0, which reads 12 AM.
        this.day = time / TICKS_PER_DAY + 1;
        final int ofDay = (int) (time % TICKS_PER_DAY);
        this.hour = ofDay / TICKS_PER_HOUR;
        // Multiplying before dividing keeps the minutes exact; e.g. 500 ticks past the hour give
        // 30 minutes.
        this.minute = ofDay % TICKS_PER_HOUR * 60 / TICKS_PER_HOUR;
    }

    /// "Day 1, 6:00 AM".
    public Component getFormattedTime() {
        // Hours 0 and 12 read as 12 on a twelve-hour clock.
        final int hour12 = this.hour % 12 == 0 ? 12 : this.hour % 12;
        return Component.translatable("dsurround.clock.time", this.day, hour12, "%02d".formatted(this.minute),
                Component.translatable(this.hour < 12 ? "dsurround.clock.am" : "dsurround.clock.pm"));
    }
}
