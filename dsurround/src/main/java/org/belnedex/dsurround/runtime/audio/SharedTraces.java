/*
 * Caches trace results in a fixed ring of preallocated entries, copying data in and out rather
 * than sharing result objects. Lookups succeed only for the world token and generation last
 * stored. Storing resets the ring when the world differs or the generation is newer, and ignores
 * results from an older generation.
 */
package org.belnedex.dsurround.runtime.audio;

import java.lang.ref.WeakReference;

/**
 * Small shared ring cache of trace results. Keyed on source/listener block, generation, and the
 * occlusion flag so entries with and without occlusion never alias. The cache is reset when the
 * world changes or a newer generation is stored.
 */
final class SharedTraces {

    private static final class Entry {
        long soundBlock;
        long eyeBlock;
        boolean occlusion;
        boolean valid;
        final TraceResult result;

        Entry(final int channels, final int bounces) {
            this.result = new TraceResult(channels, bounces);
        }
    }

    private final Entry[] entries;
    private int next;
    private WeakReference<Object> world = new WeakReference<>(null);
    private long generation;

    SharedTraces(final int capacity, final int channels, final int bounces) {
        this.entries = new Entry[capacity];
        for (int i = 0; i < capacity; i++) this.entries[i] = new Entry(channels, bounces);
    }

    boolean find(final Object levelToken, final long soundBlock, final long eyeBlock, final long gen,
                 final boolean occlusion, final TraceResult into) {
        // The world check compares references on the weakly held token; once that token is
        // collected, get() yields null, so no non-null token matches.
        if (this.world.get() != levelToken || this.generation != gen) return false;
        for (final Entry e : this.entries) {
            // A linear scan returns the first match. Store does not deduplicate, so equal keys may
            // occupy several slots.
            if (e.valid && e.soundBlock == soundBlock && e.eyeBlock == eyeBlock && e.occlusion == occlusion) {
                into.copyFrom(e.result);
                return true;
            }
        }
        return false;
    }

    void store(final Object levelToken, final long soundBlock, final long eyeBlock, final long gen,
               final boolean occlusion, final TraceResult from) {
        if (this.world.get() != levelToken || gen > this.generation) {
            clear();
            this.world = new WeakReference<>(levelToken);
            this.generation = gen;
        } else if (gen < this.generation) {
            return;
        }

        final Entry e = this.entries[this.next];
        // The oldest slot is overwritten in round-robin order; with capacity 4, next goes from 3
        // back to 0.
        this.next = (this.next + 1) % this.entries.length;
        e.soundBlock = soundBlock;
        e.eyeBlock = eyeBlock;
        e.occlusion = occlusion;
        e.result.copyFrom(from);
        e.valid = true;
    }

    private void clear() {
        for (final Entry e : this.entries) e.valid = false;
        // Resetting next makes a fresh generation fill from slot 0.
        this.next = 0;
    }
}
