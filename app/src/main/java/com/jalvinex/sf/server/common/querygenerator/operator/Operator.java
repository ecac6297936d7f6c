package com.jalvinex.sf.server.common.querygenerator.operator;

import com.jalvinex.sf.server.common.querygenerator.QueryValues;
import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;

import java.util.regex.Pattern;

/**
 * An SQL operator or function applied to the arguments of an operator element.
 */
public abstract class Operator {

    private static final Pattern INTEGER_PATTERN = Pattern.compile("-?[0-9]+");

    /**
     * @param arguments the arguments
     * @return the value type of the result, or null if unknown
     */
    public abstract String getValueType(Object[] arguments);

    /**
     * Writes the operator applied to its arguments.
     *
     * @param builder the statement being written
     * @param arguments the arguments
     */
    public abstract void appendSql(SqlBuilder builder, Object[] arguments);

    /**
     * @return whether the operator aggregates rows
     */
    public boolean isAggregate() {
        return false;
    }

    /**
     * Writes one argument: an element as its expression, anything else as a bound value. Strings
     * holding whole numbers, such as a position given as "1", are bound as numbers.
     *
     * @param builder the statement being written
     * @param argument the argument
     */
    protected static void appendArgument(SqlBuilder builder, Object argument) {
        if (argument instanceof FieldElement) {
            ((FieldElement) argument).appendSql(builder);
        } else if (argument instanceof String && INTEGER_PATTERN.matcher((String) argument).matches()) {
            builder.appendParameter(argument, QueryValues.INTEGER);
        } else {
            builder.appendParameter(argument, null);
        }
    }

    /**
     * @param arguments the arguments
     * @return the value type of the first argument, or null if it is not an element
     */
    protected static String getFirstArgumentType(Object[] arguments) {
        if (arguments.length > 0 && arguments[0] instanceof FieldElement) {
            return ((FieldElement) arguments[0]).getValueType();
        }
        return null;
    }
}
