/*
 * An immutable holder of four values of independent types, fixed at construction and read back
 * through one getter per position.
 */
package com.jalvinex.sf.client.apps.planning;

/**
 * Container with four values
 */
public final class Quartet<A, B, C, D>
{

    private final A mFirstValue;

    private final B mSecondValue;

    private final C mThirdValue;

    private final D mFourthValue;

    /**
     * Values are stored as given, so null is accepted for any position.
     */
    public Quartet(A firstValue, B secondValue, C thirdValue, D fourthValue)
    {
        this.mFirstValue = firstValue;
        this.mSecondValue = secondValue;
        this.mThirdValue = thirdValue;
        this.mFourthValue = fourthValue;
    }

    public A getFirstValue()
    {
        return mFirstValue;
    }

    public B getSecondValue()
    {
        return mSecondValue;
    }

    public C getThirdValue()
    {
        return mThirdValue;
    }

    public D getFourthValue()
    {
        return mFourthValue;
    }
}
