package com.jalvinex.sf.server.common.querygenerator;

import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.services.core.DataList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The union of the rows of several queries, which select the same number of columns of matching
 * types. Without distinct, duplicate rows are kept. A limit and an offset apply to the union.
 */
public class QueryCombiner extends AbstractQuery {

    private final List<Query> mQueries = new ArrayList<Query>();

    private boolean mTruncated;

    /** Bind values of the queries of the union, by position, while an execution with them runs. */
    private Map[] mQueryBindValues;

    /**
     * @param query a query whose rows are added to the union
     */
    public void addQuery(Query query) {
        mQueries.add(query);
    }

    /** @return the number of queries combined */
    public int getNumberOfQueries() {
        return mQueries.size();
    }

    /**
     * @param truncated whether queries were left out of the union, so that its rows are incomplete
     */
    public void setIsTruncated(boolean truncated) {
        mTruncated = truncated;
    }

    /** @return whether queries were left out of the union */
    public boolean isTruncated() {
        return mTruncated;
    }

    protected List<FieldElement> getResultElements() {
        if (mQueries.isEmpty()) {
            return Collections.emptyList();
        }
        return mQueries.get(0).getResultElements();
    }

    public void collectBindVariables(Collection<Object> values) {
        for (Query query : mQueries) {
            query.collectBindVariables(values);
        }
    }

    /**
     * Runs the union with bind values for each of its queries: the i-th map holds the values of
     * the bind variables of the i-th query added, and is looked up before the values set on this
     * union.
     *
     * @param list the list to fill
     * @param queryBindValues values by bind variable name for each query, by position; a null
     *            element, or a missing one, gives its query no values
     * @return the list, filled
     */
    public DataList execute(DataList list, Map[] queryBindValues) {
        Map[] previous = mQueryBindValues;
        mQueryBindValues = queryBindValues;
        try {
            return execute(list, (Map) null);
        } finally {
            mQueryBindValues = previous;
        }
    }

    /**
     * A union of no queries has no rows.
     */
    protected List<Object[]> run(Map bindValues) {
        if (mQueries.isEmpty()) {
            return new ArrayList<Object[]>();
        }
        return super.run(bindValues);
    }

    public void appendSelect(SqlBuilder builder) {
        if (mQueries.isEmpty()) {
            throw new QueryException("No query to combine");
        }
        builder.pushBindValues(getBindValues());
        try {
            writeUnion(builder);
        } finally {
            builder.popBindValues();
        }
    }

    private void writeUnion(SqlBuilder builder) {
        boolean oracle = builder.getDatabase() == ORACLE;
        int limit = getLimit();
        int offset = getOffset();
        boolean window = limit > 0 || offset > 0;
        if (window) {
            builder.append(oracle && offset > 0 ? "SELECT * FROM (SELECT u.*, ROWNUM AS row_number FROM (" : "SELECT * FROM (");
        }
        for (int i = 0; i < mQueries.size(); i++) {
            if (i > 0) {
                builder.append(isDistinct() ? " UNION " : " UNION ALL ");
            }
            Query query = mQueries.get(i);
            Map queryValues = (mQueryBindValues != null && i < mQueryBindValues.length) ? mQueryBindValues[i] : null;
            if (queryValues != null) {
                builder.pushBindValues(queryValues);
            }
            try {
                if (query.isOrderedOrLimited()) {
                    builder.append("SELECT * FROM (");
                    query.appendSelect(builder);
                    builder.append(") q").append(String.valueOf(i));
                } else {
                    query.appendSelect(builder);
                }
            } finally {
                if (queryValues != null) {
                    builder.popBindValues();
                }
            }
        }
        if (!window) {
            return;
        }
        if (oracle) {
            if (offset > 0) {
                builder.append(") u");
                if (limit > 0) {
                    builder.append(" WHERE ROWNUM <= ");
                    builder.appendParameter(Integer.valueOf(offset + limit), QueryValues.INTEGER);
                }
                builder.append(") WHERE row_number > ");
                builder.appendParameter(Integer.valueOf(offset), QueryValues.INTEGER);
            } else {
                builder.append(") WHERE ROWNUM <= ");
                builder.appendParameter(Integer.valueOf(limit), QueryValues.INTEGER);
            }
        } else {
            builder.append(") u");
            if (limit > 0) {
                builder.append(" LIMIT ");
                builder.appendParameter(Integer.valueOf(limit), QueryValues.INTEGER);
            }
            if (offset > 0) {
                builder.append(" OFFSET ");
                builder.appendParameter(Integer.valueOf(offset), QueryValues.INTEGER);
            }
        }
    }
}
