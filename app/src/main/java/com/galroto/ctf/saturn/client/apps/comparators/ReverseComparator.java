/*
 * Wraps a comparator and, when the flag is set, swaps its arguments to invert the order; ties stay
 * ties.
 */
package com.galroto.ctf.saturn.client.apps.comparators;

import java.util.Comparator;

public class ReverseComparator<T> implements Comparator<T> {

    private Comparator<T> mBase;
    private boolean mReverse;

    public ReverseComparator(Comparator<T> base, boolean reverse) {
        this.mBase = base;
        this.mReverse = reverse;
    }

    public int compare(T lhs, T rhs) {
        return mReverse ? mBase.compare(rhs, lhs):
                mBase.compare(lhs, rhs);
    }

}
