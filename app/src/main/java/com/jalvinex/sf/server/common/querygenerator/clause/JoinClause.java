package com.jalvinex.sf.server.common.querygenerator.clause;

import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;
import com.jalvinex.sf.server.common.querygenerator.TableRef;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;

import java.util.Collection;

/**
 * Joins two tables by requiring two of their elements to be equal.
 */
public class JoinClause extends WhereElement {

    private final FieldElement mLeft;

    private final FieldElement mRight;

    /**
     * @param left an element of one table
     * @param right an element of the other table
     */
    public JoinClause(FieldElement left, FieldElement right) {
        mLeft = left;
        mRight = right;
    }

    public void appendSql(SqlBuilder builder) {
        mLeft.appendSql(builder);
        builder.append(" = ");
        mRight.appendSql(builder);
    }

    public void collectTables(Collection<TableRef> tables) {
        mLeft.collectTables(tables);
        mRight.collectTables(tables);
    }

    public void collectBindVariables(Collection<Object> values) {
        mLeft.collectBindVariables(values);
        mRight.collectBindVariables(values);
    }
}
