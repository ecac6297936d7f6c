package com.jalvinex.sf.server.common.querygenerator.operator;

import com.jalvinex.sf.server.common.querygenerator.QueryValues;

/**
 * COUNT of an element; the count is an Integer.
 */
public class CountAggregation extends Aggregation {

    public CountAggregation() {
        super("COUNT", QueryValues.INTEGER);
    }
}
