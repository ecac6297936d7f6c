package com.jalvinex.sf.server.common.querygenerator.clause;

/**
 * Conditions of which one must hold. An empty combination holds for no row.
 */
public class OrCombiner extends WhereCombiner {

    public OrCombiner() {
    }

    /**
     * @param elements the conditions of which one must hold
     */
    public OrCombiner(WhereElement[] elements) {
        super(elements);
    }

    protected String getOperator() {
        return " OR ";
    }

    protected String getEmptyCondition() {
        return "1 = 0";
    }
}
