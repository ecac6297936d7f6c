package com.jalvinex.sf.server.common.querygenerator.element;

import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;

/**
 * A column named directly as "table alias.column", e.g. a column of the enclosing query that a
 * sub-query compares with. The name is written as it is given; it must be a name the code spells,
 * never a value.
 */
public class QueryField extends FieldElement {

    private final String mColumn;

    /**
     * @param column the qualified column name, e.g. "wiki_page_version.stored_file_id"
     */
    public QueryField(String column) {
        super(column);
        mColumn = column;
    }

    public String getValueType() {
        return null;
    }

    public void appendSql(SqlBuilder builder) {
        builder.append(mColumn);
    }
}
