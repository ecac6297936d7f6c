package com.jalvinex.sf.server.common.querygenerator.clause;

import com.jalvinex.sf.server.common.querygenerator.AbstractQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;
import com.jalvinex.sf.server.common.querygenerator.TableRef;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Requires an element to be (or not to be) one of a list of values or one of the values a
 * sub-query selects. Values are bound; lists longer than Oracle accepts in one IN are split.
 */
public class InClause extends WhereElement {

    /** The most values Oracle accepts in one IN list. */
    private static final int MAX_LIST_SIZE = 1000;

    private final FieldElement mElement;

    private final List<Object> mValues;

    private final Query mSubQuery;

    private boolean mNot;

    /** The number of values per IN list in the SQL last appended. */
    private int mChunkSize = Integer.MAX_VALUE;

    /**
     * @param element the element tested
     * @param values the values it must be one of
     */
    public InClause(FieldElement element, Collection values) {
        this(element, values, false, true);
    }

    /**
     * @param element the element tested
     * @param values the values it must be one of
     */
    public InClause(FieldElement element, Object[] values) {
        this(element, Arrays.asList(values), false, true);
    }

    /**
     * @param element the element tested
     * @param values the values it must (or must not) be one of
     * @param not whether the element must not be one of the values
     * @param bindValues whether the values are bound; they always are
     */
    public InClause(FieldElement element, Collection values, boolean not, boolean bindValues) {
        mElement = element;
        mValues = new ArrayList<Object>(values);
        mSubQuery = null;
        mNot = not;
    }

    /**
     * @param element the element tested
     * @param subQuery a query selecting one column, whose values the element must be one of
     */
    public InClause(FieldElement element, Query subQuery) {
        this(element, subQuery, false);
    }

    /**
     * @param element the element tested
     * @param subQuery a query selecting one column
     * @param not whether the element must not be one of the values the query selects
     */
    public InClause(FieldElement element, Query subQuery, boolean not) {
        mElement = element;
        mValues = null;
        mSubQuery = subQuery;
        mNot = not;
    }

    /**
     * @param not whether the element must not be one of the values
     */
    public void setNot(boolean not) {
        mNot = not;
    }

    public void appendSql(SqlBuilder builder) {
        String in = mNot ? " NOT IN (" : " IN (";
        if (mSubQuery != null) {
            mElement.appendSql(builder);
            builder.append(in);
            mSubQuery.appendSelect(builder);
            builder.append(")");
            return;
        }
        if (mValues.isEmpty()) {
            builder.append(mNot ? "1 = 1" : "1 = 0");
            return;
        }
        int chunkSize = builder.getDatabase() == AbstractQuery.ORACLE ? MAX_LIST_SIZE : mValues.size();
        mChunkSize = chunkSize;
        boolean split = mValues.size() > chunkSize;
        if (split) {
            builder.append("(");
        }
        for (int start = 0; start < mValues.size(); start += chunkSize) {
            if (start > 0) {
                builder.append(mNot ? " AND " : " OR ");
            }
            mElement.appendSql(builder);
            builder.append(in);
            int end = Math.min(start + chunkSize, mValues.size());
            for (int i = start; i < end; i++) {
                if (i > start) {
                    builder.append(", ");
                }
                appendOperand(builder, mValues.get(i), mElement.getValueType());
            }
            builder.append(")");
        }
        if (split) {
            builder.append(")");
        }
    }

    public void collectTables(Collection<TableRef> tables) {
        mElement.collectTables(tables);
    }

    public void collectBindVariables(Collection<Object> values) {
        if (mSubQuery != null) {
            mElement.collectBindVariables(values);
            mSubQuery.collectBindVariables(values);
        } else {
            for (int start = 0; start < mValues.size(); start += mChunkSize) {
                mElement.collectBindVariables(values);
                int end = Math.min(start + mChunkSize, mValues.size());
                for (int i = start; i < end; i++) {
                    collectOperand(mValues.get(i), values);
                }
            }
        }
    }
}
