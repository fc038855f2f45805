package org.belnedex.dsurround.lib.collections;

import java.util.ArrayList;

/// A growable array of objects.
public final class ObjectArray<T> extends ArrayList<T> {

    /**
     * The capacity only sizes storage ahead; the size starts at zero.
     */
    public ObjectArray(final int initialCapacity) {
        super(initialCapacity);
    }
}
