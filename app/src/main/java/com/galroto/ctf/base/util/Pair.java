package com.galroto.ctf.base.util;

/**
 * Two values kept together, e.g. a project and the list of its repositories.
 */
public class Pair<A, B> {

    private final A mFirst;
    private final B mSecond;

    public Pair(A first, B second) {
        mFirst = first;
        mSecond = second;
    }

    public A getFirst() {
        return mFirst;
    }

    public B getSecond() {
        return mSecond;
    }
}
