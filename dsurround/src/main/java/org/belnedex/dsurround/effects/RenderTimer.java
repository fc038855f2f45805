package org.belnedex.dsurround.effects;

import com.mojang.blaze3d.systems.TimerQuery;

import org.jetbrains.annotations.Nullable;

/// How long an effect takes to draw, on the CPU and (where the renderer can time it) on
/// the GPU: averages over about a second of frames, and the peak of the last second or two.
public final class RenderTimer {

    /**
     * Each sample moves the average 5% of the way toward it. Example: average 10 ms, sample 20 ms,
     * new average 10.5 ms.
     */
    private static final double SMOOTHING = 0.05;
    private static final long WINDOW_NANOS = 1_000_000_000L;
    private static final long STALE_NANOS = 5_000_000_000L;
    private static final double NANOS_PER_MS = 1_000_000.0;

    private final String name;
    private final boolean perTick;

    private long started;
    /**
     * Far enough in the past that isStale is true before the first end. Halved to leave room for
     * the subtraction there.
     */
    private long lastEnded = Long.MIN_VALUE / 2;
    /**
     * The GPU profile still in flight. No new one starts until this one's result is read.
     */
    private @Nullable TimerQuery.FrameProfile pending;

    private final Measure cpu = new Measure();
    private final Measure gpu = new Measure();
    /**
     * NaN until count is first called.
     */
    private double count = Double.NaN;

    public RenderTimer(final String name) {
        this(name, false);
    }

    /// A timer measured once a client tick rather than once a frame.
    public RenderTimer(final String name, final boolean perTick) {
        this.name = name;
        this.perTick = perTick;
    }

    public void begin() {
        this.started = System.nanoTime();
        // The previous GPU result is read only once done, so the CPU never waits on it. Frames
        // begun while a query is in flight get no GPU sample.
        if (this.pending != null && this.pending.isDone()) {
            this.gpu.add(this.pending.get(), this.started);
            this.pending = null;
        }
        // Without TimerQuery there is no GPU profile, and the GPU figures stay NaN.
        if (this.pending == null)
            TimerQuery.getInstance().ifPresent(TimerQuery::beginProfile);
    }

    public void end() {
        final long now = System.nanoTime();
        if (this.pending == null)
            this.pending = TimerQuery.getInstance().map(TimerQuery::endProfile).orElse(null);
        // CPU time runs from begin to end on the calling thread.
        this.cpu.add(now - this.started, now);
        this.lastEnded = now;
    }

    /// Folds in how many things this frame drew.
    public void count(final int drawn) {
        // The first count is taken as is. Later counts smooth in at 5%.
        this.count = Double.isNaN(this.count) ? drawn : this.count + SMOOTHING * (drawn - this.count);
    }

    public String name() {
        return this.name;
    }

    public double getMSecs() {
        return this.gpu.average / NANOS_PER_MS;
    }

    public double getPeakMSecs() {
        return this.gpu.peak() / NANOS_PER_MS;
    }

    public double getCpuMSecs() {
        return this.cpu.average / NANOS_PER_MS;
    }

    public double getCpuPeakMSecs() {
        return this.cpu.peak() / NANOS_PER_MS;
    }

    /// The average count a frame; NaN for an effect that doesn't count.
    public double getCount() {
        return this.count;
    }

    public boolean isPerTick() {
        return this.perTick;
    }

    /// Whether the effect has not drawn for a few seconds.
    public boolean isStale() {
        return System.nanoTime() - this.lastEnded > STALE_NANOS;
    }

    /// A smoothed average and the peak over the current and the last window.
    private static final class Measure {
        double average = Double.NaN;
        private double peak;
        private double lastPeak;
        private long windowStart;

        void add(final long nanos, final long now) {
            this.average = Double.isNaN(this.average) ? nanos : this.average + SMOOTHING * (nanos - this.average);
            // A window lasts a second. When it has passed, its peak moves to lastPeak and a new
            // window starts with this sample, so the reported peak spans one to two seconds.
            if (now - this.windowStart > WINDOW_NANOS) {
                this.lastPeak = this.peak;
                this.peak = 0;
                this.windowStart = now;
            }
            this.peak = Math.max(this.peak, nanos);
        }

        double peak() {
            // NaN before the first sample.
            return Double.isNaN(this.average) ? Double.NaN : Math.max(this.peak, this.lastPeak);
        }
    }
}
