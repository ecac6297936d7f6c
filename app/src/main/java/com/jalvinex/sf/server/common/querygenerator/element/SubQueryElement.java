package com.jalvinex.sf.server.common.querygenerator.element;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;

import java.util.Collection;

/**
 * A selected sub-query that yields one value per row of the enclosing query.
 */
public class SubQueryElement extends FieldElement {

    private final Query mQuery;

    private final String mValueType;

    /**
     * @param alias the name the element was added under
     * @param query the sub-query; it selects one column
     * @param valueType the value type of that column
     */
    public SubQueryElement(String alias, Query query, String valueType) {
        super(alias);
        mQuery = query;
        mValueType = valueType;
    }

    public String getValueType() {
        return mValueType;
    }

    public void appendSql(SqlBuilder builder) {
        builder.append("(");
        mQuery.appendSelect(builder);
        builder.append(")");
    }

    public void collectBindVariables(Collection<Object> values) {
        mQuery.collectBindVariables(values);
    }
}
