package com.jalvinex.sf.server.common.querygenerator.clause;

import com.jalvinex.sf.server.common.querygenerator.SqlBuilder;
import com.jalvinex.sf.server.common.querygenerator.TableRef;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Conditions joined by AND or OR.
 */
public abstract class WhereCombiner extends WhereElement {

    private final Set<WhereElement> mWhereSet = new LinkedHashSet<WhereElement>();

    protected WhereCombiner() {
    }

    /**
     * @param elements the conditions to combine
     */
    protected WhereCombiner(WhereElement[] elements) {
        for (WhereElement element : elements) {
            add(element);
        }
    }

    /**
     * @param element a condition to combine with the others
     */
    public void add(WhereElement element) {
        mWhereSet.add(element);
    }

    /**
     * @return the combined conditions, in the order they were added
     */
    public Set getWhereSet() {
        return mWhereSet;
    }

    /**
     * @return " AND " or " OR "
     */
    protected abstract String getOperator();

    /**
     * @return the condition an empty combination stands for
     */
    protected abstract String getEmptyCondition();

    public void appendSql(SqlBuilder builder) {
        if (mWhereSet.isEmpty()) {
            builder.append(getEmptyCondition());
            return;
        }
        builder.append("(");
        boolean first = true;
        for (WhereElement element : mWhereSet) {
            if (!first) {
                builder.append(getOperator());
            }
            element.appendSql(builder);
            first = false;
        }
        builder.append(")");
    }

    public void collectTables(Collection<TableRef> tables) {
        for (WhereElement element : mWhereSet) {
            element.collectTables(tables);
        }
    }

    public void collectBindVariables(Collection<Object> values) {
        for (WhereElement element : mWhereSet) {
            element.collectBindVariables(values);
        }
    }
}
