/*
 * Orders objects by a key the function extracts, using the delegate when one is given and the
 * key's natural order otherwise.
 */
package com.galroto.ctf.saturn.client.apps.comparators;

import java.util.Comparator;

public class GenericComparator<T, R extends Comparable<R>> implements Comparator<T> {

    private Function<T, R> mFunction;
    private Comparator<? super R> mDelegate;

    public GenericComparator(Function<T, R> function, Comparator<? super R> delegate) {
        this.mFunction = function;
        this.mDelegate = delegate;
    }

    /**
     * Null keys sort first: a null lhs gives -1, a null rhs gives 1, and two null keys give 0,
     * without calling the delegate.
     */
    public int compare(T o1, T o2) {
        R lhs = mFunction.apply(o1);
        R rhs = mFunction.apply(o2);

        if (lhs != null && rhs != null) {
            if (mDelegate != null) {
                return mDelegate.compare(lhs, rhs);
            }

            return lhs.compareTo(rhs);
        } else {
            int result = 0;
            if (lhs == null) {
                result--;
            }

            if (rhs == null) {
                result++;
            }

            return result;
        }
    }

}
