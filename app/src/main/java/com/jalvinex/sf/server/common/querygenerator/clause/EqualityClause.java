package com.jalvinex.sf.server.common.querygenerator.clause;

import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.QueryValues;
import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;
import com.jalvinex.sf.server.common.querygenerator.TableRef;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;

import java.util.Collection;

/**
 * Compares an element with a value, a bind variable or another element. A null value compared
 * for equality or inequality tests for null.
 */
public class EqualityClause extends WhereElement {

    /** element = value */
    public static final int EQUALS = 0;

    /** element &lt;&gt; value */
    public static final int NOT_EQUALS = 1;

    /** element &lt; value */
    public static final int LESS_THAN = 2;

    /** element &gt; value */
    public static final int GREATER_THAN = 3;

    /** element &lt;= value */
    public static final int LESS_THAN_OR_EQUAL = 4;

    /** element &gt;= value */
    public static final int GREATER_THAN_OR_EQUAL = 5;

    /** element LIKE pattern */
    public static final int LIKE = 6;

    /** element NOT LIKE pattern */
    public static final int NOT_LIKE = 7;

    private static final String[] OPERATORS = {" = ", " <> ", " < ", " > ", " <= ", " >= ", " LIKE ", " NOT LIKE "};

    private final FieldElement mElement;

    private final int mOperator;

    private final Object mValue;

    /**
     * @param element the element compared
     * @param operator one of the operator constants of this class
     * @param value a value, a bind variable, a constant or an element
     */
    public EqualityClause(FieldElement element, int operator, Object value) {
        if (operator < EQUALS || operator > NOT_LIKE) {
            throw new QueryException("Unknown comparison operator " + operator);
        }
        mElement = element;
        mOperator = operator;
        mValue = value;
    }

    /** @return the element compared */
    public FieldElement getElement() {
        return mElement;
    }

    /** @return the comparison operator */
    public int getOperator() {
        return mOperator;
    }

    /** @return what the element is compared with */
    public Object getValue() {
        return mValue;
    }

    public void appendSql(SqlBuilder builder) {
        mElement.appendSql(builder);
        if (mValue == null && (mOperator == EQUALS || mOperator == NOT_EQUALS)) {
            builder.append(mOperator == EQUALS ? " IS NULL" : " IS NOT NULL");
            return;
        }
        builder.append(OPERATORS[mOperator]);
        boolean pattern = mOperator == LIKE || mOperator == NOT_LIKE;
        appendOperand(builder, mValue, pattern ? QueryValues.STRING : mElement.getValueType());
    }

    public void collectTables(Collection<TableRef> tables) {
        mElement.collectTables(tables);
        collectOperandTables(mValue, tables);
    }

    public void collectBindVariables(Collection<Object> values) {
        mElement.collectBindVariables(values);
        if (mValue != null || (mOperator != EQUALS && mOperator != NOT_EQUALS)) {
            collectOperand(mValue, values);
        }
    }
}
