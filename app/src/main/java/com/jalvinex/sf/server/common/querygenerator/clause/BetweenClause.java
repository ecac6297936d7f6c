package com.jalvinex.sf.server.common.querygenerator.clause;

import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;
import com.jalvinex.sf.server.common.querygenerator.TableRef;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;

import java.util.Collection;

/**
 * Requires an element to lie between two bounds, both included.
 */
public class BetweenClause extends WhereElement {

    private final FieldElement mElement;

    private final Object mLow;

    private final Object mHigh;

    /**
     * @param element the element tested
     * @param low the lower bound: a value, a bind variable or an element
     * @param high the upper bound: a value, a bind variable or an element
     */
    public BetweenClause(FieldElement element, Object low, Object high) {
        mElement = element;
        mLow = low;
        mHigh = high;
    }

    public void appendSql(SqlBuilder builder) {
        mElement.appendSql(builder);
        builder.append(" BETWEEN ");
        appendOperand(builder, mLow, mElement.getValueType());
        builder.append(" AND ");
        appendOperand(builder, mHigh, mElement.getValueType());
    }

    public void collectTables(Collection<TableRef> tables) {
        mElement.collectTables(tables);
        collectOperandTables(mLow, tables);
        collectOperandTables(mHigh, tables);
    }

    public void collectBindVariables(Collection<Object> values) {
        mElement.collectBindVariables(values);
        collectOperand(mLow, values);
        collectOperand(mHigh, values);
    }
}
