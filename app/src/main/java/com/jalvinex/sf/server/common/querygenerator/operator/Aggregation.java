package com.jalvinex.sf.server.common.querygenerator.operator;

import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;

/**
 * An aggregate function of one argument, e.g. MAX(x). Unless a value type is given, the result
 * has the value type of the argument.
 */
public class Aggregation extends Operator {

    private final String mFunction;

    private final String mValueType;

    /**
     * @param function the SQL function name
     * @param valueType the value type of the result, or null for the argument's type
     */
    protected Aggregation(String function, String valueType) {
        mFunction = function;
        mValueType = valueType;
    }

    public String getValueType(Object[] arguments) {
        return mValueType != null ? mValueType : getFirstArgumentType(arguments);
    }

    public void appendSql(SqlBuilder builder, Object[] arguments) {
        builder.append(mFunction).append("(");
        appendArgument(builder, arguments[0]);
        builder.append(")");
    }

    public boolean isAggregate() {
        return true;
    }
}
