package com.jalvinex.sf.server.common.querygenerator.element;

import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;
import com.jalvinex.sf.server.common.querygenerator.TableRef;
import com.jalvinex.sf.server.common.querygenerator.operator.Operator;

import java.util.Collection;

/**
 * An operator applied to arguments: aggregations such as COUNT or MAX and functions such as
 * LOWER or LENGTH. Arguments are elements, bind variables or values; values are bound.
 */
public class OperatorElement extends FieldElement {

    private final Operator mOperator;

    private final Object[] mArguments;

    /**
     * @param alias the name the element was added under
     * @param operator the operator
     * @param arguments its arguments
     */
    public OperatorElement(String alias, Operator operator, Object[] arguments) {
        super(alias);
        mOperator = operator;
        mArguments = arguments.clone();
    }

    public String getValueType() {
        return mOperator.getValueType(mArguments);
    }

    public void appendSql(SqlBuilder builder) {
        mOperator.appendSql(builder, mArguments);
    }

    public void collectTables(Collection<TableRef> tables) {
        for (Object argument : mArguments) {
            if (argument instanceof FieldElement) {
                ((FieldElement) argument).collectTables(tables);
            }
        }
    }

    public void collectBindVariables(Collection<Object> values) {
        for (Object argument : mArguments) {
            if (argument instanceof FieldElement) {
                ((FieldElement) argument).collectBindVariables(values);
            } else if (argument != null) {
                values.add(argument);
            }
        }
    }

    public boolean isAggregate() {
        return mOperator.isAggregate();
    }
}
