package com.jalvinex.sf.server.common.querygenerator.clause;

/**
 * Conditions that must all hold. An empty combination holds for every row.
 */
public class AndCombiner extends WhereCombiner {

    public AndCombiner() {
    }

    /**
     * @param elements the conditions that must all hold
     */
    public AndCombiner(WhereElement[] elements) {
        super(elements);
    }

    protected String getOperator() {
        return " AND ";
    }

    protected String getEmptyCondition() {
        return "1 = 1";
    }
}
