package org.belnedex.dsurround.lib.function;

import java.util.function.Supplier;

/// A [Supplier] that asks its source once, on first use, and hands out that value after.
public final class SingletonSupplier<T> implements Supplier<T> {

    private final Supplier<T> source;
    private volatile T value;

    private SingletonSupplier(final Supplier<T> source) {
        this.source = source;
    }

    public static <T> SingletonSupplier<T> from(final Supplier<T> source) {
        return new SingletonSupplier<>(source);
    }

    @Override
    public T get() {
        // The lock is only taken while the value is still unset.
        T result = this.value;
        if (result == null) {
            synchronized (this) {
                result = this.value;
                // A null from the source is not kept, so the source is asked again next time.
                if (result == null)
                    this.value = result = this.source.get();
            }
        }
        return result;
    }
}
