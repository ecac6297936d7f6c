package com.jalvinex.sf.server.common.querygenerator.clause;

import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;
import com.jalvinex.sf.server.common.querygenerator.TableRef;
import com.jalvinex.sf.server.common.querygenerator.element.ColumnElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Joins the table of the right element as a left outer join: rows of the other tables are kept
 * even when no row of that table matches. The join matches the left element with the right one
 * and every condition added with {@link #addWhere(WhereElement)}. A left join can extend another
 * one, whose table is joined first. Left joins are added to a query with addWhere; they go into
 * its from clause.
 */
public class LeftJoinClause extends WhereElement {

    private final LeftJoinClause mPrevious;

    private final FieldElement mLeft;

    private final FieldElement mRight;

    private final List<WhereElement> mConditions = new ArrayList<WhereElement>();

    /**
     * @param left an element of a table already joined
     * @param right an element of the table to join
     */
    public LeftJoinClause(FieldElement left, FieldElement right) {
        this(null, left, right);
    }

    /**
     * @param previous the left join this one extends, or null
     * @param left an element of a table already joined
     * @param right an element of the table to join
     */
    public LeftJoinClause(LeftJoinClause previous, FieldElement left, FieldElement right) {
        if (!(right instanceof ColumnElement)) {
            throw new QueryException("A left join must join the table of a column");
        }
        mPrevious = previous;
        mLeft = left;
        mRight = right;
    }

    /**
     * @param condition a further condition a row of the joined table must meet
     */
    public void addWhere(WhereElement condition) {
        mConditions.add(condition);
    }

    /** @return the left join this one extends, or null */
    public LeftJoinClause getPrevious() {
        return mPrevious;
    }

    /** @return the table this clause joins */
    public TableRef getJoinedTable() {
        return ((ColumnElement) mRight).getTable();
    }

    /**
     * Writes the join condition: the left element equals the right one, and every added condition
     * holds.
     */
    public void appendSql(SqlBuilder builder) {
        mLeft.appendSql(builder);
        builder.append(" = ");
        mRight.appendSql(builder);
        for (WhereElement condition : mConditions) {
            builder.append(" AND ");
            condition.appendSql(builder);
        }
    }

    /**
     * Adds the tables of the join condition.
     */
    public void collectTables(Collection<TableRef> tables) {
        mLeft.collectTables(tables);
        mRight.collectTables(tables);
        for (WhereElement condition : mConditions) {
            condition.collectTables(tables);
        }
    }

    public void collectBindVariables(Collection<Object> values) {
        mLeft.collectBindVariables(values);
        mRight.collectBindVariables(values);
        for (WhereElement condition : mConditions) {
            condition.collectBindVariables(values);
        }
    }
}
