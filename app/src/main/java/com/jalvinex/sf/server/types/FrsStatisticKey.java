package com.jalvinex.sf.server.types;

/**
 * Key of a file release statistic.
 */
public class FrsStatisticKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public FrsStatisticKey(String guid) {
        super(guid);
    }
}
