package com.galroto.ctf.base.util;

import java.util.Iterator;

/**
 * Presents an iterable of a subtype, such as a JPA result list of entity classes, as an
 * iterable of the type the caller works with, such as the entities' interface.
 *
 * @param <T> the element type seen by the caller
 */
public class IterableAdapter<T> implements Iterable<T> {

    private final Iterable<? extends T> mIterable;

    /**
     * @param iterable the iterable to adapt
     */
    public IterableAdapter(Iterable<? extends T> iterable) {
        mIterable = iterable;
    }

    @Override
    public Iterator<T> iterator() {
        final Iterator<? extends T> iterator = mIterable.iterator();
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public T next() {
                return iterator.next();
            }

            @Override
            public void remove() {
                iterator.remove();
            }
        };
    }
}
