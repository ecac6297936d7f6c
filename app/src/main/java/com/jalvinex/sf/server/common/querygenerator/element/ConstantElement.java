package com.jalvinex.sf.server.common.querygenerator.element;

import com.jalvinex.sf.server.common.querygenerator.AbstractQuery;
import com.jalvinex.sf.server.common.querygenerator.QueryValues;
import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;

import java.util.Collection;

/**
 * A selected constant: a bound value, or a null of a given type, e.g. to make the columns of the
 * queries of a union match.
 */
public class ConstantElement extends FieldElement {

    private final Object mValue;

    private final String mValueType;

    /**
     * @param alias the name the element was added under
     * @param value the value, or null
     * @param valueType the value type
     */
    public ConstantElement(String alias, Object value, String valueType) {
        super(alias);
        mValue = value;
        mValueType = valueType;
    }

    public String getValueType() {
        return mValueType;
    }

    public void appendSql(SqlBuilder builder) {
        if (mValue != null) {
            builder.appendParameter(mValue, mValueType);
            return;
        }
        boolean oracle = builder.getDatabase() == AbstractQuery.ORACLE;
        if (QueryValues.CLOB.equalsIgnoreCase(mValueType)) {
            builder.append(oracle ? "TO_CLOB(NULL)" : "CAST(NULL AS TEXT)");
        } else if (QueryValues.INTEGER.equals(mValueType) || QueryValues.LONG.equals(mValueType)) {
            builder.append(oracle ? "TO_NUMBER(NULL)" : "CAST(NULL AS BIGINT)");
        } else if (QueryValues.DATE.equals(mValueType)) {
            builder.append(oracle ? "TO_DATE(NULL)" : "CAST(NULL AS TIMESTAMP)");
        } else {
            builder.append(oracle ? "TO_CHAR(NULL)" : "CAST(NULL AS VARCHAR)");
        }
    }

    public void collectBindVariables(Collection<Object> values) {
        if (mValue != null) {
            values.add(mValue);
        }
    }
}
