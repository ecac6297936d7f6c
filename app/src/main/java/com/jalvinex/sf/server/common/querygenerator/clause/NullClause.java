/*
 * Writes a null test on one element, as "element IS NULL" or "element IS NOT NULL", and rejects
 * any other test code when it is built. The test adds no tables or bound values of its own, so
 * both collectors simply ask the element.
 */
package com.jalvinex.sf.server.common.querygenerator.clause;

import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;
import com.jalvinex.sf.server.common.querygenerator.TableRef;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;

import java.util.Collection;

/**
 * Tests an element for null.
 */
public class NullClause extends WhereElement {

    /** element IS NULL */
    public static final int IS_NULL = 0;

    /** element IS NOT NULL */
    public static final int IS_NOT_NULL = 1;

    private final FieldElement mElement;

    private final int mType;

    /**
     * @param element the element tested
     * @param type {@link #IS_NULL} or {@link #IS_NOT_NULL}
     */
    public NullClause(FieldElement element, int type) {
        // Any code other than 0 or 1 fails here, so appendSql can treat every type that is not
        // IS_NULL as IS_NOT_NULL.
        if (type != IS_NULL && type != IS_NOT_NULL) {
            throw new QueryException("Unknown null test " + type);
        }
        mElement = element;
        mType = type;
    }

    public void appendSql(SqlBuilder builder) {
        mElement.appendSql(builder);
        builder.append(mType == IS_NULL ? " IS NULL" : " IS NOT NULL");
    }

    public void collectTables(Collection<TableRef> tables) {
        mElement.collectTables(tables);
    }

    public void collectBindVariables(Collection<Object> values) {
        // Only the element's own parameters are added, matching the SQL appendSql writes.
        mElement.collectBindVariables(values);
    }
}
