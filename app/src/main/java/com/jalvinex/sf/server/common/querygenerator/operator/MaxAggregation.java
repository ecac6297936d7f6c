package com.jalvinex.sf.server.common.querygenerator.operator;

/**
 * MAX of an element.
 */
public class MaxAggregation extends Aggregation {

    public MaxAggregation() {
        super("MAX", null);
    }
}
