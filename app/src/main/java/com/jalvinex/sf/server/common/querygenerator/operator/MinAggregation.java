package com.jalvinex.sf.server.common.querygenerator.operator;

/**
 * MIN of an element.
 */
public class MinAggregation extends Aggregation {

    public MinAggregation() {
        super("MIN", null);
    }
}
