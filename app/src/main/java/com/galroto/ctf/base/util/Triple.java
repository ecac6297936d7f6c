/*
 * Holds three values of independent types, fixed by the constructor and read back by one getter
 * each; the final fields never change afterwards.
 */
package com.galroto.ctf.base.util;

/**
 * Three values kept together.
 */
public class Triple<A, B, C> {

    private final A mFirst;
    private final B mSecond;
    private final C mThird;

    public Triple(A first, B second, C third) {
        mFirst = first;
        mSecond = second;
        mThird = third;
    }

    public A getFirst() {
        return mFirst;
    }

    public B getSecond() {
        return mSecond;
    }

    public C getThird() {
        return mThird;
    }
}
