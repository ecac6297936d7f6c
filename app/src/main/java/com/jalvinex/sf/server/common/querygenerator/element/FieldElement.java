package com.jalvinex.sf.server.common.querygenerator.element;

import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;
import com.jalvinex.sf.server.common.querygenerator.TableRef;

import java.sql.Types;
import java.util.Collection;

/**
 * An expression a query can select, compare, group or sort by: a column of a table, an operator
 * applied to other elements, a constant or a sub-query. Elements are made by the query they belong
 * to and carry the alias they were added under.
 */
public abstract class FieldElement {

    private final String mAlias;

    private int mSqlType = Types.OTHER;

    /**
     * @param alias the name the element was added under
     */
    protected FieldElement(String alias) {
        mAlias = alias;
    }

    /**
     * @return the name the element was added under
     */
    public String getAlias() {
        return mAlias;
    }

    /**
     * Sets the SQL type the selected value is read as, e.g. {@link Types#TIMESTAMP} for the
     * maximum of a date or {@link Types#BIGINT} for a sum.
     *
     * @param sqlType a {@link Types} constant
     */
    public void setSqlType(int sqlType) {
        mSqlType = sqlType;
    }

    /**
     * @return the SQL type set with {@link #setSqlType(int)}, or {@link Types#OTHER}
     */
    public int getSqlType() {
        return mSqlType;
    }

    /**
     * @return the value type of the element, e.g. "String" or "UserKey", or null if unknown
     */
    public abstract String getValueType();

    /**
     * Writes the element as an SQL expression.
     *
     * @param builder the statement being written
     */
    public abstract void appendSql(SqlBuilder builder);

    /**
     * Adds the tables the element reads from.
     *
     * @param tables the tables found so far
     */
    public void collectTables(Collection<TableRef> tables) {
    }

    /**
     * Adds the values the element binds when written.
     *
     * @param values the values found so far
     */
    public void collectBindVariables(Collection<Object> values) {
    }

    /**
     * @return whether the element aggregates rows
     */
    public boolean isAggregate() {
        return false;
    }
}
