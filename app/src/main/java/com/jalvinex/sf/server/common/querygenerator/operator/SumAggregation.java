package com.jalvinex.sf.server.common.querygenerator.operator;

/**
 * SUM of an element.
 */
public class SumAggregation extends Aggregation {

    public SumAggregation() {
        super("SUM", null);
    }
}
