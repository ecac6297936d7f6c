package com.jalvinex.sf.server.common.querygenerator.element;

import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;
import com.jalvinex.sf.server.common.querygenerator.TableRef;

import java.util.Collection;

/**
 * A column of one table of a query.
 */
public class ColumnElement extends FieldElement {

    private final TableRef mTable;

    private final String mColumn;

    private final String mValueType;

    /**
     * @param alias the name the element was added under
     * @param table the table the column belongs to
     * @param column the column name
     * @param valueType the value type of the column
     */
    public ColumnElement(String alias, TableRef table, String column, String valueType) {
        super(alias);
        mTable = table;
        mColumn = column;
        mValueType = valueType;
    }

    /** @return the table the column belongs to */
    public TableRef getTable() {
        return mTable;
    }

    /** @return the column name */
    public String getColumn() {
        return mColumn;
    }

    public String getValueType() {
        return mValueType;
    }

    public void appendSql(SqlBuilder builder) {
        builder.append(mTable.getAlias()).append(".").append(mColumn);
    }

    public void collectTables(Collection<TableRef> tables) {
        tables.add(mTable);
    }
}
