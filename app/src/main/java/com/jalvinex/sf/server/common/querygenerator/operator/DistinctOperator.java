package com.jalvinex.sf.server.common.querygenerator.operator;

import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;

/**
 * DISTINCT applied to an element, for use inside an aggregation such as COUNT(DISTINCT x).
 */
public class DistinctOperator extends Operator {

    public String getValueType(Object[] arguments) {
        return getFirstArgumentType(arguments);
    }

    public void appendSql(SqlBuilder builder, Object[] arguments) {
        builder.append("DISTINCT ");
        appendArgument(builder, arguments[0]);
    }
}
