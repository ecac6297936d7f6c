package com.jalvinex.sf.server.common.querygenerator.clause;

import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;
import com.jalvinex.sf.server.common.querygenerator.TableRef;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.querygenerator.element.SQLConstant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A condition of a query's where clause.
 */
public abstract class WhereElement {

    /**
     * Writes the condition.
     *
     * @param builder the statement being written
     */
    public abstract void appendSql(SqlBuilder builder);

    /**
     * Adds the tables the condition reads from.
     *
     * @param tables the tables found so far
     */
    public abstract void collectTables(Collection<TableRef> tables);

    /**
     * Adds the values the condition binds when written.
     *
     * @param values the values found so far
     */
    public abstract void collectBindVariables(Collection<Object> values);

    /**
     * @return the values the condition binds when written: values and bind variables, one per
     *         parameter
     */
    public List getBindVariables() {
        List<Object> values = new ArrayList<Object>();
        collectBindVariables(values);
        return values;
    }

    /**
     * Writes an operand: an element as its expression, anything else as a value bound with the
     * value type of the element it is compared with.
     *
     * @param builder the statement being written
     * @param operand the operand
     * @param type the value type to bind values with, or null
     */
    protected static void appendOperand(SqlBuilder builder, Object operand, String type) {
        if (operand instanceof FieldElement) {
            ((FieldElement) operand).appendSql(builder);
        } else if (operand instanceof SQLConstant) {
            builder.appendParameter(((SQLConstant) operand).getValue(), type);
        } else {
            builder.appendParameter(operand, type);
        }
    }

    /**
     * Adds what an operand binds.
     */
    protected static void collectOperand(Object operand, Collection<Object> values) {
        if (operand instanceof FieldElement) {
            ((FieldElement) operand).collectBindVariables(values);
        } else if (operand instanceof SQLConstant) {
            values.add(((SQLConstant) operand).getValue());
        } else {
            values.add(operand);
        }
    }

    /**
     * Adds the tables an operand reads from.
     */
    protected static void collectOperandTables(Object operand, Collection<TableRef> tables) {
        if (operand instanceof FieldElement) {
            ((FieldElement) operand).collectTables(tables);
        }
    }
}
