package com.jalvinex.sf.server.common.querygenerator.operator;

import com.jalvinex.sf.server.common.querygenerator.AbstractQuery;
import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;

/**
 * A scalar SQL function, e.g. LOWER(x) or SUBSTR(s, start, length), with its name for each
 * database.
 */
public class FunctionOperator extends Operator {

    private final String mPostgresName;

    private final String mOracleName;

    private final String mValueType;

    /**
     * @param postgresName the function name on PostgreSQL
     * @param oracleName the function name on Oracle
     * @param valueType the value type of the result
     */
    public FunctionOperator(String postgresName, String oracleName, String valueType) {
        mPostgresName = postgresName;
        mOracleName = oracleName;
        mValueType = valueType;
    }

    public String getValueType(Object[] arguments) {
        return mValueType;
    }

    public void appendSql(SqlBuilder builder, Object[] arguments) {
        builder.append(builder.getDatabase() == AbstractQuery.ORACLE ? mOracleName : mPostgresName).append("(");
        for (int i = 0; i < arguments.length; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            appendArgument(builder, arguments[i]);
        }
        builder.append(")");
    }
}
