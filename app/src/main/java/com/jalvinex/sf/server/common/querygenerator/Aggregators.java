package com.jalvinex.sf.server.common.querygenerator;

import com.jalvinex.sf.server.common.querygenerator.operator.CountAggregation;
import com.jalvinex.sf.server.common.querygenerator.operator.DistinctOperator;
import com.jalvinex.sf.server.common.querygenerator.operator.FunctionOperator;
import com.jalvinex.sf.server.common.querygenerator.operator.MaxAggregation;
import com.jalvinex.sf.server.common.querygenerator.operator.MinAggregation;
import com.jalvinex.sf.server.common.querygenerator.operator.Operator;
import com.jalvinex.sf.server.common.querygenerator.operator.SumAggregation;

import java.util.HashMap;
import java.util.Map;

/**
 * The operators a query can apply with addOperator, and the SQL functions known by name.
 */
public final class Aggregators {

    /** Number of rows, or of distinct values when applied to {@link #DISTINCT}. */
    public static final Operator COUNT = new CountAggregation();

    /** Largest value. */
    public static final Operator MAX = new MaxAggregation();

    /** Smallest value. */
    public static final Operator MIN = new MinAggregation();

    /** Sum of the values. */
    public static final Operator SUM = new SumAggregation();

    /** Distinct values, to be counted. */
    public static final Operator DISTINCT = new DistinctOperator();

    private static final Map<String, Operator> smOperators = new HashMap<String, Operator>();

    static {
        Operator lower = new FunctionOperator("LOWER", "LOWER", QueryValues.STRING);
        Operator upper = new FunctionOperator("UPPER", "UPPER", QueryValues.STRING);
        Operator substring = new FunctionOperator("SUBSTR", "SUBSTR", QueryValues.STRING);
        smOperators.put("LCASE", lower);
        smOperators.put("LOWER", lower);
        smOperators.put("UCASE", upper);
        smOperators.put("UPPER", upper);
        smOperators.put("LENGTH", new FunctionOperator("LENGTH", "LENGTH", QueryValues.INTEGER));
        smOperators.put("SUBSTRING", substring);
        smOperators.put("SUBSTR", substring);
        smOperators.put("COUNT", COUNT);
        smOperators.put("MAX", MAX);
        smOperators.put("MIN", MIN);
        smOperators.put("SUM", SUM);
        smOperators.put("DISTINCT", DISTINCT);
    }

    private Aggregators() {
    }

    /**
     * @param name an operator or SQL function name, e.g. "LCASE", "LENGTH" or "SUBSTRING"
     * @return the operator
     * @throws QueryException if there is no operator of that name
     */
    public static Operator getOperator(String name) {
        Operator operator = smOperators.get(name.toUpperCase());
        if (operator == null) {
            throw new QueryException("Unknown operator " + name);
        }
        return operator;
    }
}
