/*
 * Chains comparators so that the first one, in the collection's iteration order, that finds two
 * values unequal decides the result. Later comparators only break ties, and an empty collection
 * ranks everything equal.
 */
package com.galroto.ctf.saturn.client.apps.comparators;

import java.util.Collection;
import java.util.Comparator;

public class CompositeComparator<T> implements Comparator<T> {

    private Collection<Comparator<T>> mComparators;

    public CompositeComparator(Collection<Comparator<T>> comparators) {
        this.mComparators = comparators;
    }

    @Override
    public int compare(T lhs, T rhs) {
        for (Comparator<T> comp: mComparators) {
            int result = comp.compare(lhs, rhs);
            if (result != 0) {
                    return result;
            }
        }

        return 0;
    }
}
